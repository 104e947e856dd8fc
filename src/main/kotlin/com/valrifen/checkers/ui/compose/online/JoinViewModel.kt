/*
 * Subclasses expose the join screen's state as a StateFlow and receive user actions through
 * onAction.
 */
package com.valrifen.checkers.ui.compose.online

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.StateFlow

/** Drives the join screen. */
abstract class JoinViewModel : ViewModel() {
    abstract val state: StateFlow<JoinUiState>

    abstract fun onAction(action: JoinAction)
}
