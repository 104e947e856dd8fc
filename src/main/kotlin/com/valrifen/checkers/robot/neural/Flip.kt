package com.valrifen.checkers.robot.neural

import com.valrifen.checkers.core.engine.Board

/**
 * Turns a [Board] around, so the side to move can always be read as Black.
 */
object Flip {

    /** The same position seen from the other side: the colours and the side to move swap. */
    fun turn(board: Board): Board = Board(
        reverse(board.white),
        reverse(board.black),
        reverse(board.kings),
        !board.blackToMove,
    )

    /** [board], seen by its mover: Black to move, itself or [turn]ed. */
    fun toMover(board: Board): Board = if (board.blackToMove) board else turn(board)

    /** Reverse all 32 bits: bit `a↔31-a`, `b↔30-b`, and so on. */
    private fun reverse(bits: Int): Int {
        // Reverses in five swaps of growing width: adjacent bits, pairs, nibbles, bytes, then the
        // two halves.
        var x = bits
        x = ((x ushr 1) and 0x55555555) or ((x and 0x55555555) shl 1)
        x = ((x ushr 2) and 0x33333333) or ((x and 0x33333333) shl 2)
        x = ((x ushr 4) and 0x0F0F0F0F) or ((x and 0x0F0F0F0F) shl 4)
        x = ((x ushr 8) and 0x00FF00FF) or ((x and 0x00FF00FF) shl 8)
        // After this, bit 0 has gone to 31 and 31 to 0, so square a of one side is square 31-a of
        // the other.
        return (x ushr 16) or (x shl 16)
    }
}
