package com.valrifen.checkers.robot.smart

/**
 * The outcome of one engine search: the path chosen, the depth reached, and every
 * root move it scored.
 */
class SearchResult(
	val path: IntArray,
	val depth: Int,
	val rootScores: List<Pair<IntArray, Int>>,
	/** Positions the whole search evaluated. */
	val nodes: Long = 0,
)
