package com.valrifen.checkers.core.domain

/** Why a side won. */
enum class WinReason {
    /** The opponent had no legal move. */
    OpponentHasNoLegalMove,

    /** The opponent resigned. */
    OpponentResigned,
}
