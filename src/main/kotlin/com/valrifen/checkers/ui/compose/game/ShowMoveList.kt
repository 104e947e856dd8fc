/*
 * Tells the given view model that the move list has been shown.
 */
package com.valrifen.checkers.ui.compose.game

fun showMoveList(viewModel: GameViewModel) {
    viewModel.onAction(GameAction.MoveListShown)
}
