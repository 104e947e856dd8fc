package com.valrifen.checkers.ui.compose.movelist

import com.valrifen.checkers.core.domain.Move
import com.valrifen.checkers.ui.compose.common.GoHome

/**
 * The history panel's rendering seam: the applied moves in order, and a
 * [GoHome] signal for the shell.
 *
 * @property moves the game's applied moves in the order played.
 * @property goHome `null` while a game is being viewed; a [GoHome] when the
 *   shell must leave, e.g. because the game was abandoned elsewhere
 *   ([GoHome.Abandoned]).
 */
public data class MoveListUiState(
    val moves: List<Move> = emptyList(),
    val goHome: GoHome? = null,
)
