/*
 * Runs NetworkGameServer over HTTP against a server started by stubGameServer on a loopback port,
 * and checks the online path from creating a game to its end. Each test gets a fresh server
 * through withServer, which closes both sides afterwards. Events are collected into an unbounded
 * channel by a launched coroutine, and the test reads them in order as it acts. OnlineGameIndex
 * and OnlineTableImpl are run over the same client to check that they keep games across refreshes
 * and turn server refusals into OnlineError.
 */
package com.valrifen.checkers.gameserver.network

import com.valrifen.checkers.app.shared.OnlineTableImpl
import com.valrifen.checkers.core.domain.GameResult
import com.valrifen.checkers.core.domain.Move
import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.core.domain.Square
import com.valrifen.checkers.core.domain.WinReason
import com.valrifen.checkers.gameserver.api.ColourChoice
import com.valrifen.checkers.gameserver.api.GameEvent
import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.GameplayError
import com.valrifen.checkers.gameserver.api.Invite
import com.valrifen.checkers.gameserver.api.OnlineHostingError
import com.valrifen.checkers.gameserver.api.Outcome
import com.valrifen.checkers.gameserver.api.UnknownGame
import com.valrifen.checkers.gameserver.api.Unreachable
import com.valrifen.checkers.robot.core.Pacing
import com.valrifen.checkers.robot.core.RobotRunner
import com.valrifen.checkers.robot.core.RunnerLog
import com.valrifen.checkers.robot.random.RandomRobot
import com.valrifen.checkers.ui.compose.OnlineError
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.io.files.Path
import org.junit.jupiter.api.io.TempDir
import stubs.gameserver.stubGameServer

class NetworkGameServerTest {
    @TempDir
    lateinit var dir: File

    /** Runs [block] against a [NetworkGameServer] pointed at the stand-in server on a free loopback port. */
    private fun withServer(gone: Boolean = false, block: suspend CoroutineScope.(NetworkGameServer) -> Unit) = runBlocking {
        // Port 0 lets the system pick a free port, which the next line reads back from the
        // engine's connectors.
        val stub = stubGameServer(0, gone).start()
        val server = NetworkGameServer("http://127.0.0.1:${stub.engine.resolvedConnectors().first().port}")
        try {
            // The timeout makes a hung await or receive fail the test instead of blocking it.
            withTimeout(30.seconds) { block(server) }
        } finally {
            // The client is closed before the server stops; stop is given no grace period and a
            // one-second timeout.
            server.close()
            stub.stop(0, 1000)
        }
    }

    /**
     * Asserts that the outcome succeeded and unwraps its value, so a failure stops the test at
     * that call.
     */
    private fun <T> Outcome<T, *>.ok(): T = assertIs<Outcome.Ok<T>>(this).value

    @Test
    fun `two players create, join, play and resign while the index keeps the game`() = withServer { server ->
        val store = FileOnlineGameIndexStore(Path(dir.path))
        // The index records games in a file store under the temporary directory, so a second index
        // over the same store can read them back.
        val index = OnlineGameIndex(store, server)
        val created = server.createOnlineGame(ColourChoice.Black).ok()
        val id = created.seat.gameId
        index.created(created)

        // An unlimited channel means the collector never suspends on send while the test is busy
        // with calls.
        val events = Channel<GameEvent>(Channel.UNLIMITED)
        val following = launch { server.observe(id).ok().collect { events.send(it) } }
        // Before anyone joins, the first event is the full state, flagged as waiting for an
        // opponent.
        assertTrue(assertIs<GameEvent.GameState>(events.receive()).waitingForOpponent)

        val joined = server.redeemInvite(created.invite).ok()
        // The creator chose Black, so the invite seats the joiner as White in the same game.
        assertEquals(id to Side.White, joined.gameId to joined.side)
        // An invite works once; a second use is InviteUsed, and a code that was never issued is
        // InviteUnknown.
        assertEquals(Outcome.Failed(OnlineHostingError.InviteUsed), server.redeemInvite(created.invite))
        assertEquals(Outcome.Failed(OnlineHostingError.InviteUnknown), server.redeemInvite(Invite("ZZZZZZZZ")))
        assertEquals(GameEvent.OpponentJoined, events.receive())

        val move = Move(listOf(Square(9), Square(13)))
        server.playMove(id, created.seat.seat, 0, move.path).ok()
        // After Black's first move it is White's turn at ply 1, so Black's second move is refused.
        assertEquals(Outcome.Failed(GameplayError.NotYourTurn), server.playMove(id, created.seat.seat, 1, listOf(Square(13), Square(17))))
        assertEquals(move, assertIs<GameEvent.MovePlayed>(events.receive()).move)
        assertEquals(listOf(move), server.moveHistory(id).ok())

        index.refresh()
        val entry = index.games.value.single()
        // Once the opponent has joined, the refreshed entry no longer carries the invite.
        assertNull(entry.invite)
        val summary = assertIs<OnlineGameStatus.Known>(entry.status).summary
        // The server's summary agrees with one move played and White to move.
        assertEquals(1 to Side.White, summary.ply to summary.sideToMove)

        server.resign(id, joined.seat).ok()
        val ended = GameResult.Win(Side.Black, WinReason.OpponentResigned)
        assertEquals(GameEvent.GameEnded(ended), events.receive())
        following.join() // the stream ends with the game
        assertEquals(ended, server.gameSummary(id).ok().result)
        // A new index over the same store still lists the finished game's seat.
        assertEquals(created.seat, OnlineGameIndex(store, server).games.value.single().seat)

        // A waiting game is cancelled; the server then no longer knows it and the index drops it.
        val waiting = server.createOnlineGame(ColourChoice.White).ok()
        index.created(waiting)
        server.cancelWaitingGame(waiting.seat.gameId, waiting.seat.seat).ok()
        assertEquals(Outcome.Failed(UnknownGame), server.gameSummary(waiting.seat.gameId))
        assertEquals(Outcome.Failed(UnknownGame), server.observe(GameId("no-such-game")))
        index.refresh()
        // Only the finished game remains; the cancelled one was dropped because the server no
        // longer knows it.
        assertEquals(listOf(id), index.games.value.map { it.seat.gameId })
    }

