package com.valrifen.checkers.core.domain

/** The rank of a piece: a man or a king. */
enum class PieceKind { Man, King }
