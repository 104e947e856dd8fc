package com.valrifen.checkers.core.domain

/** How a game ended. */
sealed interface GameResult {
    /** A side won; [reason] says how. */
    data class Win(val winner: Side, val reason: WinReason) : GameResult

    /** The game was drawn; [reason] says why. */
    data class Draw(val reason: DrawReason) : GameResult
}
