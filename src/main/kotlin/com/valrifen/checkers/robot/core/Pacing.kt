package com.valrifen.checkers.robot.core

import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * Decides how long a robot visibly stalls before a move is played.
 */
fun interface Pacing {

    /** The minimum visible stall before this move plays. */
    fun nextMinimum(): Duration

    /**
     * Always returns zero, so no minimum stall is imposed.
     */
    object None : Pacing {
        override fun nextMinimum(): Duration = Duration.ZERO
    }

    /**
     * A human-like stall, picked uniformly between 500 and 1300 ms.
     */
    class Human(private val random: Random = Random.Default) : Pacing {
        /**
         * nextLong excludes its upper bound, so MAX_MS + 1 makes 1300 ms reachable.
         */
        override fun nextMinimum(): Duration =
            random.nextLong(MIN_MS, MAX_MS + 1).milliseconds

        private companion object {
            const val MIN_MS = 500L
            const val MAX_MS = 1300L
        }
    }
}
