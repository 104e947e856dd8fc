package com.valrifen.checkers.gameserver.network

import com.valrifen.checkers.gameserver.protocol.ErrorDto
import com.valrifen.checkers.gameserver.protocol.Protocol
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Runs [request] and turns its response into an [Answer]: a 2xx body through [read], any other status
 * through [refusalOf]. Any exception on the way becomes [Answer.Unreachable], unless the caller has
 * been cancelled, in which case the cancellation propagates.
 */
public suspend inline fun <Value> answerTo(
    crossinline read: (body: String) -> Value,
    request: suspend () -> HttpResponse,
): Answer<Value> {
    val response: HttpResponse
    val body: String
    try {
        response = request()
        body = response.bodyAsText()
        // A read that throws on a 2xx body also reaches the catch and becomes Unreachable.
        return if (response.status.isSuccess()) Answer.Ok(read(body)) else refusalOf(response.status, body)
    } catch (e: Exception) {
        // Throws if this coroutine was cancelled, so cancellation is not reported as Unreachable.
        currentCoroutineContext().ensureActive()
        return Answer.Unreachable
    }
}

/**
 * Maps a non-2xx answer to an [Answer]: 410 Gone is [Answer.Retired], a [body] that decodes as a
 * protocol error is [Answer.Refused], and anything else is [Answer.Unreachable].
 */
public fun refusalOf(status: HttpStatusCode, body: String?): Answer<Nothing> {
    // Checked before decoding, so a 410 is Retired whatever its body holds.
    if (status == HttpStatusCode.Gone) return Answer.Retired

    // A body that is not an ErrorDto throws SerializationException, an IllegalArgumentException,
    // and becomes null, as does a null body; both end as Unreachable.
    val error = try {
        body?.let { Protocol.json.decodeFromString(ErrorDto.serializer(), it) }
    } catch (notAnError: IllegalArgumentException) {
        null
    }

    return when {
        error != null -> Answer.Refused(error)
        else -> Answer.Unreachable
    }
}

/** Reads the body as text, or null if it cannot be read; cancellation still propagates. */
public suspend fun HttpResponse.textOrNull(): String? = try {
    bodyAsText()
} catch (e: Exception) {
    // Same rule as answerTo: a cancelled caller gets the cancellation, not null.
    currentCoroutineContext().ensureActive()
    null
}
