package com.valrifen.checkers.ui.compose.movelist

/**
 * One printed row: a move number and the two moves on it.
 *
 * [white] is null when the row holds only one move.
 */
data class MoveListRow(val number: Int, val black: String, val white: String?)
