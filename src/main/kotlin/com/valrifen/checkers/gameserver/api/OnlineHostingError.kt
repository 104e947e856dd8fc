package com.valrifen.checkers.gameserver.api

/**
 * Reasons an [OnlineHosting] call can be refused.
 */
sealed interface OnlineHostingError {
    /** The invite code is not a known invite. */
    data object InviteUnknown : OnlineHostingError

    /** The invite has already been consumed by a redemption. */
    data object InviteUsed : OnlineHostingError

    /**
     * The target game's other seat was already occupied. Distinct from [InviteUsed].
     */
    data object OpponentAlreadyJoined : OnlineHostingError
}
