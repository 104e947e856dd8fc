/*
 * Adapts the gameserver hosting API and the local online game index into the table the UI reads.
 * Create and redeem first refuse with UpdateNeeded while that flag is set. Each request then calls
 * the hosting API and, on success, records the result in the index. The games flow is derived from
 * the index, so recorded changes show up there. A coroutine launched in the given scope at
 * construction watches foreground changes for the whole life of that scope.
 */
package com.valrifen.checkers.app.shared

import co.touchlab.kermit.Logger
import com.valrifen.checkers.gameserver.api.ColourChoice
import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.Invite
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
import com.valrifen.checkers.gameserver.network.OnlineGameStatus
import com.valrifen.checkers.ui.compose.OnlineConnection
import com.valrifen.checkers.ui.compose.OnlineError
import com.valrifen.checkers.ui.compose.OnlineGame
import com.valrifen.checkers.ui.compose.OnlineGameStatus as UiOnlineGameStatus
import com.valrifen.checkers.ui.compose.OnlineTable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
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

    /**
     * The index entries are converted on every read of value, not cached, so each read builds a
     * new list from the index's current list.
     */
    override val games: StateFlow<List<OnlineGame>> =
        index.games.mapState { entries -> entries.map { it.toOnlineGame() } }

    override val connection: StateFlow<OnlineConnection> =
        connection.mapState { it.toOnlineConnection() }

    init {
        // distinctUntilChanged followed by filter means only a change to true triggers work. For
        // example, false, true, true, false, true runs the block twice, and an initial true also
        // counts.
        scope.launch {
            foreground
                .distinctUntilChanged()
                .filter { it }
                .collect {
                    // The connection retry is requested before the index refresh is awaited, so
                    // the refresh does not hold up the reconnect.
                    retryNow()
                    index.refresh()
                }
        }
    }

    override suspend fun create(colour: ColourChoice): Outcome<NewOnlineGame, OnlineError.Create> {
        // Checked before any network call, so no request is sent while an update is required.
        if (updateNeeded.value) return Outcome.Failed(OnlineError.UpdateNeeded)
        // A failure is swapped for a UI error while an Ok passes through unchanged after the index
        // records it.
        return when (val result = hosting.createOnlineGame(colour)) {
            is Outcome.Ok -> result.also { index.created(it.value) }
            is Outcome.Failed -> {
                // updateNeeded is read again after the request, so a flag that became true while
                // the request was in flight yields UpdateNeeded instead of Unreachable.
                logUnexpected(result.error, "create")
                Outcome.Failed(
                    if (updateNeeded.value) OnlineError.UpdateNeeded else OnlineError.Unreachable,
                )
            }
        }
    }

    override suspend fun redeem(invite: Invite): Outcome<OnlineSeat, OnlineError.Redeem> {
        if (updateNeeded.value) return Outcome.Failed(OnlineError.UpdateNeeded)
        return when (val result = hosting.redeemInvite(invite)) {
            is Outcome.Ok -> result.also { index.joined(it.value) }
            is Outcome.Failed -> {
                // Only the two invite refusals reach the UI as distinct errors. Every other
                // hosting error collapses to UpdateNeeded or Unreachable.
                val error = when (result.error) {
                    OnlineHostingError.InviteUnknown -> OnlineError.InviteUnknown
                    OnlineHostingError.InviteUsed -> OnlineError.InviteUsed
                    else -> {
                        logUnexpected(result.error, "redeem")
                        if (updateNeeded.value) OnlineError.UpdateNeeded else OnlineError.Unreachable
                    }
                }
                Outcome.Failed(error)
            }
        }
    }

    override suspend fun cancel(gameId: GameId): Outcome<Unit, OnlineError.Cancel> {
        // A game with no seat in the index is treated as already cancelled and succeeds without
        // contacting the server.
        val seat = seat(gameId) ?: return Outcome.Ok(Unit)
        return when (val result = hosting.cancelWaitingGame(gameId, seat.seat)) {
            is Outcome.Ok -> result.also { index.cancelled(gameId) }
            is Outcome.Failed -> when (result.error) {
                // The game is already gone on the server, so forget it here.
                UnknownGame -> {
                    index.cancelled(gameId)
                    Outcome.Ok(Unit)
                }
                // The cancel is refused and the index entry stays, since the game is now in
                // progress.
                OnlineHostingError.OpponentAlreadyJoined ->
                    Outcome.Failed(OnlineError.OpponentAlreadyJoined)
                else -> {
                    logUnexpected(result.error, "cancel")
                    Outcome.Failed(
                        if (updateNeeded.value) OnlineError.UpdateNeeded else OnlineError.Unreachable,
                    )
                }
            }
        }
    }

    override suspend fun refresh() {
        index.refresh()
    }

    /**
     * This is a linear scan of the index snapshot, and the first entry with a matching game id
     * wins, so it returns null until created or joined has recorded the game.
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
        // Unreachable is the expected connectivity failure and is not logged. Any other refusal is
        // logged at Error with the request name.
        if (error != Unreachable) log.e { "The server refused to $request with $error" }
    }
}

/** Derives a read-only StateFlow by applying [transform] to this flow's current and future values. */
internal fun <T, R> StateFlow<T>.mapState(transform: (T) -> R): StateFlow<R> {
    val source = this
    return object : StateFlow<R> {
        /**
         * value calls transform on every read, so transform should be cheap and free of side
         * effects.
         */
        override val value: R get() = transform(source.value)
        override val replayCache: List<R> get() = listOf(value)
        override suspend fun collect(collector: FlowCollector<R>): Nothing {
            // Collection maps the source and drops consecutive equal results. This keeps the
            // StateFlow rule that collectors never see the same value twice in a row.
            source.map(transform).distinctUntilChanged().collect(collector)
            // Reached only if the source flow completes, which a StateFlow does not do, and this
            // line satisfies the Nothing return type.
            error("A StateFlow never completes")
        }
    }
}

/**
 * Adapts a persisted [OnlineGameEntry] (game server's domain) to the UI's [OnlineGame] card
 * model: seat and invite are copied, and the cached status / seen state carry over.
 */
internal fun OnlineGameEntry.toOnlineGame(): OnlineGame = OnlineGame(
    seat = seat,
    invite = invite,
    status = when (val s = status) {
        // Each server-side status has exactly one UI counterpart, and Known carries its summary
        // unchanged.
        OnlineGameStatus.NotAsked -> UiOnlineGameStatus.NotAsked
        is OnlineGameStatus.Known -> UiOnlineGameStatus.Known(s.summary)
        OnlineGameStatus.Unreachable -> UiOnlineGameStatus.Unreachable
    },
    resultSeen = resultSeen,
)

/** Maps the network [ConnectionState] to the UI's [OnlineConnection]. */
internal fun ConnectionState.toOnlineConnection(): OnlineConnection = when (this) {
    // The when is exhaustive over both states, so a new ConnectionState value would fail to
    // compile here until it is mapped.
    ConnectionState.Connected -> OnlineConnection.Connected
    ConnectionState.Reconnecting -> OnlineConnection.Reconnecting
}
