package com.valrifen.checkers.app.shared

import com.valrifen.checkers.core.domain.Move
import com.valrifen.checkers.core.domain.Square
import com.valrifen.checkers.gameserver.api.GameEvent
import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.Gameplay
import com.valrifen.checkers.gameserver.api.GameplayError
import com.valrifen.checkers.gameserver.api.Outcome
import com.valrifen.checkers.gameserver.api.Seat
import com.valrifen.checkers.gameserver.api.UnknownGame
import kotlinx.coroutines.flow.Flow

/**
 * A [Gameplay] that routes each call to one of two underlying services per the game
 * in question - [local] for games played on this device, [network] for games that
 * involve an online opponent.
 *
 * [isOnline] decides which one owns a given game. It's a function rather than a
 * Set of GameIds so newly-issued ids don't need this wrapper's cooperation.
 */
class RoutedGameplay(
    private val local: Gameplay,
    private val network: Gameplay,
    private val isOnline: (GameId) -> Boolean,
) : Gameplay {
    /**
     * Whichever service is chosen, its Outcome, error included, is returned unchanged; this class
     * adds no error of its own.
     */
    override suspend fun observe(gameId: GameId): Outcome<Flow<GameEvent>, UnknownGame> =
        serverOf(gameId).observe(gameId)

    override suspend fun playMove(
        gameId: GameId,
        seat: Seat,
        ply: Int,
        path: List<Square>,
    ): Outcome<Unit, GameplayError> = serverOf(gameId).playMove(gameId, seat, ply, path)

    override suspend fun resign(gameId: GameId, seat: Seat): Outcome<Unit, GameplayError> =
        serverOf(gameId).resign(gameId, seat)

    override suspend fun moveHistory(gameId: GameId): Outcome<List<Move>, GameplayError> =
        serverOf(gameId).moveHistory(gameId)

    /**
     * isOnline is asked again on every call and nothing is cached, so if its answer for a game
     * changes, later calls for that game go to the other service.
     */
    private fun serverOf(gameId: GameId): Gameplay =
        if (isOnline(gameId)) network else local
}
