package com.valrifen.checkers.gameserver.api

import com.valrifen.checkers.core.domain.GameResult
import com.valrifen.checkers.core.domain.Side
import kotlin.time.Instant

/** A lightweight, observer-facing snapshot of a game. */
data class GameSummary(
    val black: PlayerInfo,
    val white: PlayerInfo,
    val ply: Int,
    val sideToMove: Side,
    val waitingForOpponent: Boolean,
    val result: GameResult?,
    val lastActivity: Instant?,
)
