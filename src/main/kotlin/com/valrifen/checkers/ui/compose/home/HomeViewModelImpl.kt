/*
 * Merges the unfinished pass and play game from the game table with the online games from the
 * online table into one HomeUiState, and turns home screen actions into calls on those two tables.
 * All state sits in one MutableStateFlow, and every handler changes it through update and copy, so
 * fields a handler doesn't touch are kept. Online cards are rebuilt by a collector started in init
 * and again when the screen is shown. Opening a game works through openGame, which the screen
 * clears with GameOpened. Abandon and cancel take two steps: one action records what to confirm,
 * and a later action reads it and acts.
 */
package com.valrifen.checkers.ui.compose.home

import androidx.lifecycle.viewModelScope
import co.touchlab.kermit.Logger
import com.valrifen.checkers.core.domain.GameResult
import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.GameSummary
import com.valrifen.checkers.gameserver.api.Outcome
import com.valrifen.checkers.gameserver.api.PlayerInfo
import com.valrifen.checkers.ui.compose.GameTable
import com.valrifen.checkers.ui.compose.OnlineGame
import com.valrifen.checkers.ui.compose.OnlineGameStatus
import com.valrifen.checkers.ui.compose.OnlineTable
import com.valrifen.checkers.ui.compose.online.InviteSharer
import com.valrifen.checkers.ui.compose.online.quietOpponentLine
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModelImpl(
    private val gameTable: GameTable,
    private val onlineTable: OnlineTable,
    private val inviteSharer: InviteSharer,
    private val clock: Clock = Clock.System,
    private val log: Logger = Logger.withTag("Home"),
) : HomeViewModel() {

    /**
     * shareCopiesLink is read from the sharer once, at construction; the other fields start at
     * their defaults.
     */
    private val mutableState = MutableStateFlow(HomeUiState(shareCopiesLink = inviteSharer.copiesLink))
    override val state: StateFlow<HomeUiState> = mutableState.asStateFlow()

    init {
        viewModelScope.launch {
            // combine emits once both flows have a value and again on each change to either, so
            // the cards follow both; the collection lasts as long as viewModelScope.
            onlineTable.games.combine(onlineTable.updateNeeded) { games, updateNeeded ->
                games to updateNeeded
            }.collect { (games, updateNeeded) -> showOnline(games, updateNeeded) }
        }
    }

    override fun onAction(action: HomeAction) {
        when (action) {
            HomeAction.Shown -> shown()
            HomeAction.Resume -> resume()
            // Clearing openGame makes navigation happen once, so returning home doesn't reopen the
            // game.
            HomeAction.GameOpened -> mutableState.update { it.copy(openGame = null) }
            // The confirmation opens only when there is an unfinished game; with none, the flag is
            // set to false.
            HomeAction.Abandon -> mutableState.update { it.copy(confirmingAbandon = it.unfinished != null) }
            HomeAction.CancelAbandon -> mutableState.update { it.copy(confirmingAbandon = false) }
            HomeAction.ConfirmAbandon -> abandon()
            is HomeAction.OpenOnline -> mutableState.update { it.copy(openGame = action.gameId) }
            is HomeAction.ViewResult -> viewResult(action.gameId)
            is HomeAction.Share -> share(action.gameId)
            is HomeAction.CancelOnline -> mutableState.update { it.copy(confirmingCancel = action.gameId) }
            HomeAction.KeepWaiting -> mutableState.update { it.copy(confirmingCancel = null) }
            HomeAction.ConfirmCancel -> cancel()
            // The refresh result isn't read here; changed games reach the screen through the
            // collector in init.
            HomeAction.TryAgain -> viewModelScope.launch { onlineTable.refresh() }
        }
    }

    /**
     * load runs in its own coroutine, so the unfinished game can appear later, while showOnline
     * runs at once from the flows' current values, before the refresh starts.
     */
    private fun shown() {
        viewModelScope.launch { load() }
        showOnline(onlineTable.games.value, onlineTable.updateNeeded.value)
        viewModelScope.launch { onlineTable.refresh() }
    }

    private fun resume() {
        val current = mutableState.value.unfinished ?: return
        viewModelScope.launch {
            // On Ok the game is opened; on Failed the unfinished game is looked up again,
            // replacing an entry the table refused.
            when (val opened = gameTable.resume(current.gameId)) {
                is Outcome.Ok ->
                    mutableState.update { it.copy(openGame = current.gameId) }

                is Outcome.Failed -> {
                    log.d { "Resume of ${current.gameId} refused: ${opened.error}; reloading" }
                    load()
                }
            }
        }
    }

    private fun abandon() {
        // The flag is cleared first, even when there is no unfinished game and the method returns.
        mutableState.update { it.copy(confirmingAbandon = false) }
        val current = mutableState.value.unfinished ?: return
        viewModelScope.launch {
            gameTable.abandon(current.gameId)
            // Reloading afterwards shows the next unfinished game, or none.
            load()
        }
    }

    private suspend fun load() {
        // Only the first game findUnfinished returns is shown.
        val unfinished = gameTable.findUnfinished().firstOrNull()
        mutableState.update { it.copy(unfinished = unfinished) }
    }

    private fun viewResult(gameId: GameId) {
        viewModelScope.launch {
            // The result is marked seen before the game opens; once the online games carry that
            // flag, toCard returns null and the card disappears.
            onlineTable.resultSeen(gameId)
            mutableState.update { it.copy(openGame = gameId) }
        }
    }

    private fun share(gameId: GameId) {
        // The invite comes from the latest online games, not the cards; a missing game or a game
        // with no invite shares nothing.
        onlineTable.games.value.firstOrNull { it.seat.gameId == gameId }
            ?.invite?.let(inviteSharer::share)
    }

    private fun cancel() {
        // The id stored by CancelOnline is read, then cleared before the request, so the
        // confirmation closes at once.
        val gameId = mutableState.value.confirmingCancel ?: return
        mutableState.update { it.copy(confirmingCancel = null) }
        viewModelScope.launch {
            val outcome = onlineTable.cancel(gameId)
            if (outcome is Outcome.Failed) {
                log.d { "Cancel of $gameId refused: ${outcome.error}; refreshing" }
                // A refused cancel triggers a refresh, so the list matches the server again.
                onlineTable.refresh()
            }
        }
    }

    private fun showOnline(games: List<OnlineGame>, updateNeeded: Boolean) {
        val now = clock.now()
        // Ended games whose result was seen are left out, since toCard returns null for them.
        val cards = games.mapNotNull { it.toCard(updateNeeded, now) }
        // With three cards and only one unreachable, cantConnect still becomes true.
        mutableState.update { state ->
            // While an update is needed, the can't-connect flag stays off.
            state.copy(
                onlineCards = cards,
                cantConnect = !updateNeeded && cards.any { it.status == OnlineCardStatus.CantConnect },
                updateNeeded = updateNeeded,
            )
        }
    }
}

