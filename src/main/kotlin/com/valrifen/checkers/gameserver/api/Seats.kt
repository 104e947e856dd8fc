package com.valrifen.checkers.gameserver.api

/** The seats for the black and white sides of a game. */
data class Seats(val black: Seat, val white: Seat)
