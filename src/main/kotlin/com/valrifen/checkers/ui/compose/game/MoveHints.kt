package com.valrifen.checkers.ui.compose.game

import com.valrifen.checkers.core.domain.Move
import com.valrifen.checkers.core.domain.Square

/**
 * Display-only move highlight data for the board.
 *
 * @property movable squares to highlight as movable.
 * @property ends squares to highlight as move ends.
 * @property hops squares to highlight as hops.
 * @property paths the highlighted paths: one list of squares per path.
 */
data class MoveHints(
    val movable: Set<Square> = emptySet(),
    val ends: Set<Square> = emptySet(),
    val hops: Set<Square> = emptySet(),
    val paths: List<List<Square>> = emptyList(),
)

/**
 * Everything the board shows while checkers are being moved, derived purely from
 * [legalMoves] and the user's current [selection]. See [MoveHints] for what each set means.
 */
fun moveHints(legalMoves: List<Move>, selection: List<Square>): MoveHints {
    // With nothing selected, only the starting squares of legal moves are hinted.
    if (selection.isEmpty()) {
        return MoveHints(movable = legalMoves.mapTo(mutableSetOf(), Move::from))
    }

    val candidates = candidateMoves(legalMoves, selection)

    val byDestination = candidates.groupBy(Move::to)
    // A destination reached by just one candidate can be tapped to play that move directly.
    val terminals = byDestination
        .filter { (_, destinationMoves) -> destinationMoves.size == 1 }
        .keys

    // Shared destinations hint the next square after the selection. Indexing is in range because
    // every candidate path is longer than the selection.
    val intermediates = candidates
        .filter { move -> byDestination.getValue(move.to).size > 1 }
        .mapTo(mutableSetOf()) { move -> move.path[selection.size] }

    val captures = candidates.filter(Move::isCapture).map(Move::path)

    return MoveHints(
        ends = terminals,
        hops = intermediates,
        paths = captures,
    )
}
