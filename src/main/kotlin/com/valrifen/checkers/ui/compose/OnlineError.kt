package com.valrifen.checkers.ui.compose

/**
 * A request the shell could not act on.
 *
 * Split into one sealed type per request, so each call can only fail with
 * the errors it can cause.
 */
sealed interface OnlineError {
    /** What cancelling a waiting game can fail with. */
    sealed interface Cancel : OnlineError

    /** What starting an online game can fail with. */
    sealed interface Create : OnlineError

    /** The code is not a game this server knows. */
    data object InviteUnknown : Redeem

    /** That opponent has already sat. */
    data object InviteUsed : Redeem

    /** The cancel was refused because an opponent has already joined. */
    data object OpponentAlreadyJoined : Cancel

    /** What redeeming a link can fail with. */
    sealed interface Redeem : OnlineError

    /** The server could not be reached. */
    data object Unreachable :
        Create,
        Redeem,
        Cancel

    /** The server no longer accepts this version of the app. */
    data object UpdateNeeded :
        Create,
        Redeem,
        Cancel
}
