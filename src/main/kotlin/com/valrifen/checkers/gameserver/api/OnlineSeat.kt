package com.valrifen.checkers.gameserver.api

import com.valrifen.checkers.core.domain.Side

/** An online seat: the per-seat credential plus which side this seat plays. */
data class OnlineSeat(val gameId: GameId, val seat: Seat, val side: Side)
