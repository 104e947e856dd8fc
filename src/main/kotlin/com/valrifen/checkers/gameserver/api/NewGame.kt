package com.valrifen.checkers.gameserver.api

/** Result of a fresh [Hosting.createGame] — game id + seat tokens. */
data class NewGame(val gameId: GameId, val seats: Seats)
