/*
 * Checks that LocalServer keeps its single unfinished game in a PDN file across server instances
 * and removes it when the game ends or is abandoned. Each test builds servers over a JUnit
 * temporary directory. A server created after the file was written can list, resume and observe
 * the game. createGame is refused with UnfinishedGameExists while that file exists, and succeeds
 * again once it is gone.
 */
package com.valrifen.checkers.gameserver.local

import com.valrifen.checkers.core.domain.PlayerKind
import com.valrifen.checkers.core.engine.Game
import com.valrifen.checkers.core.engine.Rules
import com.valrifen.checkers.gameserver.api.GameEvent
import com.valrifen.checkers.gameserver.api.HostingError
import com.valrifen.checkers.gameserver.api.NewGame
import com.valrifen.checkers.gameserver.api.Outcome
import com.valrifen.checkers.gameserver.api.Seats
import com.valrifen.checkers.gameserver.api.SideSetup
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import kotlinx.io.files.Path
import org.junit.jupiter.api.io.TempDir

class LocalServerTest {
    @TempDir
    lateinit var dir: File

    private val human = SideSetup(PlayerKind.Human)
    private val robot = SideSetup(PlayerKind.RandomRobot)
    /**
     * Each call makes a fresh LocalServer, so a later one sees only what an earlier one wrote to
     * the directory.
     */
    private fun server() = LocalServer(FileUnfinishedGameStore(Path(dir.path)))
    /**
     * The test looks at this file to see whether the store still holds a game.
     */
    private val slot get() = File(dir, "unfinished-game.pdn")

    @Test
    fun keepsResumesAtTheSamePositionAndAbandonsTheUnfinishedGame() = runTest {
        // The first instance plays one move, then is dropped like a closed window.
        val first = server()
        val (id, seats) = assertIs<Outcome.Ok<NewGame>>(first.createGame(human, robot)).value
        val move = Rules.legalMoves(Game().position)[0]
        assertEquals(Outcome.Ok(Unit), first.playMove(id, seats.black, 0, move.path))
        assertTrue(slot.exists())

        val restarted = server()
        // One move was played, so the game is listed at ply 1.
        assertEquals(1, restarted.findUnfinishedGames().single { it.gameId == id }.ply)
        // The refusal holds on a new instance too, since it comes from the file.
        assertEquals(Outcome.Failed(HostingError.UnfinishedGameExists), restarted.createGame(human, human))
        assertIs<Outcome.Ok<Seats>>(restarted.resumeGame(id))
        // The first event from observe is the whole GameState, which must hold the position after
        // the one move.
        val state = assertIs<Outcome.Ok<Flow<GameEvent>>>(restarted.observe(id)).value.first()
        assertEquals(Game().play(move).position, assertIs<GameEvent.GameState>(state).position)

        // A third instance abandons the game, deleting the file that the other two read.
        assertEquals(Outcome.Ok(Unit), server().abandonGame(id))
        assertFalse(slot.exists())
        assertEquals(emptyList(), server().findUnfinishedGames())
    }

    @Test
    fun allowsOneGameAtATimeUntilItEnds() = runTest {
        val server = server()
        val (id, seats) = assertIs<Outcome.Ok<NewGame>>(server.createGame(human, human)).value
        assertEquals(Outcome.Failed(HostingError.UnfinishedGameExists), server.createGame(human, human))
        // Resigning ends the game, which deletes the file and frees the server for a new
        // createGame.
        assertEquals(Outcome.Ok(Unit), server.resign(id, seats.white))
        assertFalse(slot.exists())
        assertIs<Outcome.Ok<NewGame>>(server.createGame(human, human))
    }
}
