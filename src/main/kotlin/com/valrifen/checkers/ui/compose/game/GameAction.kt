package com.valrifen.checkers.ui.compose.game

import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.core.domain.Square

/** User events emitted by the screen. */
sealed interface GameAction {
    /**
     * Selecting a square on the board; the target square travels with the event.
     */
    data class TapSquare(val square: Square) : GameAction
    /**
     * Carries the side that resigns; ConfirmResign and CancelResign carry no side.
     */
    data class Resign(val side: Side) : GameAction
    data object ConfirmResign : GameAction
    data object CancelResign : GameAction
    data object PlayAgain : GameAction
    /** Fired when the game screen is opened. */
    data object GameOpened : GameAction

    /** Fired when a board move animation finishes. */
    data object MoveAnimated : GameAction

    /** Fired when the move list is shown. */
    data object MoveListShown : GameAction

    /** Retries a move that failed to send. */
    data object RetryMove : GameAction

    /** Shares the online invite. */
    data object ShareInvite : GameAction

    /** Copies the invite code. */
    data object CopyCode : GameAction

    /** Starts cancelling the invite; needs confirmation. */
    data object CancelInvite : GameAction

    /** Confirms cancelling the invite. */
    data object ConfirmCancelInvite : GameAction

    /** Dismisses the cancellation and keeps waiting for the opponent. */
    data object KeepWaiting : GameAction

    /** Fired once the current notice has been shown. */
    data object NoticeShown : GameAction
}
