package com.valrifen.checkers.core.domain

/** Why a game was drawn. */
enum class DrawReason {
    /** The same position has occurred three times. */
    ThreefoldRepetition,

    /**
     * Declaration order sets each entry's ordinal, so reordering changes ordinal-based
     * comparisons.
     */
    FortyMoveRule,
}
