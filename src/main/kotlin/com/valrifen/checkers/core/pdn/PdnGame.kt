package com.valrifen.checkers.core.pdn

import com.valrifen.checkers.core.domain.Move

/**
 * One game of PDN text, parsed at the most specific level that applied.
 */
sealed interface PdnGame {
    /** Written by this app. */
    data class Ours(
        val record: GameRecord,
    ) : PdnGame

    /** A tag-and-movelist game from anywhere else. */
    data class Foreign(
        val tags: Map<String, String>,
        val moves: List<Move>,
        /** As the file wrote it. */
        val result: String,
    ) : PdnGame

    /** A game that could not be read. */
    data class Rejected(
        val reason: Rejection,
    ) : PdnGame
}
