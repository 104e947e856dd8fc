package com.valrifen.checkers.ui.compose.navigation

import androidx.navigation.NavHostController

/**
 * Pops the back stack of [navHostController], ignoring whether anything was popped.
 */
internal class PopBackStackAction(
    private val navHostController: NavHostController,
) : () -> Unit {
    /**
     * The block body keeps the return type Unit, as () -> Unit requires.
     */
    override fun invoke() {
        navHostController.popBackStack()
    }
}
