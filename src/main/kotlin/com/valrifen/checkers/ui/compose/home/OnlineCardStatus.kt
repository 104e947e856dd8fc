package com.valrifen.checkers.ui.compose.home

/** The card's one-line read on an online game. */
sealed interface OnlineCardStatus {
    /** Waiting for an opponent to join. */
    data object Waiting : OnlineCardStatus

    /** Your move on the table. */
    data object YourMove : OnlineCardStatus

    /** Their move on the table, with optional [quiet] secondary text. */
    data class TheirMove(val quiet: String?) : OnlineCardStatus

    /** Finished, with its [result]. */
    data class Ended(val result: OnlineResult) : OnlineCardStatus

    /** The game's status is still being checked. */
    data object Checking : OnlineCardStatus

    /** The server could not be reached. */
    data object CantConnect : OnlineCardStatus

    /** This build needs an update to continue. */
    data object UpdateNeeded : OnlineCardStatus

}
