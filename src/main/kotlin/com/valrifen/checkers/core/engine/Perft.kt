package com.valrifen.checkers.core.engine

import com.valrifen.checkers.core.domain.Position

/** Count the leaf nodes reachable from [position] in [depth] plies. */
public fun perft(position: Position, depth: Int): Long {
    require(depth >= 0) { "Depth must not be negative: $depth" }
    return position.toBoard().perft(depth)
}

// Each complete move, a whole multi-jump included, counts as one ply.
private fun Board.perft(depth: Int): Long {
    // Depth 0 counts the position itself as one leaf.
    if (depth == 0) return 1L
    val moves = legalMoves()
    // At depth 1 the move count is the leaf count, so no move is applied.
    if (depth == 1) return moves.size.toLong()
    // A position with no legal moves adds 0 at any depth above 0.
    return moves.sumOf { play(it).perft(depth - 1) }
}
