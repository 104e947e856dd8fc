package com.valrifen.checkers.ui.compose.game

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Reserved height of the top and bottom game bars combined. */
val BARS_HEIGHT = 144.dp

/** Width of the side move-list panel. */
val MOVE_LIST_WIDTH = 200.dp

/** Smallest board size at which the move list is shown as a side panel. */
val MIN_BOARD_WITH_MOVE_LIST = 320.dp

/**
 * True when the board, sized to the height left after the bars, is at least
 * [MIN_BOARD_WITH_MOVE_LIST] and the width fits that board plus [MOVE_LIST_WIDTH] beside it.
 */
fun moveListFits(width: Dp, height: Dp): Boolean {
    // Board is square, sized from height left after the bars: 600dp high gives a 456dp board,
    // needing 656dp width.
    val boardSize = height - BARS_HEIGHT
    return boardSize >= MIN_BOARD_WITH_MOVE_LIST &&
        width >= boardSize + MOVE_LIST_WIDTH
}
