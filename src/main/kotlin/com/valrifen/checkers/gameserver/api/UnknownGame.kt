package com.valrifen.checkers.gameserver.api

/** Given [gameId] refers to an unknown game. */
data object UnknownGame : GameplayError, HostingError, OnlineHostingError, GameSummaryError
