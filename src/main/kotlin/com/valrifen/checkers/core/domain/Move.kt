package com.valrifen.checkers.core.domain

/**
 * A single turn: the ordered squares visited, starting with the origin square and ending with the
 * landing square. A simple move has two entries (`[from, to]`); a multi-jump capture has one entry
 * per landing square (`[from, land1, land2, …]`).
 */
data class Move(val path: List<Square>) {
    /**
     * Fewer than two squares would leave from, to and path[1] undefined, so reject early.
     */
    init {
        require(path.size >= 2) { "A Move needs a start and at least one landing square: $path" }
    }

    /** The origin square. */
    val from: Square get() = path.first()

    /** The landing square (the final hop of the path). */
    val to: Square get() = path.last()

    /** True iff this is a jump, i.e. the first hop spans two rows. */
    val isCapture: Boolean get() = kotlin.math.abs(row(path[1].value) - row(path[0].value)) == 2

    /**
     * Jumps join with x and simple moves with -, e.g. 9x18x27 or 11-15.
     */
    override fun toString(): String =
        path.joinToString(separator = if (isCapture) "x" else "-")

    /**
     * Four playable squares per row, e.g. square 9 gives (9-1)/4 = row 2.
     */
    private fun row(square: Int): Int = (square - 1) / 4
}
