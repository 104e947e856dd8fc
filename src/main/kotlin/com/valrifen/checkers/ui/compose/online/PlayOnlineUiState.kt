package com.valrifen.checkers.ui.compose.online

import com.valrifen.checkers.gameserver.api.ColourChoice
import com.valrifen.checkers.gameserver.api.GameId

/** Everything the Play Online screen renders. */
public data class PlayOnlineUiState(
    /** The colour choice that applies to both paths. */
    public val colour: ColourChoice = ColourChoice.Random,
    /** The invite code being typed. */
    public val code: String = "",
    /** The last create attempt failed. */
    public val createFailed: Boolean = false,
    /** The last join attempt's outcome, or null if none. */
    public val joinError: JoinError? = null,
    /** A request is in flight. */
    public val busy: Boolean = false,
    /** An app update is needed before playing online. */
    public val updateNeeded: Boolean = false,
    /** The game to open, or null when there is none. */
    public val openGame: GameId? = null,
) {
    /** True when an invite can be sent (not busy, not outdated). */
    public val canCreate: Boolean get() = !busy && !updateNeeded

    /** True when a code can be redeemed. */
    public val canJoin: Boolean get() = !busy && !updateNeeded && code.isNotBlank()
}
