package com.valrifen.checkers.core.domain

/** A playable square on the board, numbered 1–32. */
@JvmInline
value class Square(val value: Int) {
    /**
     * Out-of-range numbers fail at construction, so Square(0) or Square(33) throws.
     */
    init {
        require(value in 1..32) { "Square must be 1–32, was $value" }
    }

    /** The bare number, as move and position notation print a square. */
    override fun toString(): String = value.toString()
}
