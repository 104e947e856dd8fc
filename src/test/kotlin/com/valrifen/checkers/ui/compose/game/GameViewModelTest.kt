/*
 * Runs the Game screen's view model as the app's Koin modules build it, over in-memory stores,
 * empty properties settings and a sharer that does nothing. Each test starts a human-versus-human
 * game through GameTable, plays any setup moves on the LocalServer, and then opens a GameViewModel
 * on that game. Actions are sent one at a time, and the test dispatcher is advanced until idle
 * after each, so the state read afterwards has settled.
 */
package com.valrifen.checkers.ui.compose.game

import com.russhwolf.settings.PropertiesSettings
import com.valrifen.checkers.app.shared.appModule
import com.valrifen.checkers.core.domain.GameResult
import com.valrifen.checkers.core.domain.Move
import com.valrifen.checkers.core.domain.PlayerKind
import com.valrifen.checkers.core.domain.Position
import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.core.domain.Square
import com.valrifen.checkers.core.domain.WinReason
import com.valrifen.checkers.core.engine.Rules
import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.Invite
import com.valrifen.checkers.gameserver.api.Outcome
import com.valrifen.checkers.gameserver.api.SideSetup
import com.valrifen.checkers.gameserver.local.InMemoryUnfinishedGameStore
import com.valrifen.checkers.gameserver.local.LocalServer
import com.valrifen.checkers.gameserver.network.InMemoryOnlineGameIndexStore
import com.valrifen.checkers.ui.compose.GameTable
import com.valrifen.checkers.ui.compose.movelist.MoveListViewModel
import com.valrifen.checkers.ui.compose.movelist.moveListRows
import com.valrifen.checkers.ui.compose.online.InviteSharer
import com.valrifen.checkers.ui.compose.uiModule
import java.util.Properties
import kotlin.test.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import org.koin.core.parameter.parametersOf
import org.koin.dsl.koinApplication

/** The Game screen's view model as the app's Koin modules join it, over in-memory stores. */
class GameViewModelTest {
    /**
     * appModule and uiModule are loaded together, so the view model and the server here are the
     * ones the app would get from Koin.
     */
    private val koin = koinApplication {
        modules(appModule(InMemoryUnfinishedGameStore(), InMemoryOnlineGameIndexStore(), PropertiesSettings(Properties()), NoSharer), uiModule)
    }.koin
    private val table = koin.get<GameTable>()

    // Black: 6x15 or 7x14x23, captures forced; 9 could otherwise step to 14.
    private val opening = listOf("9-13", "21-17", "5-9", "23-18", "10-14", "17x10")

    /**
     * Main is replaced with a StandardTestDispatcher, so work on Main runs only when a test
     * advances it; tearDown restores Main.
     */
    @BeforeTest fun setUp() = Dispatchers.setMain(StandardTestDispatcher())
    @AfterTest fun tearDown() = Dispatchers.resetMain()

    /** Starts Human v Human, plays [moves] through the server, and opens the Game screen on it. */
    private suspend fun TestScope.open(moves: List<String> = opening): Pair<GameId, GameViewModel> {
        val human = SideSetup(PlayerKind.Human, null)
        val id = assertIs<Outcome.Ok<GameId>>(table.start(human, human)).value
        val seats = table.humanSeats(id)
        // Each move text must match exactly one legal move, and it is played by the seat of the
        // side to move at a ply equal to its index in the list.
        moves.foldIndexed(Position.Opening) { ply, position, text ->
            val move = Rules.legalMoves(position).single { it.toString() == text }
            assertEquals(Outcome.Ok(Unit), koin.get<LocalServer>().playMove(id, seats.getValue(position.sideToMove), ply, move.path))
            Rules.play(position, move)
        }
        val viewModel = koin.get<GameViewModel> { parametersOf(id) }
        // Lets the view model load the game before the test reads its state.
        advanceUntilIdle()
        return id to viewModel
    }

