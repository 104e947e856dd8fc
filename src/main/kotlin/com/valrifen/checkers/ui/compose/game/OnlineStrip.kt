package com.valrifen.checkers.ui.compose.game

/** The one status line shown while playing online. */
sealed interface OnlineStrip {
    /**
     * OnlineGameUi holds one nullable strip, so only one status shows.
     */
    data object Reconnecting : OnlineStrip
    data object MoveNotSent : OnlineStrip
    data object UpdateNeeded : OnlineStrip
}
