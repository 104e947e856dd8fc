/*
 * Holds one game's live state: an engine game rebuilt by replaying the given moves and optional
 * resignation, a map from side to seat, and a list of watcher channels. Calls to playMove, resign
 * and opponentJoined check their inputs, advance the state, run the caller's saved callback and
 * then broadcast an event to every watcher. Once a result exists, end() sends GameEnded and closes
 * all watchers. The mutable collections have no locking of their own, so callers must run calls
 * one at a time, as InMemoryGameHost does under its mutex.
 */
package com.valrifen.checkers.gameserver.core

import com.valrifen.checkers.core.domain.GameResult
import com.valrifen.checkers.core.domain.Move
import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.core.domain.Square
import com.valrifen.checkers.core.domain.WinReason
import com.valrifen.checkers.core.engine.Game
import com.valrifen.checkers.core.engine.Rules
import com.valrifen.checkers.gameserver.api.GameEvent
import com.valrifen.checkers.gameserver.api.GameEvent.GameAbandoned
import com.valrifen.checkers.gameserver.api.GameEvent.GameEnded
import com.valrifen.checkers.gameserver.api.GameEvent.GameState
import com.valrifen.checkers.gameserver.api.GameEvent.MovePlayed
import com.valrifen.checkers.gameserver.api.GameEvent.OpponentJoined
import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.GameplayError
import com.valrifen.checkers.gameserver.api.GameplayError.GameOver
import com.valrifen.checkers.gameserver.api.GameplayError.IllegalMove
import com.valrifen.checkers.gameserver.api.GameplayError.InvalidSeat
import com.valrifen.checkers.gameserver.api.GameplayError.NotYourTurn
import com.valrifen.checkers.gameserver.api.GameplayError.StalePly
import com.valrifen.checkers.gameserver.api.GameplayError.WaitingForOpponent
import com.valrifen.checkers.gameserver.api.Outcome
import com.valrifen.checkers.gameserver.api.Outcome.Failed
import com.valrifen.checkers.gameserver.api.Outcome.Ok
import com.valrifen.checkers.gameserver.api.PlayerInfo
import com.valrifen.checkers.gameserver.api.Seat
import kotlin.time.Instant
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * Coordinates on behalf of one live open game session.
 */