/**
 * The card for this game, or null once the game has ended and its result
 * has been seen.
 */
private fun OnlineGame.toCard(updateNeeded: Boolean, now: Instant): OnlineCard? {
    // Without a Known status there is no summary, and so no result.
    val summary = (status as? OnlineGameStatus.Known)?.summary
    val result = summary?.result

    // An ended game keeps its card until its result is seen.
    if (result != null && resultSeen) return null

    val side = seat.side

    // The order of the branches matters: updateNeeded wins even over an ended game, and
    // Unreachable wins over an invite.
    val cardStatus = when {
        // The client must be updated before anything else here is actionable.
        updateNeeded -> OnlineCardStatus.UpdateNeeded

        // The server can't be reached.
        status == OnlineGameStatus.Unreachable -> OnlineCardStatus.CantConnect

        // No summary yet: an invite means waiting, otherwise still checking.
        summary == null -> if (invite != null) OnlineCardStatus.Waiting else OnlineCardStatus.Checking

        // From here on, summary is not null.
        result != null -> OnlineCardStatus.Ended(result.from(side))
        summary.waitingForOpponent -> OnlineCardStatus.Waiting
        // Otherwise the opponent is to move, and the card gets a quiet line that is null when
        // lastActivity is unknown.
        summary.sideToMove == side -> OnlineCardStatus.YourMove
        else -> OnlineCardStatus.TheirMove(summary.quietLine(now))
    }

    return OnlineCard(
        gameId = seat.gameId,
        side = side,
        invite = invite,
        opponent = summary?.opponentOf(side),
        status = cardStatus,
    )
}

/** The player facing [side], or null while the game is waiting for an opponent. */
private fun GameSummary.opponentOf(side: Side): PlayerInfo? = when {
    // While the game waits for an opponent, no player is returned for either seat.
    waitingForOpponent -> null
    // Black faces white; any other side faces black.
    side == Side.Black -> white
    else -> black
}

/** The opponent's last activity, phrased for the card, if known. */
private fun GameSummary.quietLine(now: Instant): String? =
    lastActivity?.let { quietOpponentLine(it, now) }

/** The game's outcome from [side]'s point of view. */
private fun GameResult.from(side: Side): OnlineResult = when (this) {
    is GameResult.Win -> if (winner == side) OnlineResult.Won else OnlineResult.Lost
    is GameResult.Draw -> OnlineResult.Draw
}
