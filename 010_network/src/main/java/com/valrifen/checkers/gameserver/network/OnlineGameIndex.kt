package com.valrifen.checkers.gameserver.network

import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.Invite
import com.valrifen.checkers.gameserver.api.OnlineSeat
import com.valrifen.checkers.gameserver.api.Seat

/**
 * Loading compares against this exact text, so it must not change.
 */
private const val BLACK = "black"

private const val WHITE = "white"

internal fun OnlineGameEntry.toStored() =
    StoredGame(seat.gameId.value, seat.seat.value, if (seat.side == Side.Black) BLACK else WHITE, invite?.value, resultSeen)

/**
 * Any side text other than "black" loads as White. Status is never stored, so every loaded entry
 * starts NotAsked.
 */
internal fun StoredGame.toEntry() =
    OnlineGameEntry(
        seat = OnlineSeat(GameId(gameId), Seat(seat), if (side == BLACK) Side.Black else Side.White),
        invite = invite?.let(::Invite),
        status = OnlineGameStatus.NotAsked,
        resultSeen = resultSeen,
    )
