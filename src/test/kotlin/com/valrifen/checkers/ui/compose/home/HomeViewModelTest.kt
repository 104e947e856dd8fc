/*
 * Checks that a game left unfinished by one Koin session is found, resumed at the right position
 * and then abandoned by a second session over the same directory. The first session starts a
 * human-against-human game through GameTable and plays one move through Gameplay, which writes the
 * game to a file. The second session's HomeViewModel is then driven through Shown, Resume,
 * GameOpened, Abandon and ConfirmAbandon. The test scheduler runs after each of these actions, so
 * the state is read only once the work they launched has finished.
 */
package com.valrifen.checkers.ui.compose.home

import com.russhwolf.settings.PropertiesSettings
import com.valrifen.checkers.app.shared.appModule
import com.valrifen.checkers.core.domain.PlayerKind
import com.valrifen.checkers.core.domain.Position
import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.core.engine.Rules
import com.valrifen.checkers.gameserver.api.GameEvent
import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.Gameplay
import com.valrifen.checkers.gameserver.api.Invite
import com.valrifen.checkers.gameserver.api.Outcome
import com.valrifen.checkers.gameserver.api.SideSetup
import com.valrifen.checkers.gameserver.local.FileUnfinishedGameStore
import com.valrifen.checkers.gameserver.network.InMemoryOnlineGameIndexStore
import com.valrifen.checkers.ui.compose.GameTable
import com.valrifen.checkers.ui.compose.online.InviteSharer
import com.valrifen.checkers.ui.compose.uiModule
import java.io.File
import java.util.Properties
import kotlin.test.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import kotlinx.io.files.Path
import org.junit.jupiter.api.io.TempDir
import org.koin.dsl.koinApplication

/** Home's view model as the app's Koin modules join it, over the file store the desktop uses. */
class HomeViewModelTest {
    /**
     * JUnit gives each test a fresh directory. Both sessions share it, and that is the only way
     * the second session can see the first one's game.
     */
    @TempDir lateinit var dir: File

    /** One run of the program: a fresh Koin over the same directory. */
    private fun session() = koinApplication {
        // Only the unfinished-game store is backed by files. The online index and the settings (a
        // new Properties each time) start empty in every session.
        modules(appModule(FileUnfinishedGameStore(Path(dir.path)), InMemoryOnlineGameIndexStore(), PropertiesSettings(Properties()), NoSharer), uiModule)
    }.koin

    /**
     * A StandardTestDispatcher on Main holds launched work in a queue until the scheduler is
     * advanced. runTest picks up the same scheduler, so advanceUntilIdle also drains the view
     * model's coroutines.
     */
    @BeforeTest fun setUp() = Dispatchers.setMain(StandardTestDispatcher())
    /**
     * Restores the real Main so later tests do not inherit this dispatcher.
     */
    @AfterTest fun tearDown() = Dispatchers.resetMain()

    @Test
    fun unfinishedGameIsKeptResumedAtItsPositionAndAbandonedAfterAsking() = runTest {
        val first = session()
        val table = first.get<GameTable>()
        val human = SideSetup(PlayerKind.Human)
        // Fails the test unless start returned Ok, and otherwise takes the new game's id.
        val id = assertIs<Outcome.Ok<GameId>>(table.start(human, human)).value
        val move = Rules.legalMoves(Position.Opening).first()
        // getValue throws if Black has no human seat. The expected Ok(Unit) shows the move was
        // accepted.
        assertEquals(Outcome.Ok(Unit), first.get<Gameplay>().playMove(id, table.humanSeats(id).getValue(Side.Black), 0, move.path))
        val slot = File(dir, "unfinished-game.pdn")
        // Proves the game reached disk before the second session is built.
        assertTrue(slot.exists())

        val again = session()
        val home = again.get<HomeViewModel>()
        // Each action is followed by advanceUntilIdle, so every assertion sees settled state.
        fun act(action: HomeAction) { home.onAction(action); advanceUntilIdle() }
        act(HomeAction.Shown)
        assertEquals(id, home.state.value.unfinished?.gameId)
        act(HomeAction.Resume)
        assertEquals(id, home.state.value.openGame)
        // The first event from observe must be a GameState. Its position must equal the opening
        // position with the same first legal move applied.
        val state = assertIs<Outcome.Ok<Flow<GameEvent>>>(again.get<Gameplay>().observe(id)).value.first()
        assertEquals(Rules.play(Position.Opening, move), assertIs<GameEvent.GameState>(state).position)

        act(HomeAction.GameOpened)
        act(HomeAction.Abandon)
        // Abandon alone only raises the confirmation and leaves the game in place.
        assertTrue(home.state.value.confirmingAbandon)
        act(HomeAction.ConfirmAbandon)
        assertFalse(home.state.value.confirmingAbandon)
        assertNull(home.state.value.unfinished)
        // Confirming both clears the unfinished game from state and deletes its file.
        assertFalse(slot.exists())
    }

    private object NoSharer : InviteSharer {
        override val copiesLink = false
        override fun share(invite: Invite) = Unit
        override fun copyCode(invite: Invite) = Unit
    }
}
