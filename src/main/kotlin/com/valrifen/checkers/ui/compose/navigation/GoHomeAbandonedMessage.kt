/*
 * Shows the shared game-abandoned text as a snackbar on the given host state.
 */
package com.valrifen.checkers.ui.compose.navigation

import androidx.compose.material3.SnackbarHostState
import com.valrifen.checkers.ui.compose.common.GAME_ABANDONED_MESSAGE

internal class GoHomeAbandonedMessage(
    private val messages: SnackbarHostState
) {
    suspend operator fun invoke() {
        // Suspends until the snackbar is dismissed or acted on.
        messages.showSnackbar(GAME_ABANDONED_MESSAGE)
    }
}
