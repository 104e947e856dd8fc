package com.valrifen.checkers.ui.compose.game

import androidx.lifecycle.viewModelScope

import co.touchlab.kermit.Logger

import com.valrifen.checkers.core.domain.PlayerKind
import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.core.domain.Square
import com.valrifen.checkers.gameserver.api.GameEvent
import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.Gameplay
import com.valrifen.checkers.gameserver.api.OnlineSeat
import com.valrifen.checkers.gameserver.api.Outcome
import com.valrifen.checkers.gameserver.api.PlayerInfo
import com.valrifen.checkers.gameserver.api.Seat
import com.valrifen.checkers.gameserver.api.SideSetup
import com.valrifen.checkers.gameserver.api.Unreachable
import com.valrifen.checkers.ui.compose.GameTable
import com.valrifen.checkers.ui.compose.OnlineConnection
import com.valrifen.checkers.ui.compose.OnlineTable
import com.valrifen.checkers.ui.compose.common.GoHome
import com.valrifen.checkers.ui.compose.common.Recovery
import com.valrifen.checkers.ui.compose.common.refused
import com.valrifen.checkers.ui.compose.movelist.MoveListMerge
import com.valrifen.checkers.ui.compose.online.InviteSharer
import com.valrifen.checkers.ui.compose.online.quietOpponentLine
import com.valrifen.checkers.ui.compose.settings.UiSettings

import java.awt.Toolkit

import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The state machine behind the Game screen — see the [GameViewModel] contract.
 *
 * It follows one game's [GameEvent]s, plays them through an [AnimationQueue]
 * and turns taps into moves for the sides seated on this device. Online games
 * also carry the invite, the connection state and a move that didn't reach
 * the server.
 */
