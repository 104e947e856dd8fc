/*
 * Turns one game's event stream into a single flow that survives dropped connections. events opens
 * each attempt through follow, and relay passes the signals on until one of four endings is
 * reached. After a drop, the stream is reopened after a jittered, doubling wait, which an emission
 * from retryNow can cut short. The shared connection status is marked up on the first event of an
 * attempt and down on each loss. The flow ends on game over or an unknown game; after a retired
 * signal it stays suspended until the collector cancels it.
 */
package com.valrifen.checkers.gameserver.network

import com.valrifen.checkers.gameserver.api.GameEvent
import com.valrifen.checkers.gameserver.api.GameId
import kotlin.random.Random
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeoutOrNull

class ReconnectLoop(
    private val stream: EventStream,
    private val connection: ConnectionTracker,
    private val retryNow: Flow<Unit>,
    private val timing: ReconnectTiming = ReconnectTiming(),
    private val random: Random = Random.Default,
) {
    fun events(gameId: GameId): Flow<GameEvent> = flow {
        val status = connection.newStream()
        try {
            var backoff = timing.firstBackoff
            while (true) {
                // The callback runs on the first event of each attempt, so a connection that
                // delivers events resets the backoff to its first value.
                when (follow(gameId) { status.up(); backoff = timing.firstBackoff }) {
                    Ending.GameOver -> return@flow
                    Ending.GameGone -> {
                        emit(GameEvent.GameAbandoned)
                        return@flow
                    }
                    Ending.Retired -> {
                        status.down()
                        connection.versionRetired()
                        // Suspends until the collector cancels; the finally block then closes the
                        // status.
                        awaitCancellation()
                    }
                    Ending.Dropped -> {
                        status.down()
                        // With the default timing, successive drops give ceilings of 2, 4, 8, 16
                        // and then 30 seconds, so the first wait falls between 1 and 2 seconds.
                        val ceiling = (backoff * 2).coerceAtMost(timing.maxBackoff)
                        // Wait between half and all of the ceiling, unless a retry is requested earlier.
                        val wait = ceiling / 2 + (ceiling / 2) * random.nextDouble()
                        withTimeoutOrNull(wait) { retryNow.first() }
                        backoff = ceiling
                    }
                }
            }
        } finally {
            status.closed()
        }
    }

    private suspend fun FlowCollector<GameEvent>.follow(
        gameId: GameId,
        onLive: () -> Unit,
    ): Ending = coroutineScope {
        // Stream errors are swallowed, so they close the channel and count as a dropped
        // connection. The producer is cancelled in finally so that coroutineScope can return.
        val signals = stream.open(gameId).catch { }.produceIn(this)
        try {
            this@follow.relay(signals, onLive)
        } finally {
            signals.cancel()
        }
    }

    private suspend fun FlowCollector<GameEvent>.relay(
        signals: ReceiveChannel<StreamSignal>,
        onLive: () -> Unit,
    ): Ending {
        // Only an event, not an Alive signal, marks the attempt as live.
        var established = false
        while (true) {
            // A closed channel or a silent stream both count as a dropped connection.
            val result = select<ChannelResult<StreamSignal>?> {
                signals.onReceiveCatching { it }
                // The timer restarts on each pass of the loop, so any signal, including Alive,
                // resets the silence window.
                onTimeout(timing.silence) { null }
            }
            when (val signal = result?.getOrNull()) {
                null -> return Ending.Dropped
                StreamSignal.Alive -> Unit
                StreamSignal.UnknownGame -> return Ending.GameGone
                StreamSignal.Retired -> return Ending.Retired
                is StreamSignal.Event -> {
                    val event = signal.event
                    if (!established) {
                        established = true
                        onLive()
                    }
                    emit(event)
                    if (event.isLast()) return Ending.GameOver
                }
            }
        }
    }

    private enum class Ending { Dropped, GameGone, GameOver, Retired }
}

/**
 * Whether this event ends a game's stream: the game ended, was abandoned, or its
 * state already carries a result.
 */
internal fun GameEvent.isLast(): Boolean =
    when (this) {
        is GameEvent.GameState -> result != null
        GameEvent.GameAbandoned, is GameEvent.GameEnded -> true
        is GameEvent.MovePlayed, GameEvent.OpponentJoined -> false
    }
