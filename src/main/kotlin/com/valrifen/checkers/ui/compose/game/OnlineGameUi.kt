package com.valrifen.checkers.ui.compose.game

import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.gameserver.api.Invite

/**
 * The UI-agnostic half of an online game.
 *
 * A plain value snapshot that the board composables consume.
 */
data class OnlineGameUi(
    /** The colour this player controls. */
    val side: Side,
    /** The invite while waiting for an opponent, else null. */
    val waiting: Invite? = null,
    val shareCopiesLink: Boolean = false,
    val confirmingCancel: Boolean = false,
    val strip: OnlineStrip? = null,
    val quietLine: String? = null,
    val notice: OnlineNotice? = null,
)
