package com.valrifen.checkers.gameserver.api

/**
 * Play-vs-human hosting calls.
 *
 * The creator picks a [ColourChoice] and gets a [NewOnlineGame]: their [OnlineSeat] plus the
 * joiner's [Invite]. The opponent redeems the invite for an [OnlineSeat].
 *
 * Redeeming an unknown code is an expected outcome, not a thrown exception.
 */
interface OnlineHosting {
    /**
     * Create an online game against a human opponent.
     * Returns the creator's [OnlineSeat] and the [Invite] the opponent redeems.
     */
    suspend fun createOnlineGame(colour: ColourChoice): Outcome<NewOnlineGame, OnlineHostingError>

    /** The opponent redeems the invite for their [OnlineSeat]. */
    suspend fun redeemInvite(invite: Invite): Outcome<OnlineSeat, OnlineHostingError>

    /**
     * Cancels an online game that is still waiting for an opponent.
     *
     * [seat] is the caller's [Seat] in this game.
     */
    suspend fun cancelWaitingGame(gameId: GameId, seat: Seat): Outcome<Unit, OnlineHostingError>
}
