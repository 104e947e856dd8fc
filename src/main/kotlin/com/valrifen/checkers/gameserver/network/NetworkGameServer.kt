/*
 * Serves the gameplay, online hosting and game summary calls over HTTP with Ktor, and follows live
 * games through a reconnecting event stream. Each command goes through ask, which builds the
 * request with an optional bearer token and JSON body and hands it to answerTo with a decoder,
 * producing an Answer. A successful Answer wakes the reconnect loop, and a retired one is recorded
 * in the tracker. The orError family then folds the Answer into a domain Outcome. The tracker is
 * shared with the ReconnectLoop, whose count of streams that are down drives connection. close
 * cancels the scope and then the client.
 */
package com.valrifen.checkers.gameserver.network

import com.valrifen.checkers.core.domain.Move
import com.valrifen.checkers.core.domain.Square
import com.valrifen.checkers.gameserver.api.ColourChoice
import com.valrifen.checkers.gameserver.api.GameEvent
import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.GameSummary
import com.valrifen.checkers.gameserver.api.GameSummaryError
import com.valrifen.checkers.gameserver.api.Gameplay
import com.valrifen.checkers.gameserver.api.GameplayError
import com.valrifen.checkers.gameserver.api.Invite
import com.valrifen.checkers.gameserver.api.NewOnlineGame
import com.valrifen.checkers.gameserver.api.OnlineGameSummaries
import com.valrifen.checkers.gameserver.api.OnlineHosting
import com.valrifen.checkers.gameserver.api.OnlineHostingError
import com.valrifen.checkers.gameserver.api.OnlineSeat
import com.valrifen.checkers.gameserver.api.Outcome
import com.valrifen.checkers.gameserver.api.Seat
import com.valrifen.checkers.gameserver.api.UnknownGame
import com.valrifen.checkers.gameserver.api.Unreachable
import com.valrifen.checkers.gameserver.protocol.CreateGameRequest
import com.valrifen.checkers.gameserver.protocol.ErrorDto
import com.valrifen.checkers.gameserver.protocol.GameSummaryDto
import com.valrifen.checkers.gameserver.protocol.MoveHistoryDto
import com.valrifen.checkers.gameserver.protocol.NewOnlineGameDto
import com.valrifen.checkers.gameserver.protocol.OnlineSeatDto
import com.valrifen.checkers.gameserver.protocol.PlayMoveRequest
import com.valrifen.checkers.gameserver.protocol.Protocol
import com.valrifen.checkers.gameserver.protocol.toApi
import com.valrifen.checkers.gameserver.protocol.toGameplayError
import com.valrifen.checkers.gameserver.protocol.toOnlineHostingError

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.sse.SSE
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.Url
import io.ktor.http.content.TextContent

import kotlin.coroutines.CoroutineContext
import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.KSerializer

/**
 * The HTTP-backed implementation of the three server seams ([Gameplay], [OnlineHosting] and
 * [OnlineGameSummaries]). Requests are answered as domain [Outcome]s; live games are followed through an
 * [EventStream] driven by a [ReconnectLoop].
 *
 * [engine] and [stream] are optional; when absent, a default client and the SSE stream are built here.
 */
