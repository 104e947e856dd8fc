package com.valrifen.checkers.core.pdn

/**
 * Returning Nothing lets callers write "?: reject(...)" in expressions.
 */
internal fun reject(reason: Rejection): Nothing = throw RejectedException(reason)

// A tag pair: a name and a quoted value that may hold backslash escapes.
internal val TAG = Regex("""\[\s*([A-Za-z0-9_]+)\s+"((?:[^"\\]|\\.)*)"\s*]""")

internal val SELF_PLAY_TAGS = listOf("RunId", "Seed", "OpeningPlies")

internal val MOVE_NUMBER = Regex("""\d+\.(\.\.)?""")

internal val RESULT_TOKENS = setOf("1-0", "0-1", "1/2-1/2", "0-0", "*")
