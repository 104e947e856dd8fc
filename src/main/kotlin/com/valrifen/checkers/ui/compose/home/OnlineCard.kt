package com.valrifen.checkers.ui.compose.home

import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.Invite
import com.valrifen.checkers.gameserver.api.PlayerInfo

/** An online game's row, reduced to what the screen draws. */
data class OnlineCard(
    val gameId: GameId,
    /** The side the user has here. */
    val side: Side,
    /** The game's invite, if it has one. */
    val invite: Invite?,
    /** Their name and rating, or null while the game is waiting for them. */
    val opponent: PlayerInfo?,
    val status: OnlineCardStatus,
)
