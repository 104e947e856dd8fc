package com.valrifen.checkers.ui.compose.game

import com.valrifen.checkers.ui.compose.OnlineConnection

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the live [OnlineConnection] state together with the "update needed" flag.
 */
internal class ConnectionCollector(private val viewModel: GameViewModelImpl) : FlowCollector<Pair<OnlineConnection, Boolean>> {

    /**
     * Connection state and the update-needed flag arrive as one pair, so both fields are set
     * before a single republish.
     */
    override suspend fun emit(value: Pair<OnlineConnection, Boolean>) {
        val (connection, updateNeeded) = value

        // Record the connection state on the view model, then republish with the current selection.
        viewModel.reconnecting = connection == OnlineConnection.Reconnecting
        viewModel.updateNeeded = updateNeeded
        viewModel.publish(viewModel.mutableState.value.selection)
    }
}
