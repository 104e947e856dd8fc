package com.valrifen.checkers.gameserver.api

/** Lookup of the summary of an online game. */
interface OnlineGameSummaries {
    /** Return the summary of [gameId]. */
    suspend fun gameSummary(gameId: GameId): Outcome<GameSummary, GameSummaryError>
}
