package com.valrifen.checkers.core.domain

/** A piece on the board: which side owns it and its current kind. */
data class Piece(val side: Side, val kind: PieceKind)
