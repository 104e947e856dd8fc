package com.valrifen.checkers.ui.compose.movelist

import com.valrifen.checkers.core.domain.Move
import com.valrifen.checkers.gameserver.api.GameEvent

/**
 * The move list for an online game, merged from live game events and a fetched
 * history.
 *
 * **No [Move] carries a number, so nothing may append a stream to a list.** A
 * [GameEvent.MovePlayed] is positioned by the ply it carries, a
 * [GameEvent.GameState] by the ply it leaves next, a fetched history by its
 * index, and any other event contributes no move. A ply already held is kept.
 */
data class MoveListMerge(
    private val known: Map<Int, Move> = emptyMap(),
    /** Whether any game event has been received. */
    private val subscribed: Boolean = false,
    /** Whether the records were wanted: the list is showable. */
    private val wanted: Boolean = false,
    /** Whether one fetch has already been asked for, ever. */
    private val requested: Boolean = false,
) {
    /** The moves in order: 0, 1, 2 … until the first hole. */
    val moves: List<Move> = generateSequence(0) { it + 1 }
        .map(known::get)
        .takeWhile { it != null }
        .filterNotNull()
        .toList()

    /** Whether a fetch should be asked for now, and not again. */
    val fetchHistory: Boolean get() = subscribed && wanted && !requested

    /** Folds one game event into the merge. */
    fun receive(event: GameEvent): MoveListMerge = when (event) {
        // The snapshot leaves the next ply to move, so the last move is the one
        // before it.
        is GameEvent.GameState -> copy(
            known = event.lastMove?.let { known.with(event.ply - 1, it) } ?: known,
            subscribed = true,
        )
        is GameEvent.MovePlayed -> copy(known = known.with(event.ply - 1, event.move), subscribed = true)
        else -> copy(subscribed = true)
    }

    /** Called when the panel became showable. */
    fun shown(): MoveListMerge = copy(wanted = true)

    /** Called when the fetch was asked for. */
    fun historyRequested(): MoveListMerge = copy(requested = true)

    /**
     * Merges a fetched history: a ply the live stream already placed stands,
     * and the fetch only supplies what live never saw.
     */
    fun withHistory(history: List<Move>): MoveListMerge {
        // A history entry's list index is its ply, and starting the fold from the live map lets
        // live entries win any clash. For example, if live holds only ply 3 and a four-move
        // history arrives, plies 0 to 2 come from the fetch, ply 3 stays live, and moves grows
        // from empty to four. An empty history returns the same moves.
        val merged = history.foldIndexed(known) { index, acc, move -> acc.with(index, move) }
        return copy(known = merged)
    }

    /** A ply already held is never overwritten. */
    private fun Map<Int, Move>.with(index: Int, move: Move): Map<Int, Move> =
        if (containsKey(index)) this else this + (index to move)
}
