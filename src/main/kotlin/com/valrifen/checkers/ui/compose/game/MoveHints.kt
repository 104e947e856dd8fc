package com.valrifen.checkers.ui.compose.game

import com.valrifen.checkers.core.domain.Square

/**
 * Display-only move highlight data for the board.
 *
 * @property movable squares to highlight as movable.
 * @property ends squares to highlight as move ends.
 * @property hops squares to highlight as hops.
 * @property paths the highlighted paths: one list of squares per path.
 */
data class MoveHints(
    val movable: Set<Square> = emptySet(),
    val ends: Set<Square> = emptySet(),
    val hops: Set<Square> = emptySet(),
    val paths: List<List<Square>> = emptyList(),
)
