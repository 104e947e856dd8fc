package com.valrifen.checkers.gameserver.network

import com.valrifen.checkers.gameserver.api.Invite
import com.valrifen.checkers.gameserver.api.OnlineSeat

/**
 * One game in the client's own index.
 */
data class OnlineGameEntry(
    val seat: OnlineSeat,
    val invite: Invite?,
    val status: OnlineGameStatus,
    /** The player has seen this game's result. */
    val resultSeen: Boolean = false,
)
