package com.valrifen.checkers.robot.neural

import com.valrifen.checkers.core.engine.Board

/**
 * The 120 binary inputs, read from the side to move: own kings and opponent kings on 32 squares
 * each, then own men and opponent men on the 28 squares a man can stand on.
 */
object Features {

    /** The feature count: 32 + 32 squares for the kings, 28 + 28 for the men. */
    const val SIZE = 120

    /**
     * An upper bound on how many features a single position turns on: one per piece. Size a
     * scratch buffer's `into` to this.
     */
    const val MAX_ACTIVE = 32

    /**
     * Write the active feature indices of [board], read as Black to move, into the first slots of
     * [into], and return how many were written. At most 32 of them.
     *
     * The input must already be in the mover's reference: calling this directly on a position
     * with White to move is an error.
     */
    fun active(board: Board, into: IntArray): Int {
        // Feature indices assume Black moves up the board, so a White-to-move board would put both
        // sides in the wrong blocks.
        require(board.blackToMove) {
            "Features are read from the side to move as Black: Flip.toMover the Board first"
        }
        // Own men and opponent men, kings excluded.
        val men = board.black and board.kings.inv()
        val opponentMen = board.white and board.kings.inv()
        val crowned = (men and OWN_CROWN_ROW) or (opponentMen and OPPONENT_CROWN_ROW)
        // A man on its crown row would take the index past its 28-slot block: an own man on bit 28
        // lands on 92, the opponent men's first index.
        require(crowned == 0) { "A man stands on its crown row" }

        var count = 0
        // The block order must match the offsets below: kings 0..63, own men 64..91, opponent men
        // 92..119.
        count = add(board.black and board.kings, OWN_KINGS, into, count)
        count = add(board.white and board.kings, OPPONENT_KINGS, into, count)
        count = add(men, OWN_MEN, into, count)
        // The opponent's men never stand on its crown row, the lowest four squares.
        count = add(opponentMen ushr 4, OPPONENT_MEN, into, count)
        return count
    }

    /** Convenience: [active] into a fresh 32-slot buffer, trimmed to the count written. */
    fun active(board: Board): IntArray {
        val into = IntArray(MAX_ACTIVE)
        return into.copyOf(active(board, into))
    }

    private fun add(bits: Int, first: Int, into: IntArray, count: Int): Int {
        var bits = bits
        var count = count
        while (bits != 0) {
            // The index is the block's first index plus the square's bit, e.g. an own king on bit
            // 3 gives 3.
            into[count++] = first + Integer.numberOfTrailingZeros(bits)
            // Clears the lowest set bit, so each piece is written once.
            bits = bits and (bits - 1)
        }
        return count
    }

    private const val OWN_KINGS = 0
    private const val OPPONENT_KINGS = 32
    private const val OWN_MEN = 64
    private const val OPPONENT_MEN = 92
    private const val OWN_CROWN_ROW = 0xF0000000.toInt()
    private const val OPPONENT_CROWN_ROW = 0xF
}
