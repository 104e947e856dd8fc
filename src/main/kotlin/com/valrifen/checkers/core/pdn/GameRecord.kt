package com.valrifen.checkers.core.pdn

import com.valrifen.checkers.core.domain.Move
import kotlin.time.Instant

/**
 * One Game, in the shape PDN needs it.
 */
data class GameRecord(
    val gameId: String,
    val black: PlayerRecord,
    val white: PlayerRecord,
    val started: Instant,
    val moves: List<Move>,
    val ending: Ending? = null,
    val selfPlay: SelfPlayTags? = null,
    /**
     * Keyed by the index of the Move each note belongs to.
     */
    val notes: Map<Int, EvalNote> = emptyMap(),
) {
    /**
     * Every note key must be an index into moves; with no moves, no notes are allowed.
     */
    init {
        require(notes.keys.all { it in moves.indices }) {
            "A note must belong to a Move: ${notes.keys}"
        }
    }
}
