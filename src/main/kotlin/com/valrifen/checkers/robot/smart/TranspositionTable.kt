package com.valrifen.checkers.robot.smart

/**
 * A cache of the position values alpha-beta has already computed, so the same position reached by different move orders is solved once rather than again and again. Replacement is 'always overwrite': a store replaces whatever entry held the slot. Each entry stores the position's [Zobrist] [hash] to tell a genuine hit from a mere index collision, the [Bound] the stored [score] satisfies, the [depth] it was computed to, and the best move from it for move ordering to reuse.
 */
internal class TranspositionTable(bits: Int) {
    /** Zobrist key per entry — a stored hash distinguishes a true hit from a collision that merely shares the index. */
    private val keys = LongArray(1 shl bits)

    /** Score relationship to the true value: exact, or a lower/upper bound left behind by an alpha/beta cutoff. */
    enum class Bound { Exact, Lower, Upper }

    /** Parallel arrays: each field of an entry lives in its own array at the entry's index. */
    private val scores = IntArray(1 shl bits)

    /** Presence (bit 31), depth (bits 10-17), bound ordinal (bits 8-9), and the best move (bits 0-7). */
    private val details = IntArray(1 shl bits)

    /**
     * Valid as an index mask only because the size is a power of two: bits = 20 gives 0xFFFFF.
     */
    private val mask = keys.size - 1

    /** A presence bit, so a stored entry is never mistaken for an empty slot. */
    private companion object {
        const val USED = Int.MIN_VALUE
    }

    /** The index of the stored entry for [hash], or -1 — a hit needs both a filled slot AND the full key, since two positions can share the index. */
    fun find(hash: Long): Int {
        // Long.hashCode folds the high 32 bits into the low ones before masking, so both halves of
        // the key affect the slot.
        val index = (hash.hashCode() and mask)
        // Bit 31 makes every stored details value non-zero, even depth 0, Exact, move 0.
        return if (details[index] != 0 && (keys[index] == hash)) index else -1
    }

    fun score(index: Int): Int = scores[index]

    /** Iterative deepening asks whether a hit is deep enough to trust, so depth travels with the entry. */
    fun depth(index: Int): Int = (details[index] ushr 10) and 0xFF
    fun bound(index: Int): Bound = Bound.entries[(details[index] ushr 8) and 0b11]

    /** The move that was best from the position, stored so move ordering can try it first. */
    fun bestMove(index: Int): Int = details[index] and 0xFF

    /** A filled slot needs to say so, or an entry whose fields are all zero is indistinguishable from one nothing ever stored. */
    fun store(hash: Long, depth: Int, score: Int, bound: Bound, bestMove: Int) {
        // Same slot formula as find; the two must stay identical.
        val index = (hash.hashCode() and mask)
        // Overwrites any previous entry in the slot, colliding or not.
        keys[index] = hash
        scores[index] = score
        // Depth is clamped to 0..255 so it stays in bits 10-17. bestMove keeps only its low 8
        // bits. Depth 5, Lower, move 12 gives 0x8000150C.
        details[index] = (USED or ((depth.coerceIn(0, 0xFF)) shl 10) or ((bound.ordinal) shl 8) or (bestMove and 0xFF))
    }

    /** Empties the table by clearing every entry's presence. */
    fun clear() = details.fill(0)

}
