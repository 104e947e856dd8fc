package com.valrifen.checkers.core.pdn

/**
 * An engine's evaluation of one recorded move: its score, together with
 * the depth it searched to find it.
 */
data class EvalNote(
    val score: Int,
    val depth: Int,
) {
    /**
     * Only depth is checked; a score may be negative.
     */
    init {
        require(depth >= 0) { "Depth can't be negative: $depth" }
    }
}
