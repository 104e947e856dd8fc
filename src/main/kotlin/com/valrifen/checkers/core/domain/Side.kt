package com.valrifen.checkers.core.domain

/** A player side. */
enum class Side {
    /**
     * There are exactly two sides, so opponent can simply flip between them.
     */
    Black, White;

    /** The opponent of this side. */
    val opponent: Side get() = if (this == Black) White else Black
}
