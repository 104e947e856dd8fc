package com.valrifen.checkers.ui.compose.navigation

import androidx.compose.material3.SnackbarHostState

internal class GoHomeAbandonedMessage(
    private val messages: SnackbarHostState
) {
    /**
     * Suspends until the snackbar is dismissed, so callers resume only afterwards.
     */
    suspend operator fun invoke() {
        messages.showSnackbar("This game was abandoned")
    }
}
