package com.valrifen.checkers.ui.compose.game

import com.valrifen.checkers.gameserver.api.GameEvent

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects a game's [GameEvent]s, forwarding each to [GameViewModelImpl.onEvent].
 */
internal class GameEventCollector(private val target: GameViewModelImpl) : FlowCollector<GameEvent> {

    /**
     * Every event reaches onEvent unfiltered, in the order the flow emits it.
     */
    override suspend fun emit(value: GameEvent) {
        target.onEvent(value)
    }
}
