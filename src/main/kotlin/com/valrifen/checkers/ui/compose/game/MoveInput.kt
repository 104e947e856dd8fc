package com.valrifen.checkers.ui.compose.game

import com.valrifen.checkers.core.domain.Square

/**
 * The result of folding a tap on the board into the current move selection.
 */
sealed interface MoveInput {

    /** A partial move, waiting to finish. */
    data class Selecting(val prefix: List<Square>) : MoveInput

    /** A complete path of a legal move, ready to be played. */
    data class Submit(val path: List<Square>) : MoveInput

    /**
     * A tap on an own checker that cannot move; carries the checkers that can.
     */
    data class Nudge(val movable: Set<Square>) : MoveInput
}
