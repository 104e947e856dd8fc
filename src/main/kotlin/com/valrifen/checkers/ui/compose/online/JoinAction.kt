package com.valrifen.checkers.ui.compose.online

/**
 * The screen sends every user or host event to the view model through onAction.
 */
sealed interface JoinAction {
    data object Join : JoinAction

    data object NotNow : JoinAction

    /** The host consumed the [JoinUiState.openGame] one-shot. */
    data object GameOpened : JoinAction
}
