package com.valrifen.checkers.gameserver.api

/** The API or opponent cannot be reached. */
data object Unreachable : GameplayError, OnlineHostingError, GameSummaryError
