/*
 * Tests the shared app wiring and helpers. The Koin module built by appModule is checked to route
 * move-history calls through the online index: a local game gets an empty history, an unknown id
 * fails as UnknownGame, and an indexed online game goes to the network server. Other tests cover a
 * robot that keeps playing after the app leaves the foreground and returns, UI settings kept in a
 * Properties-backed store, and the user data directory chosen for each platform.
 */
package com.valrifen.checkers.app.shared

import com.russhwolf.settings.PropertiesSettings
import com.valrifen.checkers.core.domain.Level
import com.valrifen.checkers.core.domain.PlayerKind
import com.valrifen.checkers.core.domain.Position
import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.gameserver.api.GameEvent
import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.Gameplay
import com.valrifen.checkers.gameserver.api.Invite
import com.valrifen.checkers.gameserver.api.OnlineSeat
import com.valrifen.checkers.gameserver.api.Outcome
import com.valrifen.checkers.gameserver.api.Seat
import com.valrifen.checkers.gameserver.api.SideSetup
import com.valrifen.checkers.gameserver.api.UnknownGame
import com.valrifen.checkers.gameserver.api.Unreachable
import com.valrifen.checkers.gameserver.core.InMemoryGameHost
import com.valrifen.checkers.gameserver.local.InMemoryUnfinishedGameStore
import com.valrifen.checkers.gameserver.network.InMemoryOnlineGameIndexStore
import com.valrifen.checkers.gameserver.network.NetworkGameServer
import com.valrifen.checkers.gameserver.network.OnlineGameIndex
import com.valrifen.checkers.robot.core.Pacing
import com.valrifen.checkers.robot.core.Robot
import com.valrifen.checkers.robot.core.RobotMove
import com.valrifen.checkers.robot.core.TurnState
import com.valrifen.checkers.ui.compose.GameTable
import com.valrifen.checkers.ui.compose.online.InviteSharer
import java.util.Properties
import kotlin.test.*
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.koin.dsl.koinApplication

class SharedTest {
    @Test
    fun gameplayRoutesGamesInTheOnlineIndexToTheNetworkServer() = runTest {
        // This sharer does nothing, since the module only needs some InviteSharer to be built.
        val sharer = object : InviteSharer {
            override val copiesLink = true
            override fun share(invite: Invite) = Unit
            override fun copyCode(invite: Invite) = Unit
        }
        val koin = koinApplication {
            modules(appModule(InMemoryUnfinishedGameStore(), InMemoryOnlineGameIndexStore(), PropertiesSettings(Properties()), sharer,
                networkServer = { NetworkGameServer("http://127.0.0.1:1") }))
        }.koin
        val gameplay = koin.get<Gameplay>()
        val human = SideSetup(PlayerKind.Human)
        val local = assertIs<Outcome.Ok<GameId>>(koin.get<GameTable>().start(human, human)).value
        assertEquals(Outcome.Ok(emptyList()), gameplay.moveHistory(local))

        val online = GameId("online-1")
        assertEquals(Outcome.Failed(UnknownGame), gameplay.moveHistory(online))
        koin.get<OnlineGameIndex>().joined(OnlineSeat(online, Seat("seat"), Side.White))
        // The same id fails as UnknownGame before it is indexed and as Unreachable after, so the
        // index alone decides where the call goes.
        assertEquals(Outcome.Failed(Unreachable), gameplay.moveHistory(online))
    }

    @Test
    fun aRobotPlaysOnAfterTheAppLeavesTheForegroundAndReturns() = runTest {
        val host = InMemoryGameHost()
        val foreground = MutableStateFlow(true)
        var closed = false
        // The robot always plays the first legal move and fails its check if asked to play after
        // close. A robot closed during the background trip would therefore break the test.
        val robot = object : Robot, AutoCloseable {
            override suspend fun chooseMove(state: TurnState, history: List<Position>): RobotMove {
                check(!closed) { "A closed robot was asked to play" }
                return RobotMove(state.legalMoves.first().path)
            }
            override fun close() { closed = true }
        }
        // backgroundScope lets the table's coroutines run without runTest waiting for them to
        // finish.
        val table = GameTableImpl(host, host, { robot }, Pacing.None, foreground, backgroundScope)
        val id = assertIs<Outcome.Ok<GameId>>(table.start(SideSetup(PlayerKind.RandomRobot), SideSetup(PlayerKind.Human))).value
        table.attachRobots(id)
        // Each runCurrent runs the pending work, so the robot's opening move and each foreground
        // change take effect before the next step.
        runCurrent()
        foreground.value = false
        runCurrent()
        foreground.value = true
        runCurrent()
        // The robot takes the first setup, Black, and the human is White. The first event observed
        // is the state after the robot's move, and White answers from it.
        val afterRobot = assertIs<GameEvent.GameState>((host.observe(id) as Outcome.Ok).value.first())
        host.playMove(id, table.humanSeats(id).getValue(Side.White), afterRobot.ply, afterRobot.legalMoves.first().path)
        runCurrent()
        // Three moves are recorded: the robot's, the human's, and the robot's reply, so the robot
        // still played after the app came back to the foreground.
        assertEquals(3, (host.moveHistory(id) as Outcome.Ok).value.size)
        assertFalse(closed)
    }

    @Test
    fun uiSettingsReadBackWhatWasKeptAndDropUnknownLevels() {
        val properties = Properties()
        val fresh = StoredUiSettings(PropertiesSettings(properties))
        // A fresh store defaults to hints on and no levels asked about.
        assertTrue(fresh.moveHintsOn)
        assertEquals(emptySet(), fresh.levelsAskedAbout)
        fresh.moveHintsOn = false
        fresh.levelsAskedAbout = setOf(Level.Hard, Level.Easy)
        // A second store over the same Properties sees the values written, so the settings live in
        // the backing store and not in the instance.
        val reread = StoredUiSettings(PropertiesSettings(properties))
        assertFalse(reread.moveHintsOn)
        assertEquals(setOf(Level.Easy, Level.Hard), reread.levelsAskedAbout)
        // The raw key is written directly, and the store created earlier sees it. Stored text is
        // parsed on each read, and an unknown level name is dropped.
        properties["levelsAskedAbout"] = "Medium,Impossible"
        assertEquals(setOf(Level.Medium), reread.levelsAskedAbout)
    }

    @Test
    fun userDataDirectoryFollowsEachPlatformsConvention() {
        // none is an environment in which no variable is set.
        val none: (String) -> String? = { null }
        assertEquals("/x/data/sampleco-checkers", userDataDirectory("Linux", "/home/me") { if (it == "XDG_DATA_HOME") "/x/data" else null })
        assertEquals("/home/me/.local/share/sampleco-checkers", userDataDirectory("Linux", "/home/me", none))
        // A blank value falls back to the home-relative default, just as an unset one does.
        assertEquals("/home/me/.local/share/sampleco-checkers", userDataDirectory("Linux", "/home/me") { " " })
        assertEquals("/Users/me/Library/Application Support/com.sampleco.checkers", userDataDirectory("Mac OS X", "/Users/me", none))
        // On Windows any value from the lookup becomes the base folder. Without one, the folder
        // goes under the home directory.
        assertEquals("D:\\Roaming\\Checkers", userDataDirectory("Windows 11", "C:\\Users\\me") { "D:\\Roaming" })
        assertEquals("C:\\Users\\me\\Checkers", userDataDirectory("Windows 11", "C:\\Users\\me", none))
    }
}
