/*
 * Buffers incoming game events while a move animates, so the board changes in arrival order.
 * receive applies an event at once or appends it to waiting, and animated() commits the finished
 * move to shown and replays the buffer. A GameState is never buffered and replaces the whole
 * queue, dropping any animation and waiting events.
 */
package com.valrifen.checkers.ui.compose.game

import com.valrifen.checkers.gameserver.api.GameEvent

/**
 * Keeps game events in board order while one move is visually animating.
 *
 * The queue distinguishes state already painted on the board from events still waiting for the
 * animation to finish.
 */
internal data class AnimationQueue(
    val shown: Shown? = null,
    val animating: GameEvent.MovePlayed? = null,
    private val waiting: List<GameEvent> = emptyList(),
) {
    val drained: Boolean get() = animating == null

    fun receive(event: GameEvent): AnimationQueue =
        if (animating != null && event !is GameEvent.GameState) {
            copy(waiting = waiting + event)
        } else {
            apply(event)
        }

    fun animated(): AnimationQueue {
        val move = animating ?: return this
        // Replaying through receive lets a buffered MovePlayed start the next animation, with the
        // events after it waiting again.
        return waiting.fold(AnimationQueue(shown = shown?.after(move))) { queue, event ->
            queue.receive(event)
        }
    }

    private fun apply(event: GameEvent): AnimationQueue = when (event) {
        is GameEvent.GameState -> AnimationQueue(shown = event.toShown())
        is GameEvent.MovePlayed ->
            if (shown == null) {
                // A move arriving before any snapshot is dropped, since there is no board to apply
                // it to.
                this
            } else {
                // shown stays unchanged until animated() is called.
                copy(animating = event)
            }
        is GameEvent.GameEnded ->
            copy(shown = shown?.copy(legalMoves = emptyList(), result = event.result))
        GameEvent.GameAbandoned -> copy(shown = shown?.copy(legalMoves = emptyList()))
        GameEvent.OpponentJoined -> this
    }

    private fun Shown.after(move: GameEvent.MovePlayed): Shown = copy(
        position = move.position,
        ply = move.ply,
        legalMoves = move.legalMoves,
        lastMove = move.move,
    )

    private fun GameEvent.GameState.toShown(): Shown = Shown(
        position = position,
        ply = ply,
        legalMoves = if (result == null) legalMoves else emptyList(),
        lastMove = lastMove,
        result = result,
    )
}
