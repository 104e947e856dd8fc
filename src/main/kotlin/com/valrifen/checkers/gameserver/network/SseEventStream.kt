/*
 * Streams one game's server-sent events as signals: each event that decodes to an API event
 * becomes an Event, and anything else becomes an Alive keep-alive. A refused connection is
 * classified from its response, and a refusal of any other kind ends the flow quietly.
 */
package com.valrifen.checkers.gameserver.network

import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.UnknownGame
import com.valrifen.checkers.gameserver.protocol.Protocol
import com.valrifen.checkers.gameserver.protocol.toApi
import com.valrifen.checkers.gameserver.protocol.toGameplayError
import io.ktor.client.HttpClient
import io.ktor.client.plugins.sse.SSEClientException
import io.ktor.client.plugins.sse.sse
import io.ktor.client.plugins.timeout
import io.ktor.client.request.url
import io.ktor.sse.ServerSentEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * An [EventStream] over server-sent events. A refused connection is turned into
 * [StreamSignal.Retired] or [StreamSignal.UnknownGame] where the refusal says so.
 */
class SseEventStream(
    private val http: HttpClient,
    private val endpoints: Endpoints,
) : EventStream {
    override fun open(gameId: GameId): Flow<StreamSignal> = flow {
        try {
            // Lifting the socket timeout keeps a quiet stream open between events, and passing
            // comment events through lets them arrive, with no data, as Alive signals.
            http.sse(
                request = {
                    url(endpoints.events(gameId))
                    timeout { socketTimeoutMillis = Long.MAX_VALUE }
                },
                showCommentEvents = true,
            ) {
                // Collection lasts as long as the server keeps the connection open.
                incoming.collect { event -> emit(event.toSignal()) }
            }
        } catch (refused: SSEClientException) {
            // A missing response leaves answer null, so nothing is emitted.
            val answer = refused.response?.let { refusalOf(it.status, it.textOrNull()) }
            if (answer is Answer.Retired) emit(StreamSignal.Retired)
            // Any other refused error is swallowed, and the flow simply completes.
            if (answer is Answer.Refused && answer.error.toGameplayError() == UnknownGame) {
                emit(StreamSignal.UnknownGame)
            }
        }
    }
}

// Events without data, or whose payload maps to no API event, only keep the stream alive.
private fun ServerSentEvent.toSignal(): StreamSignal = data?.let { raw ->
    Protocol.decodeEvent(raw).toApi()?.let { event -> StreamSignal.Event(event) }
} ?: StreamSignal.Alive