@OptIn(ExperimentalTime::class)
internal class GameViewModelImpl(
  private val gameId: GameId,
  private val gameplay: Gameplay,
  private val gameTable: GameTable,
  private val onlineTable: OnlineTable,
  private val inviteSharer: InviteSharer,
  settings: UiSettings,
  private val clock: Clock = Clock.System,
  private val log: Logger = Logger.withTag("Game"),
) : GameViewModel() {
  internal val mutableState = MutableStateFlow(GameUiState())
  override val state: StateFlow<GameUiState> = mutableState.asStateFlow()

  private val hintsOn = settings.moveHintsOn

  /** The seat of each Human side played on this device. */
  private var seats = emptyMap<Side, Seat>()
  private var queue = AnimationQueue()
  private var submitting = false

  private var moveList = MoveListMerge()
  private var observing: Job? = null

  /** The seat of an online game; null for a local game. */
  private val onlineSeat: OnlineSeat? = onlineTable.seat(gameId)

  /** Whether the online invite is still waiting for its opponent. */
  private var waitingForOpponent = false

  /** The game's last activity, the one [quietLine] is measured from. */
  private var lastActivity: Instant? = null

  /** Whether the online connection is being re-established. */
  internal var reconnecting = false

  /** Whether an app update is needed, which locks the board. */
  internal var updateNeeded = false

  /** A move that didn't reach the server, offered for Try again. */
  private var unsent: UnsentMove? = null

  /** Set while this device cancels its own invite. */
  private var cancelling = false
  /** Whether the result was already reported as seen. */
  private var resultSeen = false
  /** Whether a turn passing to this device beeps; see [enableTurnSounds]. */
  private var turnSounds = false

  init {
    if (onlineSeat == null) {
      gameTable.attachRobots(gameId)
      viewModelScope.launch {
        // Observing starts only once the seats are loaded, since a GameState seen with no seats
        // would count every Human side as stranded and go Home.
        seats = gameTable.humanSeats(gameId)
        publish()
        observe()
      }
    } else {
      seats = mapOf(onlineSeat.side to onlineSeat.seat)
      mutableState.update { it.copy(online = OnlineGameUi(
        side = onlineSeat.side,
        shareCopiesLink = inviteSharer.copiesLink,
      )) }
      publish()
      observe()
      viewModelScope.launch {
        combine(onlineTable.connection, onlineTable.updateNeeded, ::Pair).collect { (connection, needed) ->
          reconnecting = connection != OnlineConnection.Connected
          updateNeeded = needed
          // Passes the current selection because publish otherwise clears it, which would drop a
          // half-made move whenever the connection changes.
          publish(mutableState.value.selection)
        }
      }
    }
  }

  private fun observe() {
    // Cancels the previous subscription first so a resubscribe never delivers each event twice.
    observing?.cancel()
    observing = viewModelScope.launch {
      when (val observed = gameplay.observe(gameId)) {
        is Outcome.Ok -> observed.value.collect(::onEvent)
        is Outcome.Failed -> recover(log.refused("observe", observed.error))
      }
    }
  }

  private fun recover(recovery: Recovery) {
    // No event will clear the in-flight guard after a failure.
    submitting = false
    when (recovery) {
      Recovery.Wait -> Unit
      Recovery.Resubscribe -> observe()
      Recovery.GoHome -> goHome(GoHome.Silently)
    }
    publish()
  }

  private fun goHome(reason: GoHome) {
    observing?.cancel()
    mutableState.update { it.copy(goHome = reason) }
  }

  override fun onCleared() {
    // Robots are only attached to local games.
    if (onlineSeat == null) gameTable.detachRobots(gameId)
  }

  override fun enableTurnSounds() {
    turnSounds = true
  }

  override fun onAction(action: GameAction) {
    when (action) {
      is GameAction.TapSquare -> onTap(action.square)
      is GameAction.Resign -> askToResign(action.side)
      GameAction.ConfirmResign -> resign()
      GameAction.CancelResign -> mutableState.update { it.copy(confirmingResign = null) }
      GameAction.PlayAgain -> playAgain()
      GameAction.GameOpened -> mutableState.update { it.copy(openGame = null) }
      GameAction.MoveAnimated -> onAnimated()
      GameAction.MoveListShown -> {
        moveList = moveList.shown()
        fetchHistoryIfNeeded()
        publish(mutableState.value.selection)
      }
      GameAction.ShareInvite -> waitingInvite(false)?.let(inviteSharer::share)
      GameAction.CopyCode -> waitingInvite(false)?.let(inviteSharer::copyCode)
      GameAction.CancelInvite -> updateOnline { it.copy(confirmingCancel = it.waiting != null) }
      GameAction.KeepWaiting -> updateOnline { it.copy(confirmingCancel = false) }
      GameAction.ConfirmCancelInvite -> cancelInvite()
      GameAction.NoticeShown -> updateOnline { it.copy(notice = null) }
      GameAction.RetryMove -> retryMove()
    }
  }

  internal fun onEvent(event: GameEvent) {
    when (event) {
      is GameEvent.GameState -> {
        // A Human side without a seat here can't be resumed, as after process death.
        val stranded = locallyLostHumans(event)
        // Returns before the queue and move list see the event, so a stranded game never shows its
        // board.
        if (stranded.isNotEmpty()) {
          log.d { "No Seat for the Human $stranded of $gameId, as after process death; going Home" }
          goHome(GoHome.Silently)
          return
        }
        mutableState.update { it.copy(black = event.black, white = event.white) }
        onGameState(event)
      }
      is GameEvent.MovePlayed -> {
        // The played move opens the lock that send closed and ends any Try again offer.
        submitting = false
        unsent = null
        lastActivity = clock.now()
      }
      GameEvent.GameAbandoned -> {
        // Our own cancellation acknowledged.
        if (cancelling) {
          goHome(GoHome.Silently)
          return
        }
        log.i { "$gameId was abandoned elsewhere; going Home" }
        goHome(GoHome.Abandoned)
        return
      }
      is GameEvent.GameEnded -> unsent = null
      GameEvent.OpponentJoined -> onOpponentJoined()
    }
    // Every event that didn't return above reaches the animation queue and the move list in the
    // same order.
    queue = queue.receive(event)
    moveList = moveList.receive(event)
    fetchHistoryIfNeeded()
    publish()
  }

  /** Fetches the recorded moves once the move list asks for them. */
  private fun fetchHistoryIfNeeded() {
    (moveList.fetchHistory) || return
    // Marked as requested before the fetch starts, so another call while it runs finds
    // fetchHistory false and doesn't fetch again.
    moveList = moveList.historyRequested()
    viewModelScope.launch {
      when (val history = gameplay.moveHistory(gameId)) {
        is Outcome.Ok -> {
          moveList = moveList.withHistory(history.value)
          publish(mutableState.value.selection)
        }
        is Outcome.Failed -> recover(log.refused("moveHistory", history.error))
      }
    }
  }

  // An online game is never seatless: its side has the seat it was opened with.
  private fun locallyLostHumans(state: GameEvent.GameState): List<Side> =
    if (onlineSeat != null) emptyList()
    else listOf(Side.Black to state.black, Side.White to state.white)
      .filter { (side, info) -> info.kind == PlayerKind.Human && side !in seats }
      .map { (side, _) -> side }

  /** Online only: follows the server's view of the game. */
  private fun onGameState(state: GameEvent.GameState) {
    if (onlineSeat == null) return
    lastActivity = state.lastActivity
    // Keeps the unsent move only while the server is still at that move's ply.
    if (unsent?.ply != state.ply) {
      // The game is past the unsent move's ply, so nothing is left to retry.
      unsent = null
    }
    // The wait ending means the opponent joined, even if the join event was missed.
    val joined = waitingForOpponent && !state.waitingForOpponent
    waitingForOpponent = state.waitingForOpponent
    // The invite lookup ignores the local wait flag, so a game already joined when opened still
    // reports the join while the table holds its invite.
    if (joined || (!state.waitingForOpponent && waitingInvite(true) != null)) {
      viewModelScope.launch { onlineTable.opponentJoined(gameId) }
    }
    // The Joined notice appears only when the wait is seen ending, not for a game opened after the
    // join.
    if (joined) showJoined()
  }

  private fun onOpponentJoined() {
    // Whichever of this and the GameState arrives first clears the wait flag, so the Joined notice
    // shows once.
    if (onlineSeat == null || !waitingForOpponent) return
    waitingForOpponent = false
    lastActivity = clock.now()
    viewModelScope.launch { onlineTable.opponentJoined(gameId) }
    showJoined()
  }

  private fun showJoined() {
    val side = onlineSeat?.side ?: return
    // No notice before the first GameState has named the players.
    val opponent = mutableState.value.run { if (side == Side.Black) white else black } ?: return
    updateOnline { it.copy(confirmingCancel = false, notice = OnlineNotice.Joined(opponent)) }
  }

  /** The invite of this online game, while waiting for the opponent or when [any] is set. */
  private fun waitingInvite(any: Boolean = false) =
    if (onlineSeat == null || (!any && !waitingForOpponent)) null
    else onlineTable.games.value.find { it.seat.gameId == gameId }?.invite

  private fun cancelInvite() {
    updateOnline { it.copy(confirmingCancel = false) }
    (waitingInvite(false) != null) || return
    // Set before the request, so the GameAbandoned echo of this cancel goes Home silently; a
    // refused cancel clears it again.
    cancelling = true
    viewModelScope.launch {
      when (val cancelled = onlineTable.cancel(gameId)) {
        is Outcome.Ok -> goHome(GoHome.Silently)
        is Outcome.Failed -> {
          log.d { "Cancel of $gameId refused: ${cancelled.error}" }
          cancelling = false
        }
      }
    }
  }

  /** Changes [GameUiState.online], if there is one. */
  private fun updateOnline(change: (OnlineGameUi) -> OnlineGameUi) =
    mutableState.update { state -> state.copy(online = state.online?.let(change)) }

  private fun onAnimated() {
    val mover = queue.shown?.position?.sideToMove
    queue = queue.animated()
    publish()
    // Only a move made elsewhere (a robot's, the opponent's) hands the turn over with a beep.
    if (turnSounds && mover !in seats && acceptsInput()) Toolkit.getDefaultToolkit().beep()
  }

  private fun onTap(square: Square) {
    val turn = queue.shown ?: return
    // Taps that come in while animating, submitting or blocked by the strip are dropped.
    acceptsInput() || return
    val mine = turn.position.pieces.filterValues { it.side == turn.position.sideToMove }.keys
    when (val input = reduceMoveInput(turn.legalMoves, mutableState.value.selection, square, mine)) {
      is MoveInput.Selecting -> publish(selection = input.prefix)
      is MoveInput.Submit -> submit(turn, input.path)
      is MoveInput.Nudge -> {
        // The first nudge has count 1 and the next 2, so nudging the same pieces twice still gives
        // a new value.
        val nudged = (mutableState.value.nudge?.count ?: 0) + 1
        mutableState.update { it.copy(nudge = BoardNudge(input.movable, nudged)) }
        publish()
      }
    }
  }

  private fun submit(turn: Shown, path: List<Square>) {
    // getValue can't fail here because acceptsInput requires the side to move to be seated.
    send(UnsentMove(seats.getValue(turn.position.sideToMove), turn.ply, path))
  }

  private fun send(move: UnsentMove) {
    // Locks input before the request starts so a second tap can't send the move again.
    submitting = true
    unsent = null
    publish(selection = move.path)
    viewModelScope.launch {
      val played = gameplay.playMove(gameId, move.seat, move.ply, move.path)
      // Accepted moves come back as events, which open the lock in [onEvent].
      if (played is Outcome.Failed) {
        // Online, a move that didn't reach the server is kept for Try again.
        if (played.error == Unreachable && onlineSeat != null) {
          log.d { "playMove of $gameId didn't reach the server; offering Try again" }
          // No event will follow a move that didn't arrive, so the lock is opened here.
          submitting = false
          unsent = move
          publish(selection = move.path)
        } else recover(log.refused("playMove", played.error))
      }
    }
  }

  private fun retryMove() {
    val move = unsent ?: return
    send(move)
  }

  private fun askToResign(side: Side) {
    // Only a side seated on this device can resign, and only before a result.
    if (side in seats && mutableState.value.result == null) {
      mutableState.update { it.copy(confirmingResign = side) }
    }
  }

  private fun resign() {
    val side = mutableState.value.confirmingResign ?: return
    mutableState.update { it.copy(confirmingResign = null) }
    viewModelScope.launch {
      // The side was checked against the seats when the confirmation was asked.
      val resigned = gameplay.resign(gameId, seats.getValue(side))
      if (resigned is Outcome.Failed) {
        if (resigned.error == Unreachable && onlineSeat != null) {
          log.d { "resign of $gameId didn't reach the server" }
          updateOnline { it.copy(notice = OnlineNotice.ResignNotSent) }
        } else recover(log.refused("resign", resigned.error))
      }
    }
  }

  private fun playAgain() {
    val state = mutableState.value
    val black = state.black ?: return
    val white = state.white ?: return
    (state.result != null) || return
    viewModelScope.launch {
      when (val started = gameTable.start(black.toSetup(), white.toSetup())) {
        is Outcome.Ok -> mutableState.update { it.copy(openGame = started.value) }
        is Outcome.Failed -> {
          log.e { "Play again refused: ${started.error}; going Home" }
          goHome(GoHome.Silently)
        }
      }
    }
  }

  /**
   * Whether the board takes taps: caught up, not submitting, with legal moves
   * for a side seated here, and no online wait or strip in the way.
   */
  private fun acceptsInput(): Boolean {
    val turn = queue.shown ?: return false
    // The queue must be drained so taps act on the latest position, not on one still animating.
    return !submitting && queue.drained && turn.legalMoves.isNotEmpty() &&
      turn.position.sideToMove in seats &&
      !waitingForOpponent && strip() == null
  }

  /**
   * The order sets precedence: an update outranks an unsent move, which outranks reconnecting.
   */
  private fun strip(): OnlineStrip? = when {
    onlineSeat == null -> null
    updateNeeded -> OnlineStrip.UpdateNeeded
    unsent != null -> OnlineStrip.MoveNotSent
    reconnecting -> OnlineStrip.Reconnecting
    else -> null
  }

  // Online only: how long the opponent has been quiet, while it is their move.
  private fun quietLine(shown: Shown?): String? {
    val side = onlineSeat?.side ?: return null
    val since = lastActivity ?: return null
    // Quiet time shows only while the game runs, the opponent has joined and it is their move.
    if (shown != null && shown.result == null && !waitingForOpponent && shown.position.sideToMove != side) {
      return quietOpponentLine(since, clock.now())
    }
    return null
  }

  /** The side a robot is thinking for, once the board has caught up. */
  private fun thinkingSide(state: GameUiState): Side? {
    // No robot is shown thinking while moves are still animating.
    val turn = queue.shown?.takeIf { queue.drained } ?: return null
    val side = turn.position.sideToMove
    val player = (if (side == Side.Black) state.black else state.white) ?: return null
    return side.takeIf { turn.legalMoves.isNotEmpty() && player.kind != PlayerKind.Human }
  }

  internal fun publish(
    selection: List<Square> = emptyList(),
  ) {
    val shown = queue.shown
    // An unsent move stays selected over the taps.
    val pending = unsent?.path
    mutableState.update { state ->
      state.copy(
        position = shown?.position,
        lastMove = shown?.lastMove,
        animating = queue.animating,
        bottom = bottomSide(seats.keys),
        selection = pending ?: selection,
        hints = if (shown != null && hintsOn && acceptsInput())
          moveHints(shown.legalMoves, selection)
        else
          MoveHints(),
        acceptsInput = acceptsInput(),
        humanSides = seats.keys,
        thinkingSide = thinkingSide(state),
        confirmingResign = state.confirmingResign.takeIf { shown?.result == null },
        result = shown?.result,
        moves = moveList.moves.take(shown?.ply ?: 0),
        online = state.online?.copy(
          waiting = waitingInvite(false),
          confirmingCancel = state.online.confirmingCancel && waitingForOpponent,
          strip = strip(),
          quietLine = quietLine(shown),
        ),
      )
    }
    if (onlineSeat != null && shown?.result != null) markResultSeen()
  }

  /** Tells the online table, once, that this game's result was seen. */
  private fun markResultSeen() {
    // Set before the report starts, so the many publishes after a result report it once.
    if (resultSeen) return
    resultSeen = true
    viewModelScope.launch { onlineTable.resultSeen(gameId) }
  }

  /** The setup that plays this side again. */
  private fun PlayerInfo.toSetup(): SideSetup = SideSetup(kind, level)

  private class UnsentMove(
    val seat: Seat,
    val ply: Int,
    val path: List<Square>,
  )
}
