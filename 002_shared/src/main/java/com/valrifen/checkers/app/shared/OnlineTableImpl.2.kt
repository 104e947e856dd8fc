package com.valrifen.checkers.app.shared

import co.touchlab.kermit.Logger
import com.valrifen.checkers.gameserver.api.ColourChoice
import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.NewOnlineGame
import com.valrifen.checkers.gameserver.api.OnlineHosting
import com.valrifen.checkers.gameserver.api.OnlineHostingError
import com.valrifen.checkers.gameserver.api.OnlineSeat
import com.valrifen.checkers.gameserver.api.Outcome
import com.valrifen.checkers.gameserver.api.UnknownGame
import com.valrifen.checkers.gameserver.api.Unreachable
import com.valrifen.checkers.gameserver.network.ConnectionState
import com.valrifen.checkers.gameserver.network.OnlineGameEntry
import com.valrifen.checkers.gameserver.network.OnlineGameIndex
import com.valrifen.checkers.ui.compose.OnlineConnection
import com.valrifen.checkers.ui.compose.OnlineError
import com.valrifen.checkers.ui.compose.OnlineGame
import com.valrifen.checkers.ui.compose.OnlineTable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/**
 * The real [OnlineTable] for online play.
 *
 * Gameserver [Outcome]s and [OnlineHostingError]s fold into the UI's closed
 * [OnlineError] sum here. Refusals the table doesn't expect are logged and
 * reported as [OnlineError.Unreachable], or as [OnlineError.UpdateNeeded]
 * while [updateNeeded] is set. Each time the app comes to the foreground the
 * connection is retried and the index refreshed.
 */
internal class OnlineTableImpl(
    private val hosting: OnlineHosting,
    private val index: OnlineGameIndex,
    connection: StateFlow<ConnectionState>,
    override val updateNeeded: StateFlow<Boolean>,
    private val retryNow: () -> Unit,
    foreground: Flow<Boolean>,
    scope: CoroutineScope,
    private val log: Logger = Logger.withTag("OnlineTable"),
) : OnlineTable {

    override val games: StateFlow<List<OnlineGame>> =
        index.games.mapState { entries -> entries.map { it.toOnlineGame() } }

    override val connection: StateFlow<OnlineConnection> =
        connection.mapState { it.toOnlineConnection() }

    init {
        scope.launch {
            // Only a change to true triggers a retry, so repeated true values while already in the
            // foreground don't; the first value, if true, also triggers one.
            foreground
                .distinctUntilChanged()
                .filter { it }
                .collect {
                    retryNow()
                    index.refresh()
                }
        }
    }

    override suspend fun create(colour: ColourChoice): Outcome<NewOnlineGame, OnlineError.Create> {
        // Checked before the request so no call reaches the server while an update is needed;
        // checked again after a failure because the flag may have changed while the request ran.
        if (updateNeeded.value) return Outcome.Failed(OnlineError.UpdateNeeded)
        // The return inside this block leaves create itself, so a failure is swapped for a UI
        // error while an Ok passes through unchanged after the index records it.
        return hosting.createOnlineGame(colour).also { result ->
            when (result) {
                is Outcome.Ok -> index.created(result.value)
                is Outcome.Failed -> {
                    logUnexpected(result.error, "create")
                    return Outcome.Failed(
                        if (updateNeeded.value) OnlineError.UpdateNeeded else OnlineError.Unreachable,
                    )
                }
            }
        }
    }

    override suspend fun redeem(invite: String): Outcome<OnlineSeat, OnlineError.Redeem> {
        if (updateNeeded.value) return Outcome.Failed(OnlineError.UpdateNeeded)
        return hosting.redeemInvite(invite).also { result ->
            when (result) {
                is Outcome.Ok -> index.joined(result.value)
                is Outcome.Failed -> {
                    // Only the two invite refusals reach the UI as they are; any other error
                    // becomes Unreachable or UpdateNeeded.
                    val error = when (result.error) {
                        OnlineHostingError.InviteUnknown -> OnlineError.InviteUnknown
                        OnlineHostingError.InviteUsed -> OnlineError.InviteUsed
                        else -> {
                            logUnexpected(result.error, "redeem")
                            if (updateNeeded.value) OnlineError.UpdateNeeded else OnlineError.Unreachable
                        }
                    }
                    return Outcome.Failed(error)
                }
            }
        }
    }

    override suspend fun cancel(gameId: GameId): Outcome<Unit, OnlineError.Cancel> {
        // A game with no seat in the index has nothing to cancel, so this reports success without
        // contacting the server.
        val seat = seat(gameId) ?: return Outcome.Ok(Unit)
        return hosting.cancelWaitingGame(gameId, seat.seat).also { result ->
            when (result) {
                is Outcome.Ok -> index.cancelled(gameId)
                is Outcome.Failed -> when (result.error) {
                    // The game is already gone on the server, so forget it here.
                    UnknownGame -> {
                        index.cancelled(gameId)
                        return Outcome.Ok(Unit)
                    }
                    OnlineHostingError.OpponentAlreadyJoined ->
                        return Outcome.Failed(OnlineError.OpponentAlreadyJoined)
                    else -> {
                        logUnexpected(result.error, "cancel")
                        return Outcome.Failed(
                            if (updateNeeded.value) OnlineError.UpdateNeeded else OnlineError.Unreachable,
                        )
                    }
                }
            }
        }
    }

    override suspend fun refresh() {
        index.refresh()
    }

    /**
     * Returns null when the index holds no game with this id; if several match, the first wins.
     */
    override fun seat(gameId: GameId): OnlineSeat? =
        index.games.value.firstOrNull { it.seat.gameId == gameId }?.seat

    override suspend fun opponentJoined(gameId: GameId) {
        index.opponentJoined(gameId)
    }

    override suspend fun resultSeen(gameId: GameId) {
        index.resultSeen(gameId)
    }

    private fun logUnexpected(error: OnlineHostingError, request: String) {
        // Unreachable is an expected failure, so only other refusals are logged.
        if (error != Unreachable) log.e { "The server refused to $request with $error" }
    }
}
