package com.valrifen.checkers.gameserver.network

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * How the reconnect loop paces and times out its attempts.
 */
data class ReconnectTiming(
    val firstBackoff: Duration = 1.toDuration(DurationUnit.SECONDS),
    val maxBackoff: Duration = 30.toDuration(DurationUnit.SECONDS),
    val silence: Duration = 45.toDuration(DurationUnit.SECONDS),
)
