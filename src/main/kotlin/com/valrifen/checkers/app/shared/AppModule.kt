package com.valrifen.checkers.app.shared

import com.valrifen.checkers.core.domain.PlayerKind
import com.valrifen.checkers.gameserver.api.Gameplay
import com.valrifen.checkers.gameserver.api.Hosting
import com.valrifen.checkers.gameserver.api.SideSetup
import com.valrifen.checkers.gameserver.local.LocalServer
import com.valrifen.checkers.gameserver.local.UnfinishedGameStore
import com.valrifen.checkers.gameserver.network.NetworkGameServer
import com.valrifen.checkers.gameserver.network.OnlineGameIndex
import com.valrifen.checkers.gameserver.network.OnlineGameIndexStore
import com.valrifen.checkers.robot.core.Pacing
import com.valrifen.checkers.robot.core.Robot
import com.valrifen.checkers.robot.neural.NeuralRobot
import com.valrifen.checkers.robot.random.RandomRobot
import com.valrifen.checkers.robot.smart.SmartRobot
import com.valrifen.checkers.ui.compose.GameTable
import com.valrifen.checkers.ui.compose.OnlineTable
import com.valrifen.checkers.ui.compose.online.InviteSharer
import com.valrifen.checkers.ui.compose.settings.UiSettings
import com.valrifen.checkers.ui.compose.setup.SetupOptions
import com.russhwolf.settings.Settings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * The common Koin module for every surface.
 *
 *  - [LocalServer] backs [Hosting] and local games; [RoutedGameplay] sends
 *    games listed in the [OnlineGameIndex] to the [NetworkGameServer] instead;
 *  - [OnlineGameIndex] combines the persisted seats with the network server's
 *    live summaries;
 *  - [GameTable] runs robots built by [robotFor], and [modelOf] names the
 *    model for neural seats;
 *  - [OnlineTable] is backed by the network server, its connection state and
 *    its retry;
 *  - the settings, [InviteSharer] and setup options arrive as parameters.
 *
 * [networkServer] defaults to a [NetworkGameServer] at the `neurodama.serverUrl` system property,
 * or at its own default address when that is unset.
 */
fun appModule(
    store: UnfinishedGameStore,
    onlineStore: OnlineGameIndexStore,
    settings: Settings,
    inviteSharer: InviteSharer,
    neuralModelPassed: Boolean = true,
    networkServer: () -> NetworkGameServer = {
        System.getProperty("neurodama.serverUrl")?.let(::NetworkGameServer) ?: NetworkGameServer()
    },
): Module = module {
    // The bind registers this one LocalServer instance under Hosting as well, so both lookups
    // resolve to the same object.
    single {
        LocalServer(store = store, modelOf = ::modelOf)
    } bind Hosting::class
    // Being a single, the factory runs at most once, and the index, the routing and the Online
    // table all share that one server.
    single { networkServer() }
    // The Online hub's index: the persisted seats plus the network server's live games.
    single { OnlineGameIndex(store = onlineStore, server = get<NetworkGameServer>()) }
    single<Gameplay> {
        // The index is resolved once, but isOnline reads its current games on every call, so
        // routing follows seats as they are added or removed.
        val index = get<OnlineGameIndex>()
        RoutedGameplay(
            local = get<LocalServer>(),
            network = get<NetworkGameServer>(),
            // Games listed in the online index are played through the network server.
            isOnline = { gameId -> index.games.value.any { it.seat.gameId == gameId } },
        )
    }
    single { AppLifecycle() }
    // This table takes LocalServer directly as its gameplay, not the routed Gameplay. Its
    // SupervisorJob scope keeps one failed child coroutine from cancelling its siblings.
    single<GameTable> {
        GameTableImpl(
            hosting = get<Hosting>(),
            gameplay = get<LocalServer>(),
            robotFor = ::robotFor,
            pacing = Pacing.Human(),
            foreground = get<AppLifecycle>().started,
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
            runnerLog = KermitRunnerLog(),
        )
    }
    // This table has its own scope, separate from the game table's, so cancelling one leaves the
    // other running.
    single<OnlineTable> {
        val server: NetworkGameServer = get<NetworkGameServer>()
        OnlineTableImpl(
            hosting = server,
            index = get<OnlineGameIndex>(),
            connection = server.connection,
            updateNeeded = server.updateNeeded,
            retryNow = server::retryNow,
            foreground = get<AppLifecycle>().started,
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
        )
    }
    single<InviteSharer> { inviteSharer }
    single<UiSettings> { StoredUiSettings(settings) }
    single { SetupOptions(neuralRobot = neuralModelPassed) }
}

/**
 * Builds the local robot for a seat's [SideSetup]: [RandomRobot], [SmartRobot]
 * at its Level, or [NeuralRobot] — or null for a human seat.
 */
fun robotFor(setup: SideSetup): Robot? =
    when (setup.kind) {
        // A null robot leaves the seat for a person to play.
        PlayerKind.Human -> null
        PlayerKind.RandomRobot -> RandomRobot()
        // A SmartRobot setup without a level fails here with IllegalStateException instead of
        // building a robot.
        PlayerKind.SmartRobot -> SmartRobot(checkNotNull(setup.level) { "A Smart Robot needs a Level" })
        PlayerKind.NeuralRobot -> NeuralRobot()
    }

/**
 * Names the model version for a neural seat; null for every other kind.
 */
fun modelOf(kind: PlayerKind): String? =
    "first-128-32-32-l025".takeIf { kind == PlayerKind.NeuralRobot }