class HostedGame(
	val id: GameId,
	val black: PlayerInfo,
	val white: PlayerInfo,
	blackSeat: Seat?,
	whiteSeat: Seat?,
	moves: List<Move> = emptyList(),
	resignedBy: Side? = null,
	lastActivity: Instant? = null
) {
	/**
	 * Starts from a fresh Game, plays each move in order, then applies the resignation if one is
	 * given, so a list of three moves plus resignedBy White yields a game that already has a
	 * result.
	 */
	private var game = Game().run {
		var replayed = this
		moves.forEach { replayed = replayed.play(it) }
		resignedBy?.let { replayed.resign(it) } ?: replayed
	}
	/**
	 * A side with no entry has not joined yet; waitingForOpponent counts these entries.
	 */
	private val seats = mutableMapOf<Side, Seat>()
	/**
	 * Emptied by closeStreams once the game ends or is abandoned, so later broadcasts reach no
	 * one.
	 */
	private val watchers = mutableListOf<Channel<GameEvent>>()

	init {
		blackSeat?.let { seats[Side.Black] = it }
		whiteSeat?.let { seats[Side.White] = it }
	}

	/**
	 * Set only by playMove when it is given a time, and by opponentJoined.
	 */
	var lastActivity = lastActivity
		private set

	val moves: List<Move> get() = game.moves
	val result: GameResult? get() = game.result
	val isUnfinished get() = game.result == null
	val waitingForOpponent get() = seats.size < 2
	val isWatched get() = watchers.isNotEmpty()

	fun seat(side: Side) = seats[side]

	/**
	 * Returns null for a seat that belongs to neither side, which callers turn into InvalidSeat.
	 */
	fun sideOf(seat: Seat) = seats.entries.find { it.value == seat }?.key

	fun state() = GameState(
		gameId = id,
		black = black,
		white = white,
		position = game.position,
		ply = game.moves.size,
		legalMoves = legalMoves(),
		lastMove = game.moves.lastOrNull(),
		result = game.result,
		waitingForOpponent = waitingForOpponent,
		lastActivity = lastActivity
	)

	fun record() = HostedGameRecord(
		gameId = id,
		black = black,
		white = white,
		moves = game.moves,
		result = game.result
	)

	/**
	 * A resent request is accepted: if that ply already holds the same path and belongs to this
	 * side, it returns Ok and changes nothing. Otherwise the checks run in order. For example,
	 * with 5 moves played, a past ply such as 2 gives StalePly, and ply 7 from the side to move
	 * also gives StalePly.
	 */
	fun playMove(
		seat: Seat, ply: Int, path: List<Square>, at: Instant? = null,
		saved: (Move) -> Unit = {}
	): Outcome<Unit, GameplayError> {
		val side = sideOf(seat) ?: return Failed(InvalidSeat)
		val move = game.moves.getOrNull(ply)
		// Whether this side owns the ply is judged only by parity. Ply 0 is Black and ply 1 is
		// White.
		if (move?.path == path && sideAt(ply) == side) return Ok(Unit)
		when {
			game.result != null -> return Failed(GameOver)
			waitingForOpponent -> return Failed(WaitingForOpponent)
			ply in game.moves.indices -> return Failed(StalePly)
			side != game.position.sideToMove -> return Failed(NotYourTurn)
			ply != game.moves.size -> return Failed(StalePly)
		}
		// The path must equal the path of a move that Rules currently lists, and the engine's own
		// Move object is what gets played.
		val played = legalMoves().find { it.path == path } ?: return Failed(IllegalMove)
		game = game.play(played)
		at?.let { lastActivity = it }
		// The callback runs after the state has changed but before watchers hear of it.
		saved(played)
		broadcast(
			MovePlayed(
				move = played,
				position = game.position,
				ply = game.moves.size,
				legalMoves = legalMoves()
			)
		)
		// Watchers first receive MovePlayed, then GameEnded, and then their channel closes.
		if (game.result != null) end()
		return Ok(Unit)
	}

	/**
	 * Resigning twice succeeds: a result of Win for the opponent by OpponentResigned counts as
	 * this side's earlier resignation.
	 */
	fun resign(seat: Seat, saved: (Side) -> Unit = {}): Outcome<Unit, GameplayError> {
		val side = sideOf(seat) ?: return Failed(InvalidSeat)
		if (game.result == GameResult.Win(side.opponent, WinReason.OpponentResigned)) return Ok(Unit)
		if (game.result != null) return Failed(GameOver)
		if (waitingForOpponent) return Failed(WaitingForOpponent)
		game = game.resign(side)
		saved(side)
		end()
		return Ok(Unit)
	}

	fun opponentJoined(
		seat: Seat, at: Instant,
		saved: (Side) -> Unit = {}
	): Side {
		// Takes the first free side in Side.entries order, and throws IllegalStateException if
		// both sides are seated.
		val side = Side.entries.find { it !in seats } ?: error("Both Seats are taken")
		seats[side] = seat
		lastActivity = at
		saved(side)
		broadcast(OpponentJoined)
		return side
	}

	/**
	 * An unlimited buffer means trySend never fails because the buffer is full. A finished game
	 * returns a channel holding one state and already closed.
	 */
	fun watch(): ReceiveChannel<GameEvent> {
		val watcher = Channel<GameEvent>(Channel.UNLIMITED)
		watcher.trySend(state())
		if (game.result == null) watchers.add(watcher) else watcher.close()
		return watcher
	}

	/**
	 * Only stops delivery; the channel itself is left open.
	 */
	fun unwatch(watcher: ReceiveChannel<GameEvent>) {
		watchers.remove(watcher)
	}

	/**
	 * Watchers get GameAbandoned before their channels close.
	 */
	fun abandon() {
		broadcast(GameAbandoned)
		closeStreams()
	}

	fun closeStreams() {
		watchers.forEach { it.close() }
		watchers.clear()
	}

	private fun legalMoves() = when (game.result) {
		null -> Rules.legalMoves(game.position)
		else -> emptyList()
	}

	private fun sideAt(ply: Int) = if (ply % 2 == 0) Side.Black else Side.White

	/**
	 * Only valid once a result exists; otherwise checkNotNull throws.
	 */
	private fun end() {
		broadcast(GameEnded(checkNotNull(game.result)))
		closeStreams()
	}

	/**
	 * Failed sends, such as to a closed channel, are ignored.
	 */
	private fun broadcast(event: GameEvent) = watchers.forEach { it.trySend(event) }
}
