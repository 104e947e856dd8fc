package com.valrifen.checkers.ui.compose.game

import com.valrifen.checkers.core.domain.Square

/** A nudge: the squares it applies to, and its count. */
data class BoardNudge(val movable: Set<Square>, val count: Int)
