package com.valrifen.checkers.ui.compose.online

import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.Invite

/**
 * State for the join screen. Navigation out is driven by one-shot ticks —
 * [openGame] (open the game) and [goHome] (leave without joining).
 */
data class JoinUiState(
    val invite: Invite? = null,
    val error: JoinError? = null,
    val busy: Boolean = false,
    val updateNeeded: Boolean = false,
    val openGame: GameId? = null,
    val goHome: Boolean = false,
) {
    /** Join is only offered for a known invite with no *blocking* error. */
    val canJoin: Boolean get() = invite != null && !busy && !updateNeeded && (error == null || error == JoinError.Unreachable)
}
