package com.valrifen.checkers.ui.compose

import com.valrifen.checkers.gameserver.api.Invite
import com.valrifen.checkers.gameserver.api.OnlineSeat

/**
 * One online game the shell knows of: this device's seat in it, the invite
 * for its opponent, and its last known status.
 */
data class OnlineGame(
    val seat: OnlineSeat,
    val invite: Invite?,
    val status: OnlineGameStatus,
    /** This device has already shown this game's result. */
    val resultSeen: Boolean = false,
)
