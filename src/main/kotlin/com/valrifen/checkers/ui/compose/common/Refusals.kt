package com.valrifen.checkers.ui.compose.common

import co.touchlab.kermit.Logger

import com.valrifen.checkers.gameserver.api.GameplayError
import com.valrifen.checkers.gameserver.api.UnknownGame
import com.valrifen.checkers.gameserver.api.Unreachable

/**
 * Logs why a game refused [request] and says how the screen recovers.
 */
fun Logger.refused(request: String, error: GameplayError): Recovery = when (error) {
    // Without an else branch, a new kind of error will not compile until it is given a recovery.
    GameplayError.WaitingForOpponent, Unreachable -> {
        d("$request refused: $error")
        Recovery.Wait
    }

    // racing another player or a stale state
    GameplayError.StalePly, GameplayError.NotYourTurn, GameplayError.GameOver -> {
        d("$request refused, a race: $error")
        Recovery.Wait
    }

    // Only these two rebuild the screen and log at error level.
    GameplayError.IllegalMove, GameplayError.InvalidSeat -> {
        e("$request refused, our state has drifted from the server's: $error; observing again")
        Recovery.Resubscribe
    }

    UnknownGame -> {
        d("$request refused: $error; going Home")
        Recovery.GoHome
    }
}
