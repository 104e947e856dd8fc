/*
 * Drives the Setup screen's view model through the app's real Koin modules, using in-memory stores
 * and settings kept in a Properties object. Each test gets its own Koin, GameTable and Properties
 * through the class's fields. The setup helper fetches a SetupViewModel and feeds it actions,
 * advancing the test scheduler after each one. The tests cover three behaviours: a game with a
 * robot side that moves on its own, the abandon question when Start meets an unfinished game, and
 * the hint question asked once per level and remembered.
 */
package com.valrifen.checkers.ui.compose.setup

import com.russhwolf.settings.PropertiesSettings
import com.valrifen.checkers.app.shared.AppLifecycle
import com.valrifen.checkers.app.shared.StoredUiSettings
import com.valrifen.checkers.app.shared.appModule
import com.valrifen.checkers.core.domain.Level
import com.valrifen.checkers.core.domain.PlayerKind
import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.Invite
import com.valrifen.checkers.gameserver.api.Outcome
import com.valrifen.checkers.gameserver.api.SideSetup
import com.valrifen.checkers.gameserver.local.InMemoryUnfinishedGameStore
import com.valrifen.checkers.gameserver.local.LocalServer
import com.valrifen.checkers.gameserver.network.InMemoryOnlineGameIndexStore
import com.valrifen.checkers.ui.compose.GameTable
import com.valrifen.checkers.ui.compose.online.InviteSharer
import com.valrifen.checkers.ui.compose.uiModule
import java.util.Properties
import kotlin.test.*
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.koin.dsl.koinApplication

/** The Setup screen's view model as the app's Koin modules join it, over in-memory stores. */
class SetupViewModelTest {
    /**
     * Kept as a field so that a second StoredUiSettings can later read what the view model stored.
     */
    private val properties = Properties()
    private val koin = koinApplication {
        modules(appModule(InMemoryUnfinishedGameStore(), InMemoryOnlineGameIndexStore(), PropertiesSettings(properties), NoSharer), uiModule)
    }.koin
    /**
     * Taken from the same Koin as the view model, so it sees the games the view model starts.
     */
    private val table = koin.get<GameTable>()

    @BeforeTest fun setUp() = Dispatchers.setMain(StandardTestDispatcher())
    @AfterTest fun tearDown() = Dispatchers.resetMain()

    /**
     * As a TestScope extension it can call advanceUntilIdle, which lets each action's launched
     * work finish before the next action is sent.
     */
    private fun TestScope.setup(vararg actions: SetupAction) = koin.get<SetupViewModel>().also { viewModel ->
        actions.forEach { viewModel.onAction(it); advanceUntilIdle() }
    }

    @Test
    fun startsALocalGameWhoseRobotSidePlaysByItself() = runTest {
        val viewModel = setup(SetupAction.ChooseKind(Side.Black, PlayerKind.RandomRobot), SetupAction.Start)
        // The offered kinds must be every PlayerKind, in declaration order.
        assertEquals(PlayerKind.entries, viewModel.state.value.kinds)
        val id = assertNotNull(viewModel.state.value.openGame)
        // Black is the RandomRobot, so White is the only side with a human seat.
        assertEquals(setOf(Side.White), table.humanSeats(id).keys)

        // The lifecycle is marked started before the robots are attached.
        koin.get<AppLifecycle>().started.value = true
        table.attachRobots(id)
        // The robot works outside the test scheduler. On Dispatchers.Default, delay and
        // withTimeout use real time instead of virtual time, so polling actually waits for it.
        withContext(Dispatchers.Default) {
            withTimeout(10.seconds) {
                // Polls every 50 ms until at least one move is recorded. If none is recorded
                // within 10 seconds, withTimeout throws and the test fails.
                while (assertIs<Outcome.Ok<List<*>>>(koin.get<LocalServer>().moveHistory(id)).value.isEmpty()) delay(50)
            }
        }
    }

    @Test
    fun startWhileAGameIsUnfinishedAsksToAbandonItFirst() = runTest {
        val human = SideSetup(PlayerKind.Human)
        // An unfinished game exists before the view model is asked to start another.
        val old = assertIs<Outcome.Ok<GameId>>(table.start(human, human)).value
        val viewModel = setup(SetupAction.Start)
        assertTrue(viewModel.state.value.confirmingAbandon)
        // While the question is open, no new game has been started.
        assertNull(viewModel.state.value.openGame)

        viewModel.onAction(SetupAction.ConfirmAbandon)
        advanceUntilIdle()
        val new = assertNotNull(viewModel.state.value.openGame)
        assertNotEquals(old, new)
        // Only the new game is left unfinished, so confirming abandoned the old one before
        // starting.
        assertEquals(listOf(new), table.findUnfinished().map { it.gameId })
    }

    @Test
    fun asksAboutHintsOnceForAStrongerLevelAndKeepsTheAnswer() = runTest {
        // A SmartRobot opponent makes Start ask about hints for Level.Medium instead of opening a
        // game.
        val viewModel = setup(SetupAction.ChooseKind(Side.White, PlayerKind.SmartRobot), SetupAction.Start)
        assertEquals(Level.Medium, viewModel.state.value.askingAboutHints)
        // Answering goes on to start the game.
        viewModel.onAction(SetupAction.TurnHintsOff)
        advanceUntilIdle()
        assertNotNull(viewModel.state.value.openGame)
        // Reading the same Properties through a new StoredUiSettings shows that both the answer
        // and the level asked about were persisted.
        val kept = StoredUiSettings(PropertiesSettings(properties))
        assertFalse(kept.moveHintsOn)
        assertEquals(setOf(Level.Medium), kept.levelsAskedAbout)

        // Hints back on, same level: no second question, Start goes on (to the abandon question).
        val again = setup(SetupAction.SetMoveHints(true), SetupAction.ChooseKind(Side.White, PlayerKind.SmartRobot), SetupAction.Start)
        assertNull(again.state.value.askingAboutHints)
        // The game opened above is still unfinished, so this Start stops at the abandon question.
        assertTrue(again.state.value.confirmingAbandon)
    }

    /**
     * An InviteSharer that does nothing and does not copy links, supplied only because appModule
     * needs one.
     */
    private object NoSharer : InviteSharer {
        override val copiesLink = false
        override fun share(invite: Invite) = Unit
        override fun copyCode(invite: Invite) = Unit
    }
}
