package com.valrifen.checkers.ui.compose.game

/** What gets drawn where: a row/column in the current orientation ([bottomSide]). */
data class Cell(
    val row: Int,
    val column: Int,
)
