package com.valrifen.checkers.ui.compose

import com.valrifen.checkers.gameserver.api.ColourChoice
import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.Invite
import com.valrifen.checkers.gameserver.api.NewOnlineGame
import com.valrifen.checkers.gameserver.api.OnlineSeat
import com.valrifen.checkers.gameserver.api.Outcome
import kotlinx.coroutines.flow.StateFlow

/**
 * The menu's bridge to online play: create an invite, redeem one, and poll
 * the games that came of it.
 */
interface OnlineTable {
    /** This device's online games. */
    val games: StateFlow<List<OnlineGame>>

    /** Whether the push channel is live. */
    val connection: StateFlow<OnlineConnection>

    /** That this server has decided the app cannot talk to it. */
    val updateNeeded: StateFlow<Boolean>

    /** Create a game and its invite. */
    suspend fun create(colour: ColourChoice): Outcome<NewOnlineGame, OnlineError.Create>

    /** Redeem a shared link; this device joins its seat. */
    suspend fun redeem(invite: Invite): Outcome<OnlineSeat, OnlineError.Redeem>

    /**
     * Cancel a game that has no opponent yet. One that has will be refused
     * with [OnlineError.OpponentAlreadyJoined].
     */
    suspend fun cancel(gameId: GameId): Outcome<Unit, OnlineError.Cancel>

    /** Poll the server for the current state of this device's games. */
    suspend fun refresh()

    /**
     * The seat [gameId] sits in on this device, or null for a game it was
     * never told about.
     */
    fun seat(gameId: GameId): OnlineSeat?

    /** Record that an opponent has joined [gameId]. */
    suspend fun opponentJoined(gameId: GameId)

    /** This device has displayed [gameId]'s result. */
    suspend fun resultSeen(gameId: GameId)
}
