package com.valrifen.checkers.core.domain

/** A playable square on the board, numbered 1–32. */
@JvmInline
value class Square(val number: Int) {
    /**
     * Out-of-range numbers fail at construction, so Square(0) or Square(33) throws.
     */
    init {
        require(number in 1..32) { "Square must be 1–32, was $number" }
    }
}
