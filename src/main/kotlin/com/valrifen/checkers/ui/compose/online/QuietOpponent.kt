package com.valrifen.checkers.ui.compose.online

import kotlin.time.Duration.Companion.days
import kotlin.time.Instant

/** How long a game with no move survives before it's deleted. */
internal val IDLE_LIFETIME = 30.days

/** The deletion countdown is shown from this many days before the end. */
internal const val DELETION_WARNING_DAYS = 7

/** The line to show while the opponent hasn't moved for at least a day, or null otherwise. */
internal fun quietOpponentLine(lastActivity: Instant, now: Instant): String? {
    // Truncated to whole days: 23 hours idle gives 0, so no line is shown.
    val idle = (now - lastActivity).inWholeDays.toInt()
    if (idle < 1) return null
    // Floored at 1 so it never reads 0 or negative. For example, 25 idle days gives 5 left, which
    // is inside the warning window.
    val left = (IDLE_LIFETIME.inWholeDays.toInt() - idle).coerceAtLeast(1)
    return if (left <= DELETION_WARNING_DAYS) {
        "No move for $idle days · deleted in $left ${days(left)} if no one moves"
    } else {
        "Last move $idle ${days(idle)} ago"
    }
}

private fun days(count: Int): String = if (count == 1) "day" else "days"
