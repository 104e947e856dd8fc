package com.valrifen.checkers.ui.compose.movelist

import androidx.lifecycle.ViewModel

import kotlinx.coroutines.flow.StateFlow

/**
 * The interface seam for the move-list panel's ViewModel
 * ([MoveListViewModelImpl] implements it). Only the panel's rendering seam
 * is exposed; the move-list merge and the history fetch stay behind it.
 */
public abstract class MoveListViewModel : ViewModel() {

    /** The panel's live rendering seam. */
    public abstract val state: StateFlow<MoveListUiState>
}
