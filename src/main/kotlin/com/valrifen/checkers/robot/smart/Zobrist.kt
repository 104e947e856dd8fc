package com.valrifen.checkers.robot.smart

import com.valrifen.checkers.core.engine.Board
import kotlin.random.Random

/**
 * Zobrist hashing: how a [Search] keys its transposition table. A position's hash is the XOR of a random 64-bit key per
 * (piece class, square) present plus one for side to move. The keys come from a fixed seed, so hashes are the same
 * across runs.
 */
internal object Zobrist {
    /** [0,32) black men, [32,64) black kings, [64,96) white men, [96,128) white kings: each piece class has its own keys. */
    private val keys = LongArray(128).also {
        // A fixed seed yields the same 128 keys on every run.
        val random = Random(ZOBRIST_SEED)
        for (i in it.indices) it[i] = random.nextLong()
    }

    /** Side to move is part of the hash so a position with black to move is a different key from the same pieces with white to move. */
    private val whiteToMove = Random(ZOBRIST_SEED + 1).nextLong()

    fun hash(board: Board): Long {
        // Black to move contributes nothing, so switching side toggles exactly the whiteToMove
        // key.
        var hash = if (board.blackToMove) 0L else whiteToMove
        // Men are the side's pieces without the king bit. Each class XORs keys from its own block
        // of 32.
        hash = hash xor piecesHash(board.black and board.kings.inv(), 0)
        hash = hash xor piecesHash(board.black and board.kings, 32)
        hash = hash xor piecesHash(board.white and board.kings.inv(), 64)
        hash = hash xor piecesHash(board.white and board.kings, 96)
        return hash
    }

    private fun piecesHash(pieces: Int, offset: Int): Long {
        var hash = 0L
        var remaining = pieces
        while (remaining != 0) {
            // The lowest set bit is the square index, 0..31 for a 32-bit board.
            val square = remaining.countTrailingZeroBits()
            hash = hash xor keys[offset + square]
            // Clears the lowest set bit. Pieces 0b1010 visits squares 1 then 3, once per piece.
            remaining = remaining and (remaining - 1)
        }
        return hash
    }

    /**
     * Changing this changes every hash.
     */
    private const val ZOBRIST_SEED = 24301

}
