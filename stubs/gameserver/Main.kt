/*
 * A STAND-IN game server, for trying online play on one machine and for the network tests; it is
 * not part of the app and not the real game server. It answers the routes of 010's Endpoints with
 * the wire forms of 011's DTOs, plays through the project's own HostedGame and engine, and keeps
 * its games in memory only. It listens on 127.0.0.1 only.
 *
 * Start (port 8787; add "--gone" after the port to answer every request with 410 Gone):
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.gameserver.MainKt -Dexec.args="8787"
 */
package stubs.gameserver

import com.valrifen.checkers.core.domain.PlayerKind
import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.gameserver.api.ColourChoice
import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.GameplayError
import com.valrifen.checkers.gameserver.api.Invite
import com.valrifen.checkers.gameserver.api.NewOnlineGame
import com.valrifen.checkers.gameserver.api.OnlineHostingError
import com.valrifen.checkers.gameserver.api.OnlineSeat
import com.valrifen.checkers.gameserver.api.Outcome
import com.valrifen.checkers.gameserver.api.PlayerInfo
import com.valrifen.checkers.gameserver.api.Seat
import com.valrifen.checkers.gameserver.api.UnknownGame
import com.valrifen.checkers.gameserver.core.HostedGame
import com.valrifen.checkers.gameserver.core.PlayerNames
import com.valrifen.checkers.gameserver.protocol.CreateGameRequest
import com.valrifen.checkers.gameserver.protocol.ErrorDto
import com.valrifen.checkers.gameserver.protocol.GameSummaryDto
import com.valrifen.checkers.gameserver.protocol.MoveHistoryDto
import com.valrifen.checkers.gameserver.protocol.NewOnlineGameDto
import com.valrifen.checkers.gameserver.protocol.OnlineSeatDto
import com.valrifen.checkers.gameserver.protocol.PlayMoveRequest
import com.valrifen.checkers.gameserver.protocol.Protocol
import com.valrifen.checkers.gameserver.protocol.toApi
import com.valrifen.checkers.gameserver.protocol.toDto
import com.valrifen.checkers.gameserver.protocol.toSummaryDto
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.sse.SSE
import io.ktor.server.sse.SSEServerContent
import io.ktor.server.sse.heartbeat
import io.ktor.sse.ServerSentEvent
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8787
    println("Stand-in game server on http://127.0.0.1:$port")
    stubGameServer(port, gone = "--gone" in args).start(wait = true)
}

/** The stand-in on 127.0.0.1:[port] (0 takes a free one); [gone] answers everything with 410 Gone. */
fun stubGameServer(port: Int, gone: Boolean = false) =
    embeddedServer(CIO, port = port, host = "127.0.0.1") { routes(StubGames(), gone) }

/** The games, each with its invite; every call holds [lock], since HostedGame is not thread-safe. */
private class StubGames {
    val lock = Mutex()
    val games = mutableMapOf<GameId, HostedGame>()
    private val invites = mutableMapOf<Invite, GameId>()
    private val names = PlayerNames(kotlin.random.Random.Default)

    suspend fun create(colour: ColourChoice): Outcome<NewOnlineGameDto, Nothing> = lock.withLock {
        val side = when (colour) {
            ColourChoice.Black -> Side.Black
            ColourChoice.White -> Side.White
            ColourChoice.Random -> Side.entries.random()
        }
        val (blackName, whiteName) = names.forSides(PlayerKind.Human, PlayerKind.Human)
        val seat = Seat(Uuid.random().toString())
        val game = HostedGame(
            GameId(Uuid.random().toString()),
            PlayerInfo(blackName, PlayerKind.Human, null), PlayerInfo(whiteName, PlayerKind.Human, null),
            seat.takeIf { side == Side.Black }, seat.takeIf { side == Side.White },
            lastActivity = Clock.System.now(),
        )
        val invite = Invite((1..Invite.LENGTH).map { Invite.ALPHABET.random() }.joinToString(""))
        games[game.id] = game
        invites[invite] = game.id
        Outcome.Ok(NewOnlineGame(OnlineSeat(game.id, seat, side), invite).toDto())
    }

    suspend fun redeem(invite: Invite): Outcome<OnlineSeatDto, OnlineHostingError> = lock.withLock {
        val game = invites[invite]?.let { games[it] } ?: return@withLock Outcome.Failed(OnlineHostingError.InviteUnknown)
        if (!game.waitingForOpponent) return@withLock Outcome.Failed(OnlineHostingError.InviteUsed)
        val seat = Seat(Uuid.random().toString())
        val side = game.opponentJoined(seat, Clock.System.now())
        Outcome.Ok(OnlineSeat(game.id, seat, side).toDto())
    }

