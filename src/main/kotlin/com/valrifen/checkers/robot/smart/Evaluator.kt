package com.valrifen.checkers.robot.smart

import com.valrifen.checkers.core.engine.Board

/**
 * A pluggable static evaluation of a board, from the perspective of the side to move
 * (positive = good for the mover).
 */
interface Evaluator {
    /**
     * The sign must follow the mover, so the same board scores opposite with the other side to
     * move.
     */
    fun evaluate(board: Board): Int
}
