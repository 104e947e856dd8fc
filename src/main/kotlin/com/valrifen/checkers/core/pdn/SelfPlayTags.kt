package com.valrifen.checkers.core.pdn

/**
 * Tags written only for self-play games.
 */
data class SelfPlayTags(
    val runId: String,
    val seed: Long,
    val openingPlies: Int,
) {
    /**
     * Zero means no scripted opening plies; a negative count throws at construction.
     */
    init {
        require(openingPlies >= 0) { "Opening plies can't be negative: $openingPlies" }
    }
}
