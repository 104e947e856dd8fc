package com.valrifen.checkers.ui.compose.game

import com.valrifen.checkers.core.domain.GameResult
import com.valrifen.checkers.core.domain.Move
import com.valrifen.checkers.core.domain.Position

/**
 * Everything a board frame needs.
 */
data class Shown(
    val position: Position,
    val ply: Int,
    val legalMoves: List<Move>,
    val lastMove: Move?,
    val result: GameResult?,
)
