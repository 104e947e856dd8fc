/*
 * Groups a position, a ply count and a list of moves as one data value compared by content.
 */
package com.valrifen.checkers.robot.core

import com.valrifen.checkers.core.domain.Move
import com.valrifen.checkers.core.domain.Position

data class TurnState(
    val position: Position,
    val ply: Int,
    val legalMoves: List<Move>,
)
