package com.valrifen.checkers.ui.compose.setup

import androidx.lifecycle.ViewModel
import com.valrifen.checkers.core.domain.Level
import kotlinx.coroutines.flow.StateFlow

/**
 * The UI reads state and sends every SetupAction through onAction.
 */
abstract class SetupViewModel : ViewModel() {
    abstract val state: StateFlow<SetupUiState>

    abstract fun onAction(action: SetupAction)
}

/** The level a Smart Robot side starts at. */
val DEFAULT_LEVEL = Level.Medium
