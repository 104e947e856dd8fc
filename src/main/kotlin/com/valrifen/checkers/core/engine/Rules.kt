package com.valrifen.checkers.core.engine

import com.valrifen.checkers.core.domain.Move
import com.valrifen.checkers.core.domain.Piece
import com.valrifen.checkers.core.domain.PieceKind
import com.valrifen.checkers.core.domain.Position
import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.core.domain.Square

/** Stateless legal-move generation and move application for a [Position]. */
public object Rules {
    /**
     * Every legal complete [Move] from [position] for its side to move, as full square paths. If any
     * capture exists, only captures are legal, and a capture continues until no further jump is
     * available. Empty when the side to move has no legal move.
     */
    public fun legalMoves(position: Position): List<Move> =
        position.toBoard().legalMoves().map { path -> Move(path.map { Square(it + 1) }) }

    /** Apply [move], which must be one of [legalMoves] for [position], returning the resulting Position. */
    public fun play(position: Position, move: Move): Position {
        val board = position.toBoard()
        val path = move.path.map { it.value - 1 }.toIntArray()
        // The path must match in full, every landing of a multi-jump included.
        require(board.legalMoves().any { it.contentEquals(path) }) { "Illegal Move $move" }
        return board.play(path).toPosition()
    }
}

// Square numbers are 1-based; bitboard bits are 0-based.

internal fun Position.toBoard(): Board {
    var black = 0
    var white = 0
    var kings = 0
    for ((square, piece) in pieces) {
        // Square n maps to bit n-1.
        val bit = 1 shl (square.value - 1)
        if (piece.side == Side.Black) black = black or bit else white = white or bit
        if (piece.kind == PieceKind.King) kings = kings or bit
    }
    return Board(black, white, kings, blackToMove = sideToMove == Side.Black)
}

internal fun Board.toPosition(): Position {
    // Insertion follows ascending squares, so the map iterates in square order.
    val pieces = LinkedHashMap<Square, Piece>()
    for (square in 0..<Geometry.SQUARES) {
        val side = when {
            black has square -> Side.Black
            white has square -> Side.White
            else -> continue
        }
        val kind = if (kings has square) PieceKind.King else PieceKind.Man
        pieces[Square(square + 1)] = Piece(side, kind)
    }
    return Position(pieces, if (blackToMove) Side.Black else Side.White)
}
