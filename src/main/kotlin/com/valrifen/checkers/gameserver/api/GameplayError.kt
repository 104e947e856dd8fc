package com.valrifen.checkers.gameserver.api

/**
 * Reasons a gameplay call fails.
 */
sealed interface GameplayError {
    /** Seat doesn't refer to a real participant of this game. */
    data object InvalidSeat : GameplayError, OnlineHostingError

    /** Seat is not the caller's turn. */
    data object NotYourTurn : GameplayError

    /** The previous ply id doesn't match the server's current tip. */
    data object StalePly : GameplayError

    /** The move is disallowed by game rules. */
    data object IllegalMove : GameplayError

    /** The game has already ended; no further plies will be accepted. */
    data object GameOver : GameplayError

    /** The opponent hasn't moved yet; the caller may poll again. */
    data object WaitingForOpponent : GameplayError
}
