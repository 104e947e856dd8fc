package com.valrifen.checkers.ui.compose

import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.HostingError
import com.valrifen.checkers.gameserver.api.Outcome
import com.valrifen.checkers.gameserver.api.Seat
import com.valrifen.checkers.gameserver.api.SideSetup
import com.valrifen.checkers.gameserver.api.UnfinishedGame
import com.valrifen.checkers.gameserver.api.UnknownGame

/**
 * The bridge between the compose layer and the game server for local games:
 * start, resume and abandon them, and attach robots to their seats.
 */
interface GameTable {
    /** Games the device has started that are still open, for the menu. */
    suspend fun findUnfinished(): List<UnfinishedGame>

    /** Host a local game with [black] and [white] seats. */
    suspend fun start(
        black: SideSetup,
        white: SideSetup,
    ): Outcome<GameId, HostingError>

    /** Resume an open game. */
    suspend fun resume(gameId: GameId): Outcome<Unit, UnknownGame>

    /** Give up on a game. */
    suspend fun abandon(gameId: GameId): Outcome<Unit, UnknownGame>

    /**
     * The human seats of [gameId], by side. Empty when the game holds no such
     * seat.
     */
    suspend fun humanSeats(gameId: GameId): Map<Side, Seat>

    /** Attach robots to the robot seats of [gameId] in the background. */
    fun attachRobots(gameId: GameId)

    /** Stop attending robots to [gameId] without giving it up. */
    fun detachRobots(gameId: GameId)
}
