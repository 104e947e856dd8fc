package com.valrifen.checkers.core.pdn

import com.valrifen.checkers.core.domain.Level
import com.valrifen.checkers.core.domain.PlayerKind
import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * Native-tag vocabulary. These strings are the on-disk format.
 */
object TagValues {
    /**
     * The *record* revision of the tag vocabulary.
     */
    const val RECORD_VERSION = "2"

    /**
     * Every RECORD_VERSION a reader must still understand.
     */
    val READABLE_RECORD_VERSIONS: Set<String> = setOf("1", "2")

    /**
     * Every robot kind maps to "program", so this tag alone cannot recover the kind.
     */
    fun type(kind: PlayerKind): String = if (kind == PlayerKind.Human) "human" else "program"

    /**
     * These exact strings are stored and matched by kindOf, so renaming one breaks reading
     * existing records.
     */
    fun kind(kind: PlayerKind): String = when (kind) {
        PlayerKind.Human -> "Human"
        PlayerKind.RandomRobot -> "Random Robot"
        PlayerKind.SmartRobot -> "Smart Robot"
        PlayerKind.NeuralRobot -> "Neural Robot"
    }

    /** Inverse of kind; null for an unknown name. */
    fun kindOf(value: String): PlayerKind? = PlayerKind.entries.firstOrNull { kind(it) == value }

    /** Lowercase. */
    fun level(level: Level): String = level.name.lowercase()

    /**
     * Matches only the lowercase form, so a capitalised name gives null.
     */
    fun levelOf(value: String): Level? = Level.entries.firstOrNull { level(it) == value }

    /** UTC. `Date` is `YYYY.MM.DD`; `Time` is `HH:MM:SS`. */
    fun date(instant: Instant): String = instant.toLocalDateTime(TimeZone.UTC).let {
        "${it.year}.${pad(it.month.ordinal + 1)}.${pad(it.day)}"
    }

    /**
     * Fractions of a second are dropped, so a round trip loses them.
     */
    fun time(instant: Instant): String = instant.toLocalDateTime(TimeZone.UTC).let {
        "${pad(it.hour)}:${pad(it.minute)}:${pad(it.second)}"
    }

    /** Parses back to (year, month, day), or null if the shape is wrong. */
    fun dateParts(value: String): List<Int>? = DATE.matchEntire(value)?.destructured?.toList()?.map { it.toInt() }

    /** Parses back to (hour, minute, second), or null if the shape is wrong. */
    fun timeParts(value: String): List<Int>? = TIME.matchEntire(value)?.destructured?.toList()?.map { it.toInt() }

    /**
     * Builds an instant from UTC date parts produced by dateParts, with
     * time parts from timeParts. Null if the parts are not
     * a real calendar moment.
     */
    fun instant(
        date: List<Int>,
        time: List<Int>,
    ): Instant? = runCatching {
        // Out-of-range fields such as month 13 or February 30 throw, as do lists shorter than
        // three; runCatching turns both into null.
        LocalDateTime(date[0], date[1], date[2], time[0], time[1], time[2]).toInstant(TimeZone.UTC)
    }.getOrNull()

    private fun pad(n: Int) = n.toString().padStart(2, '0')

    /**
     * Exactly four year digits: date writes year 999 as "999.01.01", which this rejects.
     */
    private val DATE = Regex("""(\d{4})\.(\d{2})\.(\d{2})""")
    private val TIME = Regex("""(\d{2}):(\d{2}):(\d{2})""")
}
