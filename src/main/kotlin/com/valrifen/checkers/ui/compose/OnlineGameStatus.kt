package com.valrifen.checkers.ui.compose

import com.valrifen.checkers.gameserver.api.GameSummary

/**
 * How the shell learnt a game's fate, or the fact that it has not looked.
 */
sealed interface OnlineGameStatus {
    /** No poll has been made of this game yet. */
    data object NotAsked : OnlineGameStatus

    /** The last poll failed. */
    data object Unreachable : OnlineGameStatus

    /** The last answer this device was given. */
    data class Known(
        val summary: GameSummary,
    ) : OnlineGameStatus
}
