/*
 * Registers the Koin factories that build each screen's view model. Each entry binds an interface
 * to its implementation, so screens request the interface type. Dependencies are fetched with get
 * when a view model is created. Game and move-list view models need a GameId parameter and the
 * join view model needs a code string, all supplied by the caller; the others take none.
 */
package com.valrifen.checkers.ui.compose

import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.Gameplay
import com.valrifen.checkers.ui.compose.game.GameViewModel
import com.valrifen.checkers.ui.compose.game.GameViewModelImpl
import com.valrifen.checkers.ui.compose.home.HomeViewModel
import com.valrifen.checkers.ui.compose.home.HomeViewModelImpl
import com.valrifen.checkers.ui.compose.movelist.MoveListViewModel
import com.valrifen.checkers.ui.compose.movelist.MoveListViewModelImpl
import com.valrifen.checkers.ui.compose.online.InviteSharer
import com.valrifen.checkers.ui.compose.online.JoinViewModel
import com.valrifen.checkers.ui.compose.online.JoinViewModelImpl
import com.valrifen.checkers.ui.compose.online.PlayOnlineViewModel
import com.valrifen.checkers.ui.compose.online.PlayOnlineViewModelImpl
import com.valrifen.checkers.ui.compose.settings.UiSettings
import com.valrifen.checkers.ui.compose.setup.SetupOptions
import com.valrifen.checkers.ui.compose.setup.SetupViewModel
import com.valrifen.checkers.ui.compose.setup.SetupViewModelImpl
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

/**
 * The module must be loaded together with modules that provide GameTable, OnlineTable,
 * InviteSharer, UiSettings, SetupOptions and Gameplay, or creation fails when get finds no
 * definition.
 */
val uiModule = module {
    viewModel<HomeViewModel> {
        HomeViewModelImpl(
            get<GameTable>(), get<OnlineTable>(), get<InviteSharer>()
        )
    }
    viewModel<SetupViewModel> {
        SetupViewModelImpl(get<GameTable>(), get<UiSettings>(), get<SetupOptions>())
    }
    // The destructured gameId is the first parameter passed at injection, and it fixes which game
    // this view model shows.
    viewModel<GameViewModel> { (gameId: GameId) ->
        GameViewModelImpl(
            gameId, get<Gameplay>(), get<GameTable>(), get<OnlineTable>(), get<InviteSharer>(), get<UiSettings>()
        )
    }
    viewModel<MoveListViewModel> { (gameId: GameId) ->
        MoveListViewModelImpl(gameId, get<Gameplay>())
    }
    viewModel<PlayOnlineViewModel> {
        PlayOnlineViewModelImpl(get<OnlineTable>())
    }
    // The code string is passed on to JoinViewModelImpl unchanged; nothing in this module checks
    // it.
    viewModel<JoinViewModel> { (code: String) ->
        JoinViewModelImpl(code, get<OnlineTable>())
    }
}
