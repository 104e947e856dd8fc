package com.valrifen.checkers.gameserver.core

import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.gameserver.api.Seats

/**
 * Throws IllegalStateException if either side has no seat yet.
 */
private val HostedGame.bothSeats get() = Seats(checkNotNull(seat(Side.Black)), checkNotNull(seat(Side.White)))
