package com.valrifen.checkers.ui.compose.game

import androidx.compose.material3.SnackbarHostState

/** Shows a one-shot online notice as a snackbar. */
suspend fun showGameNotice(messages: SnackbarHostState, notice: OnlineNotice) {
    // showSnackbar suspends until the snackbar is dismissed or times out.
    messages.showSnackbar(notice.message())
}
