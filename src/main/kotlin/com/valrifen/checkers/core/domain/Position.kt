package com.valrifen.checkers.core.domain

/** The contents of the board and the side to move. */
data class Position(
    val pieces: Map<Square, Piece>,
    val sideToMove: Side,
) {
    companion object {
        /**
         * The starting position: Black men on squares 1–12, White men on squares 21–32.
         * Black moves first.
         */
        val Opening: Position = run {
            // Squares 13–20 are left out, so the map holds only occupied squares.
            val black = (1..12).associate { Square(it) to Piece(Side.Black, PieceKind.Man) }
            val white = (21..32).associate { Square(it) to Piece(Side.White, PieceKind.Man) }
            // The square ranges don't overlap, so the map sum keeps all 24 men.
            Position(black + white, Side.Black)
        }
    }
}
