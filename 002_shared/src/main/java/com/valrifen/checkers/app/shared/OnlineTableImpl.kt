package com.valrifen.checkers.app.shared

import com.valrifen.checkers.gameserver.api.OnlineSeat
import com.valrifen.checkers.gameserver.network.ConnectionState
import com.valrifen.checkers.gameserver.network.OnlineGameEntry
import com.valrifen.checkers.gameserver.network.OnlineGameStatus
import com.valrifen.checkers.ui.compose.OnlineConnection
import com.valrifen.checkers.ui.compose.OnlineGame
import com.valrifen.checkers.ui.compose.OnlineGameStatus as UiOnlineGameStatus
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** Derives a read-only StateFlow by applying [transform] to this flow's current and future values. */
internal fun <T, R> StateFlow<T>.mapState(transform: (T) -> R): StateFlow<R> {
    val source = this
    return object : StateFlow<R> {
        /**
         * Recomputed on every read and never cached, so transform should be cheap and pure.
         */
        override val value: R get() = transform(source.value)
        override val replayCache: List<R> get() = listOf(value)
        override suspend fun collect(collector: FlowCollector<R>): Nothing {
            // distinctUntilChanged keeps StateFlow's rule that collectors only see a new value
            // when the mapped result differs, even if the source changed.
            source.map(transform).distinctUntilChanged().collect(collector)
            // Collecting a StateFlow never returns, so this only satisfies the Nothing return
            // type.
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
        OnlineGameStatus.NotAsked -> UiOnlineGameStatus.NotAsked
        is OnlineGameStatus.Known -> UiOnlineGameStatus.Known(s.summary)
        OnlineGameStatus.Unreachable -> UiOnlineGameStatus.Unreachable
    },
    resultSeen = resultSeen,
)

/** Maps the network [ConnectionState] to the UI's [OnlineConnection]. */
internal fun ConnectionState.toOnlineConnection(): OnlineConnection = when (this) {
    ConnectionState.Connected -> OnlineConnection.Connected
    ConnectionState.Reconnecting -> OnlineConnection.Reconnecting
}
