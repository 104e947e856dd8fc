package com.valrifen.checkers.gameserver.api

/** Errors from looking up a [GameSummary]. */
sealed interface GameSummaryError
