package com.valrifen.checkers.ui.compose.common

/**
 * What a screen presenting a game should do after the game behind it refuses a request.
 */
enum class Recovery {
    /** Leave the state be. */
    Wait,

    /** The screen has drifted from the game, rebuild it from a fresh observation. */
    Resubscribe,

    /** The game is unknown, going back is all that is left. */
    GoHome,
}
