/*
 * Adapts the controller's openGame extension into a function value that takes a GameId.
 */
package com.valrifen.checkers.ui.compose.navigation

import androidx.navigation.NavHostController

import com.valrifen.checkers.gameserver.api.GameId

class OpenGameAction1(private val navController: NavHostController) : (GameId) -> Unit {
    override fun invoke(gameId: GameId) = navController.openGame(gameId)
}
