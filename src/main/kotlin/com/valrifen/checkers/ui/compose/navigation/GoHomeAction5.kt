/*
 * Wraps the controller's goHome extension as a no-argument function value.
 */
package com.valrifen.checkers.ui.compose.navigation

import androidx.navigation.NavHostController

class GoHomeAction5(private val navController: NavHostController) : () -> Unit {
    override fun invoke() = navController.goHome()
}
