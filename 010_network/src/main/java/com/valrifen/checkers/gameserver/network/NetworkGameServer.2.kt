package com.valrifen.checkers.gameserver.network

import com.valrifen.checkers.gameserver.api.GameplayError
import com.valrifen.checkers.gameserver.api.OnlineHostingError
import com.valrifen.checkers.gameserver.api.Outcome
import com.valrifen.checkers.gameserver.api.Unreachable
import com.valrifen.checkers.gameserver.protocol.ErrorDto
import com.valrifen.checkers.gameserver.protocol.Protocol
import com.valrifen.checkers.gameserver.protocol.toGameplayError
import com.valrifen.checkers.gameserver.protocol.toOnlineHostingError
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.sse.SSE
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.serialization.KSerializer

/** Upper bound on a single command request. */
private val COMMAND_TIMEOUT: Duration = 15.toDuration(DurationUnit.SECONDS)

/** Install the shared client configuration: SSE and a request timeout of [COMMAND_TIMEOUT]. */
internal fun HttpClientConfig<*>.configure() {
    install(SSE)
    // The 15-second bound becomes 15000 ms and applies to each request this client makes.
    install(HttpTimeout) { requestTimeoutMillis = COMMAND_TIMEOUT.inWholeMilliseconds }
}

/** Parse a body received from the server, failing loudly. */
internal fun <T> KSerializer<T>.read(text: String): T = Protocol.json.decodeFromString(this, text)

/** A request body, announcing the wire format. */
internal fun <T> json(serializer: KSerializer<T>, body: T): TextContent =
    TextContent(Protocol.json.encodeToString(serializer, body), ContentType.Application.Json)

/**
 * Unlike a refusal that maps to a gameplay error, a dropped or retired answer becomes Unreachable.
 */
internal fun <T> Answer<T>.orGameplayError(): Outcome<T, GameplayError> = orError(::toGameplayError, Unreachable)

internal fun <T> Answer<T>.orOnlineHostingError(): Outcome<T, OnlineHostingError> =
    orError(::toOnlineHostingError, Unreachable)

/**
 * A refusal whose error is not recognised by known, which returns null, also becomes unreachable.
 */
internal fun <T, E> Answer<T>.orError(known: (ErrorDto) -> E?, unreachable: E): Outcome<T, E> =
    when (this) {
        is Answer.Ok -> Outcome.Ok(value)
        is Answer.Refused -> Outcome.Failed(known(error) ?: unreachable)
        // Retired and Unreachable carry no error body, so both fall back to the caller's
        // unreachable value.
        Answer.Retired, Answer.Unreachable -> Outcome.Failed(unreachable)
    }
