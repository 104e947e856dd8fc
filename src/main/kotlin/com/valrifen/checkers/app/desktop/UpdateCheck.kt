package com.valrifen.checkers.app.desktop

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Feed read to decide whether the update prompt should show.
internal const val LATEST_URL = "https://downloads.updates.example/desktop/latest.json"
internal const val DOWNLOAD_URL = "https://updates.example/#download"

private const val HTTP_OK = 200
private val TIMEOUT = Duration.ofSeconds(10)

/**
 * True when the feed reports a build newer than this running [buildNumber]. Only cancellation
 * propagates: a null [buildNumber] (an unstamped local run), an unreadable feed, or a malformed
 * payload all read as "no update available". [fetchLatest] supplies the feed's text.
 */
internal suspend fun newVersionAvailable(buildNumber: Int?, fetchLatest: suspend () -> String): Boolean {
    if (buildNumber == null) return false
    return try {
        // Strictly greater: a feed at 42 prompts a build 41 but not 42. A missing or non-integer
        // "buildNumber" throws and reads as false.
        Json.parseToJsonElement(fetchLatest()).jsonObject.getValue("buildNumber").jsonPrimitive.int > buildNumber
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }
}

/** One-shot GET of a small text resource. Any non-200 answer (or transport failure) throws. */
internal suspend fun fetchText(url: String): String = withContext(Dispatchers.IO) {
    // A fresh client per call, closed once the single request completes.
    HttpClient.newBuilder().connectTimeout(TIMEOUT).build().use { client ->
        val request = HttpRequest.newBuilder(URI(url)).timeout(TIMEOUT).build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        // The default client does not follow redirects, so a 3xx also fails here.
        check(response.statusCode() == HTTP_OK) { "$url answered ${response.statusCode()}" }
        response.body()
    }
}
