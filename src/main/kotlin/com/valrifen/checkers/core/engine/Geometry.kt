package com.valrifen.checkers.core.engine

/**
 * Board geometry. Squares are bit numbers 0..31, four playable squares per row. Directions 0 and 1
 * go toward row 7, directions 2 and 3 toward row 0. [step] and [jump] give, per direction, the
 * diagonally adjacent square and the square two away; -1 means off the board.
 */
internal object Geometry {
    const val SQUARES = 32

    /** Black men advance toward row 7. */
    val BLACK_FORWARD: IntArray = intArrayOf(0, 1)

    /** White men advance toward row 0. */
    val WHITE_FORWARD: IntArray = intArrayOf(2, 3)

    /** Kings move and capture in every diagonal direction. */
    val ALL_DIRECTIONS: IntArray = intArrayOf(0, 1, 2, 3)

    // Row and column change per direction.
    private val ROW_STEP = intArrayOf(1, 1, -1, -1)
    private val COLUMN_STEP = intArrayOf(-1, 1, -1, 1)

    val step: Array<IntArray> = Array(4) { direction -> IntArray(SQUARES) { square -> offset(square, direction, 1) } }
    val jump: Array<IntArray> = Array(4) { direction -> IntArray(SQUARES) { square -> offset(square, direction, 2) } }

    private fun offset(square: Int, direction: Int, distance: Int): Int {
        val row = square / 4 + ROW_STEP[direction] * distance
        val column = column(square) + COLUMN_STEP[direction] * distance
        // Halving the column gives the index within the row. Example: square 5 (row 1, column 2)
        // in direction 1 reaches row 2, column 3, that is square 9.
        return if (row in 0..7 && column in 0..7) row * 4 + column / 2 else -1
    }

    /** The real column (0..7) of playable square [square]. */
    private fun column(square: Int): Int = 2 * (square % 4) + if ((square / 4) % 2 == 0) 1 else 0
}
