package com.valrifen.checkers.gameserver.api

/**
 * Reference to a specific game and side.
 *
 * @property token Identifier for the game and side.
 */
@JvmInline value class Seat(val token: String)
