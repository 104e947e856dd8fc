package com.valrifen.checkers.robot.core

import com.valrifen.checkers.core.domain.Position

/**
 * An autoplay engine that picks a move from the current turn state and the
 * history of positions.
 */
fun interface Robot {

    /**
     * Chooses the next move. Null means "no move".
     */
    suspend fun chooseMove(
        state: TurnState,
        history: List<Position>,
    ): RobotMove?
}
