package com.valrifen.checkers.ui.compose.home

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.StateFlow

/**
 * Owns the home screen: the unfinished pass and play game, if there
 * is one, plus the user's online games.
 */
abstract class HomeViewModel : ViewModel() {

    /**
     * The screen draws only this state; user input returns through onAction.
     */
    abstract val state: StateFlow<HomeUiState>

    abstract fun onAction(action: HomeAction)
}