    @Test
    fun `a robot seated in a waiting game plays once the opponent joins`() = withServer { server ->
        val created = server.createOnlineGame(ColourChoice.Black).ok()
        val id = created.seat.gameId
        // Completed by the first message the runner logs, whatever its level.
        val refused = CompletableDeferred<String>()
        val log = object : RunnerLog {
            override fun log(level: RunnerLog.Level, message: String) { refused.complete(message) }
        }
        launch { RobotRunner(server, id, created.seat.seat, Side.Black, RandomRobot(), Pacing.None, log = log).run() }
        // Before an opponent joins, the robot's first try is refused and the log message names
        // WaitingForOpponent.
        assertContains(refused.await(), "WaitingForOpponent")
        val events = Channel<GameEvent>(Channel.UNLIMITED)
        launch { server.observe(id).ok().collect { events.send(it) } }
        assertIs<GameEvent.GameState>(events.receive())
        server.redeemInvite(created.invite).ok()
        assertEquals(GameEvent.OpponentJoined, events.receive())
        // Once White joins, the robot runner plays Black's move without further prompting, and the
        // event carries ply 1.
        assertEquals(1, assertIs<GameEvent.MovePlayed>(events.receive()).ply)
        // The runner and collector never end on their own, so they are cancelled to let
        // runBlocking return.
        coroutineContext.cancelChildren()
    }

    @Test
    fun `a server answering 410 Gone marks the client as needing an update`() = withServer(gone = true) { server ->
        assertEquals(Outcome.Failed(Unreachable), server.createOnlineGame(ColourChoice.Random))
        assertTrue(server.updateNeeded.value)
        val table = tableOver(server)
        // The table reports UpdateNeeded for both create and redeem once the client has seen the
        // 410.
        assertEquals(Outcome.Failed(OnlineError.UpdateNeeded), table.create(ColourChoice.Black))
        assertEquals(Outcome.Failed(OnlineError.UpdateNeeded), table.redeem(Invite("ZZZZZZZZ")))
        // Cancels coroutines started through the table's scope so withServer can finish.
        coroutineContext.cancelChildren()
    }

    /** The online table as appModule joins it over [server]. */
    private fun CoroutineScope.tableOver(server: NetworkGameServer) = OnlineTableImpl(
        hosting = server,
        index = OnlineGameIndex(FileOnlineGameIndexStore(Path(dir.path)), server),
        connection = server.connection,
        updateNeeded = server.updateNeeded,
        retryNow = server::retryNow,
        foreground = flowOf(false),
        scope = CoroutineScope(coroutineContext),
    )

    @Test
    fun `the online table folds the server's refusals into OnlineError`() = withServer { server ->
        val table = tableOver(server)
        // The table creates the game, and then the client redeems its invite directly, as a second
        // player would.
        val created = table.create(ColourChoice.White).ok()
        assertEquals(Outcome.Failed(OnlineError.InviteUnknown), table.redeem(Invite("ZZZZZZZZ")))
        server.redeemInvite(created.invite).ok()
        assertEquals(Outcome.Failed(OnlineError.InviteUsed), table.redeem(created.invite))
        // Cancelling after the opponent has joined is refused as OpponentAlreadyJoined.
        assertEquals(Outcome.Failed(OnlineError.OpponentAlreadyJoined), table.cancel(created.seat.gameId))
        // Stops coroutines the table launched in this scope so the test can return.
        coroutineContext.cancelChildren()
    }
}
