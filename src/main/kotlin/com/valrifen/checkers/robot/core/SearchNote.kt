package com.valrifen.checkers.robot.core

/** What a search produced besides the move: its score and depth. */
data class SearchNote(val score: Int, val depth: Int)
