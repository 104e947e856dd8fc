/*
 * Abstract contract for the Play Online screen: a read-only state stream out, and one entry point
 * for every user action in.
 */
package com.valrifen.checkers.ui.compose.online

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.StateFlow

/** Presents [PlayOnlineUiState] and handles [PlayOnlineAction]s. */
public abstract class PlayOnlineViewModel : ViewModel() {

    public abstract val state: StateFlow<PlayOnlineUiState>

    public abstract fun onAction(action: PlayOnlineAction)
}
