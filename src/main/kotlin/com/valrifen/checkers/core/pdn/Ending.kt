package com.valrifen.checkers.core.pdn

import com.valrifen.checkers.core.domain.GameResult
import kotlin.time.Instant

/** How the game ended, and when. */
data class Ending(
    val result: GameResult,
    val at: Instant,
)
