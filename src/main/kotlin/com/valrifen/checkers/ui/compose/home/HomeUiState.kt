package com.valrifen.checkers.ui.compose.home

import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.UnfinishedGame

/** The state the home screen renders. */
data class HomeUiState(
    /** An unfinished pass and play game, if there is one. */
    val unfinished: UnfinishedGame? = null,
    /** The game to open, or null when there is none. */
    val openGame: GameId? = null,
    val confirmingAbandon: Boolean = false,
    val onlineCards: List<OnlineCard> = emptyList(),
    /** The game server is currently unreachable. */
    val cantConnect: Boolean = false,
    /** This client needs updating before it can play online. */
    val updateNeeded: Boolean = false,
    /** The online game whose cancellation awaits the user's confirmation. */
    val confirmingCancel: GameId? = null,
    /** Sharing copies the invite link rather than opening a share sheet. */
    val shareCopiesLink: Boolean = false,
)
