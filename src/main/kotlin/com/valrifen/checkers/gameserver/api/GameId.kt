package com.valrifen.checkers.gameserver.api

/** Opaque identifier for a game. */
@JvmInline
value class GameId(val value: String)
