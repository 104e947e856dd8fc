package com.valrifen.checkers.gameserver.api

import com.valrifen.checkers.core.domain.Move
import com.valrifen.checkers.core.domain.Square
import kotlinx.coroutines.flow.Flow

/** Running games: viewing, moves, resignation, and history. */
interface Gameplay {

    /** Subscribes to a game's events. */
    suspend fun observe(gameId: GameId): Outcome<Flow<GameEvent>, UnknownGame>

    /** Plays [path] for the player holding [seat], with the game expected to be at [ply]. */
    suspend fun playMove(
        gameId: GameId,
        seat: Seat,
        ply: Int,
        path: List<Square>,
    ): Outcome<Unit, GameplayError>

    /** The player holding [seat] resigns the game. */
    suspend fun resign(gameId: GameId, seat: Seat): Outcome<Unit, GameplayError>

    /** The game's full move list. */
    suspend fun moveHistory(gameId: GameId): Outcome<List<Move>, GameplayError>
}
