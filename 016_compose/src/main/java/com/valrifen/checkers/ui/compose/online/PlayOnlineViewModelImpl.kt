package com.valrifen.checkers.ui.compose.online

import com.valrifen.checkers.ui.compose.OnlineError

/** The join error to show for a failed redeem, or null when an update is needed instead. */
internal fun OnlineError.Redeem.joinError(): JoinError? = when (this) {
    OnlineError.InviteUnknown -> JoinError.CodeUnknown
    OnlineError.InviteUsed -> JoinError.GameTaken
    OnlineError.Unreachable -> JoinError.Unreachable
    // Null here means no join error is shown, because an update is needed instead.
    OnlineError.UpdateNeeded -> null
}
