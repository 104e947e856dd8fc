package com.valrifen.checkers.ui.compose.game

import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.core.domain.Square

private const val BOARD_ROW_SQUARES = 4

private const val LAST = 7

/**
 * The bottom of the drawing for [humanSides]: the single human side, or Black when there is
 * none or more than one.
 */
fun bottomSide(humanSides: Set<Side>): Side = humanSides.singleOrNull() ?: Side.Black

/**
 * The board cell a square renders at, with [bottom] at the bottom of the drawing. Dark squares
 * fall on alternating columns depending on the row.
 */
fun cellOf(
    square: Square,
    bottom: Side,
): Cell {
    val index = square.value - 1
    val row = index / BOARD_ROW_SQUARES
    // Square 1 gives row 0, column 1. Square 5 gives row 1, column 0.
    val column = 2 * (index % BOARD_ROW_SQUARES) + if (row % 2 == 0) 1 else 0
    return if (bottom == Side.White) Cell(row, column) else Cell(LAST - row, LAST - column)
}

/**
 * The square under a board cell, or `null` for the light squares that can never hold a piece.
 */
fun squareAt(
    cell: Cell,
    bottom: Side,
): Square? {
    // The mapping is an involution, so the same flip goes back out.
    val oriented = if (bottom == Side.White) cell else Cell(LAST - cell.row, LAST - cell.column)
    val (row, column) = oriented
    // Dark squares have an odd row + column sum.
    if ((row + column) % 2 == 0) return null
    // column / 2 undoes the row offset, so Cell(1, 0) maps back to square 5.
    return Square(row * BOARD_ROW_SQUARES + column / 2 + 1)
}
