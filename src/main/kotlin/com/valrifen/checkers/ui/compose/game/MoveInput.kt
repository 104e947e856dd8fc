package com.valrifen.checkers.ui.compose.game

import com.valrifen.checkers.core.domain.Move
import com.valrifen.checkers.core.domain.Square

/**
 * The result of folding a tap on the board into the current move selection.
 */
sealed interface MoveInput {

    /** A partial move, waiting to finish. */
    data class Selecting(val prefix: List<Square>) : MoveInput

    /** A complete path of a legal move, ready to be played. */
    data class Submit(val path: List<Square>) : MoveInput

    /**
     * A tap on an own checker that cannot move; carries the checkers that can.
     */
    data class Nudge(val movable: Set<Square>) : MoveInput
}

/**
 * Folds a tap into the selection it extends.
 *
 * With a selection under way, a tap on a destination reached by exactly one candidate move
 * submits that move, and a tap on the next square of a path whose destination is shared by
 * several moves extends the selection. Any other tap starts over: a movable checker becomes the
 * new selection, an own checker that cannot move yields a [MoveInput.Nudge], and anything else
 * clears the selection.
 */
fun reduceMoveInput(
    legalMoves: List<Move>,
    selection: List<Square>,
    tapped: Square,
    ownPieces: Set<Square> = emptySet(),
): MoveInput {
    if (selection.isNotEmpty()) {
        val candidates = candidateMoves(legalMoves, selection)
        val byDestination = candidates.groupBy(Move::to)

        // A unique destination is checked before extension, so it submits even when it is also the
        // next square of another path.
        val complete = byDestination[tapped]?.singleOrNull()
        if (complete != null) return MoveInput.Submit(complete.path)

        // Only next squares of moves that share a destination extend the selection. Other taps
        // restart below.
        if (candidates.any { byDestination.getValue(it.to).size > 1 && it.path[selection.size] == tapped }) {
            val extended = selection + tapped

            // A path ending on the tapped square wins; a single remaining path is submitted outright.
            val reached = candidates.filter { it.path[selection.size] == tapped }
            // A path of exactly extended.size squares ends on the tapped square. For example, two
            // selected squares plus a tap match a three-square path.
            val endingHere = reached.firstOrNull { it.path.size == extended.size }
            return when {
                endingHere != null -> MoveInput.Submit(endingHere.path)
                reached.size == 1 -> MoveInput.Submit(reached.single().path)
                else -> MoveInput.Selecting(extended)
            }
        }
    }

    val movable = legalMoves.mapTo(mutableSetOf(), Move::from)
    return when {
        movable.contains(tapped) -> MoveInput.Selecting(listOf(tapped))
        // A nudge needs at least one movable checker to point to. Otherwise the tap clears the
        // selection.
        tapped in ownPieces && movable.isNotEmpty() -> MoveInput.Nudge(movable)
        else -> MoveInput.Selecting(emptyList())
    }
}

/** The legal moves still reachable from the current selection: those whose path begins with it. */
fun candidateMoves(legalMoves: List<Move>, selection: List<Square>): List<Move> =
    legalMoves.filter { move ->
        move.path.size > selection.size &&
            move.path.subList(0, selection.size) == selection
    }
