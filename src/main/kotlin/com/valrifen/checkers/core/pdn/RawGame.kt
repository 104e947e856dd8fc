package com.valrifen.checkers.core.pdn

/**
 * The raw parts of one game, before any meaning is attached.
 */
internal class RawGame(
    val tags: Map<String, String>,
    val moves: List<String>,
    /** The game's termination token, if any. `null` when the game ends unannounced. */
    val resultToken: String?,
    /** The first problem seen in this game, if any. `null` for a parseable game. */
    val problem: Rejection?,
    /** Brace comments kept for reading. */
    val comments: List<RawComment>,
)
