/*
 * Checks the robot players and the pieces they are built from. Random, smart and neural robots
 * must each pick a legal opening move, and the expert smart robot must find a double jump. The
 * test also covers the bundled network's scoring of material, Network.load refusing damaged weight
 * files, SearchWorker answering an encoded SearchRequest, and two RobotRunners playing a whole
 * game on an InMemoryGameHost to a result.
 */
package com.valrifen.checkers.robot

import com.valrifen.checkers.app.shared.modelOf
import com.valrifen.checkers.core.domain.Level
import com.valrifen.checkers.core.domain.PlayerKind
import com.valrifen.checkers.core.domain.Position
import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.core.engine.Board
import com.valrifen.checkers.core.engine.Rules
import com.valrifen.checkers.core.pdn.Fen
import com.valrifen.checkers.gameserver.api.GameEvent
import com.valrifen.checkers.gameserver.api.NewGame
import com.valrifen.checkers.gameserver.api.Outcome
import com.valrifen.checkers.gameserver.api.SideSetup
import com.valrifen.checkers.gameserver.core.InMemoryGameHost
import com.valrifen.checkers.robot.core.Pacing
import com.valrifen.checkers.robot.core.RobotRunner
import com.valrifen.checkers.robot.core.TurnState
import com.valrifen.checkers.robot.neural.Network
import com.valrifen.checkers.robot.neural.NeuralRobot
import com.valrifen.checkers.robot.neural.NeuralWeights
import com.valrifen.checkers.robot.neural.ShippedEvaluator
import com.valrifen.checkers.robot.random.RandomRobot
import com.valrifen.checkers.robot.smart.LevelSettings
import com.valrifen.checkers.robot.smart.SearchReply
import com.valrifen.checkers.robot.smart.SearchRequest
import com.valrifen.checkers.robot.smart.SearchWorker
import com.valrifen.checkers.robot.smart.SmartRobot
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.random.Random
import kotlin.test.*
import kotlin.time.Duration.Companion.minutes

class RobotsTest {

    /**
     * The opening position at ply 0 with its legal moves, shared by the tests that need a first
     * turn.
     */
    private val opening = TurnState(Position.Opening, 0, Rules.legalMoves(Position.Opening))

    @Test
    fun robotsChooseLegalMovesAndSmartTakesTheDoubleJump() = runBlocking {
        val legal = opening.legalMoves.map { it.path }
        // A seeded Random keeps the random robot's pick the same on every run.
        assertContains(legal, RandomRobot(Random(1)).chooseMove(opening, emptyList()).path)
        assertContains(legal, SmartRobot(Level.Easy).chooseMove(opening, emptyList()).path)
        assertContains(legal, NeuralRobot().chooseMove(opening, emptyList()).path)
        // 10x17 takes one man, 10x19x28 takes two and leaves White nothing to take back.
        val shot = Fen.read("B:W14,15,24:B10")
        // Expert must choose the longer capture over the single one.
        val move = SmartRobot(Level.Expert).chooseMove(TurnState(shot, 0, Rules.legalMoves(shot)), emptyList())
        assertEquals(listOf(10, 19, 28), move.path.map { it.value })
    }

    @Test
    fun shippedNetworkScoresMaterialForTheMover() {
        assertEquals(modelOf(PlayerKind.NeuralRobot), NeuralRobot().modelId)
        // manUp clears bit 31 of the white mask, so it holds one white piece fewer than even.
        val even = Board(0xFFF, 0xFFF00000.toInt(), 0, true)
        val manUp = even.copy(white = even.white and (1 shl 31).inv())
        // The score is taken for the side to move, so with Black to move the extra material raises
        // it, and with White to move it lowers it.
        assertTrue(ShippedEvaluator.evaluate(manUp) > ShippedEvaluator.evaluate(even))
        assertTrue(ShippedEvaluator.evaluate(manUp.copy(blackToMove = false)) < ShippedEvaluator.evaluate(even))
    }

    @Test
    fun networkLoadRefusesDamagedFiles() {
        // The weights resource sits beside NeuralWeights; the non-null assertion fails the test if
        // it is missing.
        val bytes = NeuralWeights::class.java.getResourceAsStream("first-128-32-32-l025.weights")!!.readBytes()
        // One changed byte must be caught by the checksum.
        val flipped = bytes.copyOf().also { it[200] = (it[200] + 1).toByte() }
        // Bytes 10-11 hold the flags; only bit 0 (passed) is known.
        val unknownFlag = bytes.copyOf().also { it[10] = 3 }
        for ((damaged, why) in listOf(
            flipped to "checksum",
            bytes.copyOf(bytes.size - 9) to "truncated",
            unknownFlag to "flags",
            bytes + 0 to "after the weights file's checksum",
        )) {
            // Each damaged file must make Network.load throw, with a message naming the reason for
            // the refusal.
            assertContains(assertFailsWith<IllegalArgumentException> { Network.load(damaged) }.message!!, why)
        }
    }

    @Test
    fun searchWorkerAnswersAnEncodedRequest() {
        val after = Rules.play(Position.Opening, opening.legalMoves.first())
        val request = SearchRequest(LevelSettings.of(Level.Medium), null, 7, after, listOf(Position.Opening), "neural")
        // A request must decode back equal to itself.
        assertEquals(request, SearchRequest.decode(request.encode()))
        val worker = SearchWorker(listOf(ShippedEvaluator))
        // The worker takes and returns encoded text, so the reply is decoded before it is checked.
        val reply = assertIs<SearchReply.Chosen>(SearchReply.decode(worker.answer(request.encode())))
        // Reply paths count squares from 0, so each legal path is shifted down by one before the
        // comparison.
        assertContains(Rules.legalMoves(after).map { move -> move.path.map { it.value - 1 } }, reply.path)
        // An evaluator name the worker does not have yields a Failed reply rather than an
        // exception.
        assertIs<SearchReply.Failed>(SearchReply.decode(worker.answer(request.copy(evaluator = "none").encode())))
    }

    @Test
    fun robotRunnersPlayNeuralAgainstRandomToAResult(): Unit = runBlocking {
        val host = InMemoryGameHost()
        val game = assertIs<Outcome.Ok<NewGame>>(
            host.createGame(SideSetup(PlayerKind.NeuralRobot), SideSetup(PlayerKind.RandomRobot)),
        ).value
        // withTimeout returns once both launched runners have finished, so the game must end
        // within five minutes.
        withTimeout(5.minutes) {
            launch { RobotRunner(host, game.gameId, game.seats.black, Side.Black, NeuralRobot(), Pacing.None).run() }
            launch { RobotRunner(host, game.gameId, game.seats.white, Side.White, RandomRobot(), Pacing.None).run() }
        }
        // The first observed event is the full state; a non-null result shows the game ended.
        val state = (host.observe(game.gameId) as Outcome.Ok).value.first() as GameEvent.GameState
        assertNotNull(state.result)
    }
}
