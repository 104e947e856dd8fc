package com.valrifen.checkers.robot.core

/** Where the runner reports refused moves. */
interface RunnerLog {
    /** How much a message matters. */
    enum class Level { Debug, Error }

    /**
     * Called once per refused move: Debug when the stream will move on, Error when observing
     * again.
     */
    fun log(level: Level, message: String)

    /** Prints error-level messages to standard output and drops the rest. */
    object Console : RunnerLog {
        override fun log(level: Level, message: String) {
            if (level == Level.Error) println("RobotRunner: $message")
        }
    }
}