class NetworkGameServer(
    baseUrl: String,
    engine: HttpClientEngine?,
    stream: EventStream?,
    private val context: CoroutineContext,
    timing: ReconnectTiming,
    random: Random,
) : Gameplay, OnlineHosting, OnlineGameSummaries {

    /**
     * Uses Dispatchers.Default, a fresh ReconnectTiming and Random.Default, and passes no engine
     * or stream, so the default client and SseEventStream are built.
     */
    constructor(baseUrl: String = "https://api.checkers.example") :
        this(baseUrl, null, null, Dispatchers.Default, ReconnectTiming(), Random.Default)

    /**
     * SupervisorJob keeps one failing child, such as the connection collector, from cancelling its
     * siblings; close cancels the whole scope.
     */
    private val scope = CoroutineScope(context + SupervisorJob())
    /**
     * A supplied engine, for example a test engine, backs the client; otherwise Ktor picks its
     * default engine. Both paths apply configure.
     */
    private val http = engine?.let { HttpClient(it) { configure() } }
        ?: HttpClient { configure() }
    private val endpoints = Endpoints(baseUrl)
    private val tracker = ConnectionTracker()

    // Retry signal for the reconnect loop; only the latest pending request is kept.
    private val retries = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * The loop shares tracker and retries with this class, so retryNow and successful calls in ask
     * reach it directly.
     */
    private val loop = ReconnectLoop(stream ?: SseEventStream(http, endpoints), tracker, retries, timing, random)

    /**
     * The stream-coupled surface, collapsed to the one bit the UI draws: [ConnectionState.Reconnecting] while
     * any stream is down, [ConnectionState.Connected] once none are.
     */
    val connection: StateFlow<ConnectionState> = tracker.streamsDown
        .map { down -> if (down == 0) ConnectionState.Connected else ConnectionState.Reconnecting }
        .stateIn(scope, SharingStarted.Eagerly, ConnectionState.Connected)

    /** Whether the server has reported this client version as retired. */
    val updateNeeded: StateFlow<Boolean> get() = tracker.updateNeeded

    /** Wakes the reconnect loop to retry at once. */
    fun retryNow() {
        // tryEmit never suspends here: with one extra slot and DROP_OLDEST it always succeeds, and
        // several calls before the loop collects collapse into one signal. A signal emitted while
        // nothing collects is lost.
        retries.tryEmit(Unit)
    }

    /**
     * After close the client cannot send requests, and connection stops updating.
     */
    fun close() {
        scope.cancel()
        http.close()
    }

    /**
     * Checks that the game exists first. Only a result equal to Failed(UnknownGame) stops it, so
     * an unreachable server still yields a flow that the loop can connect later.
     */
    override suspend fun observe(gameId: GameId): Outcome<Flow<GameEvent>, UnknownGame> {
        if (gameSummary(gameId) == Outcome.Failed(UnknownGame)) return Outcome.Failed(UnknownGame)
        // flowOn moves the upstream loop work onto the injected context.
        return Outcome.Ok(loop.events(gameId).flowOn(context))
    }

    /**
     * Sends ply and path as a PlayMoveRequest JSON body, with the seat's token as the bearer. The
     * empty decoder ignores the response body.
     */
    override suspend fun playMove(
        gameId: GameId,
        seat: Seat,
        ply: Int,
        path: List<Square>,
    ): Outcome<Unit, GameplayError> =
        ask(HttpMethod.Post, endpoints.moves(gameId), seat, json(PlayMoveRequest.serializer(), PlayMoveRequest(ply, path))) {}
            .orGameplayError()

    override suspend fun resign(gameId: GameId, seat: Seat): Outcome<Unit, GameplayError> =
        ask(HttpMethod.Post, endpoints.resign(gameId), seat) {}.orGameplayError()

    /**
     * Sent without a seat, so no Authorization header is attached.
     */
    override suspend fun moveHistory(gameId: GameId): Outcome<List<Move>, GameplayError> =
        ask(HttpMethod.Get, endpoints.moves(gameId)) { MoveHistoryDto.serializer().read(it).toApi() }.orGameplayError()

    /**
     * Refusals are mapped through the gameplay mapping and kept only if the result is also a
     * GameSummaryError. Any other refusal becomes Unreachable, as do retired and unreachable
     * answers.
     */
    override suspend fun gameSummary(gameId: GameId): Outcome<GameSummary, GameSummaryError> =
        ask(HttpMethod.Get, endpoints.game(gameId)) { GameSummaryDto.serializer().read(it).toApi() }
            .orError({ it.toGameplayError() as? GameSummaryError }, Unreachable)

    /**
     * No seat is needed. The chosen colour goes in a CreateGameRequest body.
     */
    override suspend fun createOnlineGame(colour: ColourChoice): Outcome<NewOnlineGame, OnlineHostingError> =
        ask(HttpMethod.Post, endpoints.games, body = json(CreateGameRequest.serializer(), CreateGameRequest(colour))) {
            NewOnlineGameDto.serializer().read(it).toApi()
        }.orOnlineHostingError()

    override suspend fun redeemInvite(invite: Invite): Outcome<OnlineSeat, OnlineHostingError> {
        // An empty or whitespace-only code fails here as InviteUnknown, without any request.
        if (invite.code.isBlank()) return Outcome.Failed(OnlineHostingError.InviteUnknown)
        return ask(HttpMethod.Post, endpoints.redeem(invite)) { OnlineSeatDto.serializer().read(it).toApi() }.orOnlineHostingError()
    }

    /**
     * Uses DELETE on the game URL and authorises with the seat's token.
     */
    override suspend fun cancelWaitingGame(gameId: GameId, seat: Seat): Outcome<Unit, OnlineHostingError> =
        ask(HttpMethod.Delete, endpoints.game(gameId), seat) {}.orOnlineHostingError()

    /** One server call, decoded by [read]; a success wakes the reconnect loop and a retired version is recorded. */
    private suspend fun <T> ask(method: HttpMethod, url: Url, seat: Seat? = null, body: TextContent? = null, read: (String) -> T): Answer<T> =
        answerTo(read) {
            // The request is built inside the block handed to answerTo, which turns the response
            // into an Answer using read.
            http.request {
                this.method = method
                url(url)
                // A null seat sends the request with no Authorization header.
                seat?.let { bearerAuth(it.token) }
                // A null body sends the request with no body.
                body?.let { setBody(it) }
            }
        }.also {
            // Only Ok and Retired have side effects. A Refused or Unreachable answer neither wakes
            // the loop nor marks the version.
            when (it) {
                is Answer.Ok -> retryNow() // proof the server answers
                // This is what flips updateNeeded, since that property reads the tracker.
                Answer.Retired -> tracker.versionRetired()
                is Answer.Refused, Answer.Unreachable -> Unit
            }
        }
}

