package com.valrifen.checkers.ui.compose.game

import androidx.lifecycle.ViewModel

import kotlinx.coroutines.flow.StateFlow

/**
 * The presenter contract behind a game screen: exposes [state] and takes [GameAction]s.
 */
abstract class GameViewModel : ViewModel() {
    abstract val state: StateFlow<GameUiState>

    /**
     * The screen reads only state and sends all input through here.
     */
    abstract fun onAction(action: GameAction)

    /** From now on, a turn passing to a side played here is announced with a beep. */
    abstract fun enableTurnSounds()
}
