package com.valrifen.checkers.gameserver.network

import com.valrifen.checkers.gameserver.api.GameEvent

/**
 * Whether this event ends a game's stream: the game ended, was abandoned, or its
 * state already carries a result.
 */
internal fun GameEvent.isLast(): Boolean =
    when (this) {
        is GameEvent.GameState -> result != null
        // An abandonment or explicit end always closes the stream; moves and joins never do.
        GameEvent.GameAbandoned, is GameEvent.GameEnded -> true
        is GameEvent.MovePlayed, GameEvent.OpponentJoined -> false
    }