/** Upper bound on a single command request. */
private val COMMAND_TIMEOUT: Duration = 15.toDuration(DurationUnit.SECONDS)

/** Install the shared client configuration: SSE and a request timeout of [COMMAND_TIMEOUT]. */
internal fun HttpClientConfig<*>.configure() {
    install(SSE)
    // 15 seconds becomes 15000 ms here.
    install(HttpTimeout) { requestTimeoutMillis = COMMAND_TIMEOUT.inWholeMilliseconds }
}

/** Parse a body received from the server, failing loudly. */
internal fun <T> KSerializer<T>.read(text: String): T = Protocol.json.decodeFromString(this, text)

/** A request body, announcing the wire format. */
internal fun <T> json(serializer: KSerializer<T>, body: T): TextContent =
    TextContent(Protocol.json.encodeToString(serializer, body), ContentType.Application.Json)

/**
 * Turns refusals into GameplayError, and everything that is neither Ok nor mapped into
 * Unreachable.
 */
internal fun <T> Answer<T>.orGameplayError(): Outcome<T, GameplayError> = orError(ErrorDto::toGameplayError, Unreachable)

/**
 * The same folding as for gameplay, using the hosting error mapping.
 */
internal fun <T> Answer<T>.orOnlineHostingError(): Outcome<T, OnlineHostingError> =
    orError(ErrorDto::toOnlineHostingError, Unreachable)

/**
 * Ok passes its value through. For Refused, known may return null for an error it does not
 * recognise, and that falls back to unreachable.
 */
internal fun <T, E> Answer<T>.orError(known: (ErrorDto) -> E?, unreachable: E): Outcome<T, E> =
    when (this) {
        is Answer.Ok -> Outcome.Ok(value)
        is Answer.Refused -> Outcome.Failed(known(error) ?: unreachable)
        // Retired and unreachable answers look the same to callers. Retirement is visible only
        // through updateNeeded.
        Answer.Retired, Answer.Unreachable -> Outcome.Failed(unreachable)
    }
