/*
 * On the JVM, builds a Search from the arguments and wraps it in DirectSearchHost.
 */
package com.valrifen.checkers.robot.smart

import kotlin.random.Random
import kotlin.time.Duration

internal fun searchHost(
    settings: LevelSettings,
    random: Random,
    timeCeiling: Duration?,
    evaluator: Evaluator,
): SearchHost = DirectSearchHost(Search(settings, random, timeCeiling, evaluator))
