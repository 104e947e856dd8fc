package com.valrifen.checkers.ui.compose.game

import com.valrifen.checkers.gameserver.api.PlayerInfo

/** A transient notice shown during an online game. */
sealed interface OnlineNotice {
    /** The opponent joined the game. */
    data class Joined(val opponent: PlayerInfo) : OnlineNotice

    /** A resignation did not reach the server. */
    data object ResignNotSent : OnlineNotice
}