    private fun TestScope.act(viewModel: GameViewModel, vararg actions: GameAction) = actions.forEach {
        viewModel.onAction(it)
        advanceUntilIdle()
    }

    private fun tap(square: Int) = GameAction.TapSquare(Square(square))

    @Test
    fun humanPlaysAMultiJumpByTapsAndAnImmovablePieceNudgesTheCapturers() = runTest {
        val (_, viewModel) = open()
        val state = viewModel.state
        // Captures are forced after the opening, so only the two capturing men can be picked.
        assertEquals(setOf(Square(6), Square(7)), state.value.hints.movable)

        act(viewModel, tap(9))
        // Tapping the man on 9, which cannot move, makes the view model nudge the two men that
        // must capture.
        assertEquals(BoardNudge(setOf(Square(6), Square(7)), 1), state.value.nudge)

        act(viewModel, tap(7))
        assertEquals(listOf(Square(7)), state.value.selection)
        // Only the final square 23 is offered as an end, since the capture from 7 has to go on
        // past 14.
        assertEquals(setOf(Square(23)), state.value.hints.ends)

        act(viewModel, tap(23))
        assertEquals("7x14x23", state.value.animating?.move.toString())
        // Input is blocked while the move animates, until MoveAnimated arrives.
        assertFalse(state.value.acceptsInput)

        act(viewModel, GameAction.MoveAnimated)
        val position = assertNotNull(state.value.position)
        assertEquals(Side.White, position.sideToMove)
        assertEquals(Side.Black, position.pieces[Square(23)]?.side)
        // After the double jump nothing is left on 14 or 18.
        assertNull(position.pieces[Square(14)])
        assertNull(position.pieces[Square(18)])
        assertTrue(state.value.acceptsInput)
    }

    @Test
    fun resignsAfterConfirmShowsTheResultAndPlaysAgain() = runTest {
        val (id, viewModel) = open(emptyList())
        // Cancelling clears the pending confirmation, so the first Resign has no effect.
        act(viewModel, GameAction.Resign(Side.Black), GameAction.CancelResign)
        assertNull(viewModel.state.value.confirmingResign)

        act(viewModel, GameAction.Resign(Side.Black))
        assertEquals(Side.Black, viewModel.state.value.confirmingResign)
        // Asking to resign only opens the confirmation; no result exists yet.
        assertNull(viewModel.state.value.result)

        act(viewModel, GameAction.ConfirmResign)
        // Black resigned, so White wins.
        assertEquals(GameResult.Win(Side.White, WinReason.OpponentResigned), viewModel.state.value.result)

        act(viewModel, GameAction.PlayAgain)
        // Playing again opens a new game with a new id and both seats still human.
        val again = assertNotNull(viewModel.state.value.openGame)
        assertNotEquals(id, again)
        assertEquals(setOf(Side.Black, Side.White), table.humanSeats(again).keys)
    }

    @Test
    fun moveListShowsTheWholeGameInNumberedRowsBesideTheBoardAndOnItsScreen() = runTest {
        val (id, viewModel) = open()
        act(viewModel, GameAction.MoveListShown)
        act(viewModel, tap(7), tap(23), GameAction.MoveAnimated)
        // Rows pair Black's and White's moves under a number; White has not answered 7x23 yet, so
        // its cell is null.
        val rows = listOf("1 9-13 21-17", "2 5-9 23-18", "3 10-14 17x10", "4 7x23 null")
        assertEquals(rows, moveListRows(viewModel.state.value.moves).map { "${it.number} ${it.black} ${it.white}" })

        // A separate MoveListViewModel for the same game must show the same moves as the Game
        // screen.
        val screen = koin.get<MoveListViewModel> { parametersOf(id) }
        advanceUntilIdle()
        assertEquals(viewModel.state.value.moves, screen.state.value.moves)
    }

    /**
     * Shares and copies nothing, and reports that it does not copy links.
     */
    private object NoSharer : InviteSharer {
        override val copiesLink = false
        override fun share(invite: Invite) = Unit
        override fun copyCode(invite: Invite) = Unit
    }
}
