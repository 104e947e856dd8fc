/*
 * Builds the app's navigation graph. One NavController drives six typed destinations, and each
 * destination's screen gets callbacks that move between them. The Join, Game and MoveList
 * destinations read a code or game id from their route and pass it to a Koin-provided view model.
 * The openGame and goHome extensions pop back to Home before or instead of pushing, so Home stays
 * at the bottom of the stack. A snackbar host that sits outside the graph shows the abandoned-game
 * message after the pop home.
 */
package com.valrifen.checkers.ui.compose.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.ui.compose.common.GAME_ABANDONED_MESSAGE
import com.valrifen.checkers.ui.compose.game.GameScreen
import com.valrifen.checkers.ui.compose.game.GameViewModel
import com.valrifen.checkers.ui.compose.home.HomeScreen
import com.valrifen.checkers.ui.compose.movelist.MoveListScreen
import com.valrifen.checkers.ui.compose.movelist.MoveListViewModel
import com.valrifen.checkers.ui.compose.online.JoinScreen
import com.valrifen.checkers.ui.compose.online.JoinViewModel
import com.valrifen.checkers.ui.compose.online.PlayOnlineScreen
import com.valrifen.checkers.ui.compose.setup.SetupScreen
import kotlinx.coroutines.launch
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/**
 * Type-safe navigation graph for the checkers app.
 *
 * Start destination is [Home].
 */
@Composable
fun CheckersNavHost(
    modifier: Modifier = Modifier,
    // Passed through to the Home, PlayOnline and Join screens.
    onReload: (() -> Unit)? = null,
    joinCode: String? = null,
    // Passed through to the Home screen.
    newVersionUrl: String? = null,
) {
    val navController = rememberNavController()

    // A join code routes straight to the Join screen; keyed on the code so a later one navigates again.
    LaunchedEffect(joinCode) {
        // Join is pushed on top of the current stack. A null code does nothing, and recomposing
        // with the same code does not run the effect again.
        if (joinCode != null) navController.navigate(Join(joinCode))
    }

    // Pops back to Home and confirms with a "game abandoned" snackbar.
    val messages = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Keyed remember keeps the lambda identity stable across recompositions. The snackbar runs in
    // this composable's scope, not the Game destination's, so it keeps running after the pop
    // removes that destination.
    val goHomeAbandoned: () -> Unit = remember(navController, scope) {
        {
            navController.goHome()
            scope.launch { messages.showSnackbar(GAME_ABANDONED_MESSAGE) }
        }
    }

    Box(modifier = modifier) {
        NavHost(navController = navController, startDestination = Home) {
            composable<Home> {
                HomeScreen(
                    onOpenGame = navController::openGame,
                    onNewGame = { navController.navigate(Setup) },
                    onPlayOnline = { navController.navigate(PlayOnline) },
                    onReload = onReload,
                    newVersionUrl = newVersionUrl,
                )
            }
            composable<Setup> {
                SetupScreen(
                    onOpenGame = navController::openGame,
                    onBack = navController::goHome,
                )
            }
            composable<PlayOnline> {
                PlayOnlineScreen(
                    onOpenGame = navController::openGame,
                    onBack = navController::goHome,
                    onReload = onReload,
                )
            }
            composable<Join> { entry ->
                val code = entry.toRoute<Join>().code
                // parametersOf passes the route's code to the JoinViewModel definition. Inside a
                // NavHost destination, koinViewModel ties the instance to this back-stack entry,
                // so each Join entry gets its own view model.
                val viewModel = koinViewModel<JoinViewModel> { parametersOf(code) }
                JoinScreen(
                    viewModel,
                    onOpenGame = navController::openGame,
                    onHome = navController::goHome,
                    onReload = onReload,
                )
            }
            composable<Game> { entry ->
                val route: Game = entry.toRoute()
                // The route carries the raw id value, and it is wrapped here so the view model
                // receives a GameId.
                val gameId = GameId(route.gameId)
                val viewModel = koinViewModel<GameViewModel> { parametersOf(gameId) }
                GameScreen(
                    viewModel = viewModel,
                    onHome = navController::goHome,
                    onNewGame = {
                        navController.navigate(Setup) {
                            // This pop is non-inclusive. It removes Game and anything else above
                            // Home before Setup is pushed, so a stack of Home, Game becomes Home,
                            // Setup.
                            popUpTo<Home>()
                        }
                    },
                    onOpenGame = navController::openGame,
                    onHomeAfterAbandon = goHomeAbandoned,
                    onMoveList = { navController.navigate(MoveList(gameId.value)) },
                )
            }
            composable<MoveList> { entry ->
                val route: MoveList = entry.toRoute()
                val gameId = GameId(route.gameId)
                // The view model takes the same GameId as the Game destination but is created per
                // MoveList entry.
                val viewModel = koinViewModel<MoveListViewModel> { parametersOf(gameId) }
                MoveListScreen(
                    viewModel = viewModel,
                    onBack = PopBackStackAction(navController),
                    onHome = navController::goHome,
                    onHomeAfterAbandon = goHomeAbandoned,
                )
            }
        }
        // Lives outside the `NavHost`, so it stays visible after navigating home.
        SnackbarHost(hostState = messages, modifier = Modifier.align(Alignment.BottomCenter))
    }
}

/** Opens the game for [gameId]: pops up to Home and pushes Game. */
internal fun NavController.openGame(gameId: GameId) {
    // Popping to Home first means a new game replaces the earlier chain. For example, Home, Setup
    // becomes Home, Game, and Home, Game(a) becomes Home, Game(b).
    navigate(Game(gameId.value)) {
        popUpTo<Home>()
    }
}

/**
 * Pops back to Home, keeping Home on the stack.
 */
fun NavController.goHome() {
    // Non-inclusive, so Home itself stays. With saveState false, the popped entries' saved state
    // is dropped. If Home were not on the stack, popBackStack returns false and pops nothing.
    popBackStack<Home>(inclusive = false, saveState = false)
}
