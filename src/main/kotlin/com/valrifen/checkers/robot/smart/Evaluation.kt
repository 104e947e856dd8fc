package com.valrifen.checkers.robot.smart

import com.valrifen.checkers.core.engine.Board

/**
 * The hand-written positional evaluation.
 *
 * Black's score minus White's, negated when White is to move. Each side counts men at [MAN],
 * kings at [KING], a [CENTRE] bonus for occupying a centre square, and a per-rank
 * [ADVANCE_PER_ROW] advancement bonus. Black's men advance towards row 7 and White's towards
 * row 0; men still on their own home row earn [BACK_ROW_GUARD].
 */
object Evaluation : WorkerEvaluator {
    override val workerName: String = "hand"

    const val MAN = 100
    const val KING = 130
    const val ADVANCE_PER_ROW = 3
    const val BACK_ROW_GUARD = 6
    const val CENTRE = 5

    /** The runaway-checker bonus: a man with a clear path to promotion. */
    const val RUNAWAY = 50

    /** Lost per rank still to advance from the king row. */
    const val RUNAWAY_PER_ROW_TO_GO = 5

    override fun evaluate(board: Board): Int {
        val black = sideScore(board, true)
        val white = sideScore(board, false)
        val fromBlack = black - white
        // Negated so a positive score favours the side to move, as Evaluator requires.
        return if (board.blackToMove) fromBlack else -fromBlack
    }

    /** Forward cones per square for each side. */
    private val BLACK_AHEAD = IntArray(32) { cone(it, 1) }
    /**
     * Both cone tables are built once, when the object is initialised.
     */
    private val WHITE_AHEAD = IntArray(32) { cone(it, -1) }

    /** One side's material and positional score. */
    private fun sideScore(position: Board, forBlack: Boolean): Int {
        val side = if (forBlack) position.black else position.white
        val enemy = if (forBlack) position.white else position.black
        val men = side and position.kings.inv()
        val kings = side and position.kings
        var score = Integer.bitCount(men) * MAN + Integer.bitCount(kings) * KING
        // Counts kings as well as men in the centre.
        score += Integer.bitCount(side and CENTRE_SQUARES) * CENTRE
        score += Integer.bitCount(men and (if (forBlack) BLACK_BACK_ROW else WHITE_BACK_ROW)) * BACK_ROW_GUARD
        var remaining = men
        while (remaining != 0) {
            val square = Integer.numberOfTrailingZeros(remaining)
            // Clears the lowest set bit, so each man is visited exactly once.
            remaining = remaining and (remaining - 1)
            // Ranks gained from the side's own home row, from 0 on the home row up to 7.
            val advanced = if (forBlack) row(square) else 7 - row(square)
            score += advanced * ADVANCE_PER_ROW
            // Runaway checker: a man with no enemy piece anywhere in its forward fan
            // qualifies; nearer the crown, worth more.
            val ahead = if (forBlack) BLACK_AHEAD[square] else WHITE_AHEAD[square]
            if (ahead and enemy == 0) {
                // For example, a man with advanced = 3 scores 50 - 4 * 5 = 30, and the bonus is
                // never below 50 - 35 = 15.
                score += RUNAWAY - (7 - advanced) * RUNAWAY_PER_ROW_TO_GO
            }
        }
        return score
    }

    /**
     * The forward fan of squares for a checker going [forward] (+1 = towards row 7 for
     * Black, -1 = towards row 0 for White): any square ahead whose column lies within
     * the diagonals from [origin].
     */
    private fun cone(
        origin: Int,
        forward: Int,
    ): Int {
        var cone = 0
        for (square in 0 until 32) {
            val dy = (row(square) - row(origin)) * forward
            // dy > 0 leaves out the origin's own row. |column difference| <= dy keeps squares
            // between the two diagonals.
            if (dy > 0 && kotlin.math.abs(column(square) - column(origin)) <= dy) cone = cone or (1 shl square)
        }
        return cone
    }

    private fun row(square: Int): Int = square / 4

    /**
     * Even rows sit one column right, so square 0 is column 1 and square 5 is column 2.
     */
    private fun column(square: Int): Int = 2 * (square % 4) + (if (row(square) % 2 == 0) 1 else 0)

    private const val BLACK_BACK_ROW = 0x0000000F
    /**
     * Bits 28–31 (0xF0000000), written negative because that value overflows Int.
     */
    private const val WHITE_BACK_ROW = -0x10000000

    /** The eight centre squares, given in 1-based square numbering. */
    private val CENTRE_SQUARES: Int =
        listOf(10, 11, 14, 15, 18, 19, 22, 23).fold(0) { mask, square -> mask or (1 shl (square - 1)) }
}
