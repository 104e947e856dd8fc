package com.valrifen.checkers.gameserver.network

import com.valrifen.checkers.gameserver.api.GameId
import kotlinx.coroutines.flow.Flow

/**
 * A client's subscription to one game's state changes.
 *
 * [open] delivers what the server sends for the game, until the subscriber cancels collection.
 */
public interface EventStream {
    /**
     * Each call serves one game; delivery stops when its collector is cancelled.
     */
    public fun open(gameId: GameId): Flow<StreamSignal>
}
