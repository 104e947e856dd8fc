package com.valrifen.checkers.robot.smart

import com.valrifen.checkers.core.domain.Level

/**
 * The skill knobs searchers read, derived from a [Level].
 *
 * Each [Level] is expressed in three search dimensions:
 *  - [depthCap]: the deepest ply to return an answer from.
 *  - [topN]: how many near-best root moves to choose among (top-1 is the engine's best line).
 *  - [maxGap]: the largest loss versus the best move (in evaluation points) a chosen move
 *    may carry.
 */
data class LevelSettings(
    val depthCap: Int,
    val topN: Int,
    val maxGap: Int,
) {
    init {
        // Rejects unusable knobs at construction. maxGap = 0 still admits moves that tie the best.
        require(depthCap >= 1 && topN >= 1 && maxGap >= 0) { "Bad Level settings: $this" }
    }

    companion object {
        /** The knobs for a difficulty [level]. */
        fun of(level: Level): LevelSettings =
            when (level) {
                // Easy chooses among up to 4 moves, each at most 150 points (one and a half men)
                // worse than the best.
                Level.Easy -> LevelSettings(depthCap = 2, topN = 4, maxGap = 150)
                Level.Medium -> LevelSettings(depthCap = 4, topN = 3, maxGap = 60)
                Level.Hard -> LevelSettings(depthCap = 6, topN = 2, maxGap = 20)
                // With topN = 1 and maxGap = 0, Expert always plays the single best move found.
                Level.Expert -> LevelSettings(depthCap = 10, topN = 1, maxGap = 0)
            }
    }
}
