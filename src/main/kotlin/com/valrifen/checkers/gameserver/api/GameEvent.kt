package com.valrifen.checkers.gameserver.api

import com.valrifen.checkers.core.domain.GameResult
import com.valrifen.checkers.core.domain.Move
import com.valrifen.checkers.core.domain.Position
import kotlin.time.Instant

/**
 * What a spectator or player is streamed over a game's lifetime.
 *
 * @see Gameplay.observe
 */
sealed interface GameEvent {

    /**
     * The game's state.
     *
     * @property legalMoves the moves playable from [position].
     * @property lastMove the most recent move, or `null` if there is none.
     * @property waitingForOpponent true while the game is still waiting for its second player.
     * @property lastActivity the last time the game was updated, or `null` if unknown.
     */
    data class GameState(
        val gameId: GameId,
        val black: PlayerInfo,
        val white: PlayerInfo,
        val position: Position,
        val ply: Int,
        val legalMoves: List<Move>,
        val lastMove: Move?,
        val result: GameResult?,
        val waitingForOpponent: Boolean = false,
        val lastActivity: Instant? = null,
    ) : GameEvent

    /** The second player has joined. */
    data object OpponentJoined : GameEvent

    /**
     * A move was played, with the resulting position.
     *
     * @property legalMoves the moves playable from [position].
     */
    data class MovePlayed(
        val move: Move,
        val position: Position,
        val ply: Int,
        val legalMoves: List<Move>,
    ) : GameEvent

    /** The game ended with [result]. */
    data class GameEnded(val result: GameResult) : GameEvent

    /** The game has been abandoned. */
    data object GameAbandoned : GameEvent
}
