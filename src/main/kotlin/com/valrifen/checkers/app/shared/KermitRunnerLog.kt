package com.valrifen.checkers.app.shared

import co.touchlab.kermit.Logger
import com.valrifen.checkers.robot.core.RunnerLog

/**
 * Forwards robot-runner messages into Kermit. [level] selects the log severity:
 * [RunnerLog.Level.Debug] is logged at Debug and only shows when Kermit's minimum severity is
 * Debug, while [RunnerLog.Level.Error] is logged at Error.
 */
class KermitRunnerLog(
    private val logger: Logger = Logger.withTag("RobotRunner"),
) : RunnerLog {

    /**
     * Messages pass through unchanged. The tag comes from the injected logger, which defaults to
     * "RobotRunner".
     */
    override fun log(level: RunnerLog.Level, message: String) {
        when (level) {
            RunnerLog.Level.Debug -> logger.d { message }
            RunnerLog.Level.Error -> logger.e { message }
        }
    }
}
