package com.valrifen.checkers.gameserver.network

import com.valrifen.checkers.gameserver.api.GameEvent

/** A signal on a game's stream: a game event, or one of the states below. */
sealed interface StreamSignal {
    /**
     * Carries one game event; the other three signals hold no data.
     */
    data class Event(val event: GameEvent) : StreamSignal

    data object Alive : StreamSignal

    data object UnknownGame : StreamSignal

    data object Retired : StreamSignal
}
