package com.valrifen.checkers.gameserver.network

import com.valrifen.checkers.gameserver.api.GameSummary

/**
 * Server-held state where it could be fetched, beside what the index already held
 * locally.
 */
sealed interface OnlineGameStatus {
    /** No summary has been fetched for this game since the index was loaded. */
    data object NotAsked : OnlineGameStatus

    /**
     * A fetch succeeded; this summary is the server's view, kept beside the locally stored fields.
     */
    data class Known(val summary: GameSummary) : OnlineGameStatus

    /** The fetch failed. */
    data object Unreachable : OnlineGameStatus
}
