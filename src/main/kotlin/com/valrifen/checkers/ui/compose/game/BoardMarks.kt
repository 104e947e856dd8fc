package com.valrifen.checkers.ui.compose.game

import com.valrifen.checkers.core.domain.Square

/** Optional overlays drawn over the board squares. */
data class BoardMarks(
    val selection: List<Square> = emptyList(),
    val lastMove: List<Square> = emptyList(),
    val hints: MoveHints = MoveHints(),
    val numbers: Boolean = false,
)
