/*
 * Defines the closed set of events handed to the home view model: most are argumentless objects,
 * while four data classes each carry a GameId. Being sealed, a when over HomeAction can be
 * exhaustive.
 */
package com.valrifen.checkers.ui.compose.home

import com.valrifen.checkers.gameserver.api.GameId

sealed interface HomeAction {
    data object Shown : HomeAction
    data object Resume : HomeAction
    data object GameOpened : HomeAction
    data object Abandon : HomeAction
    data object ConfirmAbandon : HomeAction
    data object CancelAbandon : HomeAction
    /**
     * Two instances are equal when their gameId values are equal.
     */
    data class OpenOnline(val gameId: GameId) : HomeAction
    data class ViewResult(val gameId: GameId) : HomeAction
    data class Share(val gameId: GameId) : HomeAction
    data class CancelOnline(val gameId: GameId) : HomeAction
    data object ConfirmCancel : HomeAction
    data object KeepWaiting : HomeAction
    data object TryAgain : HomeAction
}
