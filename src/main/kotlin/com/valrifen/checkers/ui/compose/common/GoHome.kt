package com.valrifen.checkers.ui.compose.common

/**
 * Why the player is going Home: [Silently] needs no explanation, [Abandoned] means the game ended
 * without them.
 */
enum class GoHome { Silently, Abandoned }

/** The notice for a game that was ended without the player. */
const val GAME_ABANDONED_MESSAGE = "This game was abandoned"