    suspend fun cancel(id: GameId, seat: Seat): Outcome<Unit, OnlineHostingError> = lock.withLock {
        val game = games[id] ?: return@withLock Outcome.Failed(UnknownGame)
        when {
            game.sideOf(seat) == null -> Outcome.Failed(GameplayError.InvalidSeat)
            !game.waitingForOpponent -> Outcome.Failed(OnlineHostingError.OpponentAlreadyJoined)
            else -> {
                games.remove(id)
                game.abandon()
                Outcome.Ok(Unit)
            }
        }
    }

    /** Runs [action] on game [id], or refuses with UnknownGame. */
    suspend fun <T> on(id: GameId, action: (HostedGame) -> Outcome<T, Any>): Outcome<T, Any> =
        lock.withLock { games[id]?.let(action) ?: Outcome.Failed(UnknownGame) }
}

private fun Application.routes(stub: StubGames, gone: Boolean) {
    install(SSE)
    if (gone) intercept(ApplicationCallPipeline.Plugins) { call.respond(HttpStatusCode.Gone); finish() }
    routing {
        route("/v0") {
            post("/games") {
                call.reply(stub.create(call.read(CreateGameRequest.serializer()).colour.toApi()), NewOnlineGameDto.serializer())
            }
            get("/games/{id}") {
                call.reply(stub.on(call.gameId) { Outcome.Ok(it.state().toSummaryDto()) }, GameSummaryDto.serializer())
            }
            delete("/games/{id}") { call.reply(stub.cancel(call.gameId, call.seat)) }
            get("/games/{id}/events") {
                val id = call.gameId
                val watcher = stub.lock.withLock { stub.games[id]?.watch() } ?: return@get call.refuse(UnknownGame)
                call.respond(SSEServerContent(call) {
                    heartbeat()
                    try {
                        for (event in watcher) send(ServerSentEvent(Protocol.encodeEvent(event.toDto())))
                    } finally {
                        withContext(NonCancellable) { stub.lock.withLock { stub.games[id]?.unwatch(watcher) } }
                    }
                })
            }
            post("/games/{id}/moves") {
                val request = call.read(PlayMoveRequest.serializer())
                val seat = call.seat
                call.reply(stub.on(call.gameId) { game ->
                    request.squares()?.let { game.playMove(seat, request.ply, it, Clock.System.now()) }
                        ?: Outcome.Failed(GameplayError.IllegalMove)
                })
            }
            get("/games/{id}/moves") {
                call.reply(stub.on(call.gameId) { Outcome.Ok(it.moves.toDto()) }, MoveHistoryDto.serializer())
            }
            post("/games/{id}/resign") {
                val seat = call.seat
                call.reply(stub.on(call.gameId) { it.resign(seat) })
            }
            post("/invites/{code}/redeem") {
                call.reply(stub.redeem(Invite(call.parameters["code"]!!)), OnlineSeatDto.serializer())
            }
        }
    }
}

private val ApplicationCall.gameId get() = GameId(parameters["id"]!!)

/** The seat travels as the bearer token. */
private val ApplicationCall.seat get() = Seat(request.headers[HttpHeaders.Authorization].orEmpty().removePrefix("Bearer "))

private suspend fun <T> ApplicationCall.read(serializer: KSerializer<T>): T =
    Protocol.json.decodeFromString(serializer, receiveText())

/** An Ok as [serializer]'s JSON (or 204 without one); a refusal as an ErrorDto. */
private suspend fun <T> ApplicationCall.reply(outcome: Outcome<T, Any>, serializer: KSerializer<T>? = null) = when (outcome) {
    is Outcome.Ok ->
        if (serializer == null) respond(HttpStatusCode.NoContent)
        else respondText(Protocol.json.encodeToString(serializer, outcome.value), ContentType.Application.Json)
    is Outcome.Failed -> refuse(outcome.error)
}

private suspend fun ApplicationCall.refuse(refusal: Any) {
    val status = when (refusal) {
        UnknownGame, OnlineHostingError.InviteUnknown -> HttpStatusCode.NotFound
        GameplayError.InvalidSeat -> HttpStatusCode.Forbidden
        else -> HttpStatusCode.Conflict
    }
    val error = if (refusal is GameplayError) refusal.toDto() else (refusal as OnlineHostingError).toDto()
    respondText(Protocol.json.encodeToString(ErrorDto.serializer(), error), ContentType.Application.Json, status)
}
