/*
 * Turns one search's inputs into keyword-prefixed lines and parses them back. encode writes level,
 * evaluator, ceiling, seed, one history line per earlier position, then position, with positions
 * in FEN form. decode splits each line at its first space and rebuilds the request. It throws
 * IllegalArgumentException when a field is missing, repeated or malformed.
 */
package com.valrifen.checkers.robot.smart

import com.valrifen.checkers.core.domain.Position
import com.valrifen.checkers.core.pdn.Fen
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Everything one search needs, written as plain lines so it can be handed to the search helper.
 */
data class SearchRequest(
	val settings: LevelSettings,
	val timeCeiling: Duration?,
	val seed: Long,
	val position: Position,
	val history: List<Position>,
	/** Which evaluator the helper must run. */
	val evaluator: String = Evaluation.workerName,
) {

	fun encode(): String = buildList {
		// decode expects exactly three integers here, in the order depthCap, topN, maxGap.
		add("level ${settings.depthCap} ${settings.topN} ${settings.maxGap}")
		add("evaluator $evaluator")
		// A ceiling is written in whole milliseconds, so 1.5 ms is sent as 1.
		add("ceiling ${timeCeiling?.inWholeMilliseconds ?: NONE}")
		add("seed $seed")
		// decode's filter keeps lines in order, so history comes back in the same sequence.
		for (past in history) add("history ${Fen.write(past)}")
		add("position ${Fen.write(position)}")
	}.joinToString("\n")

	companion object {

		/** The wire word for an absent [timeCeiling]. */
		private const val NONE = "none"

		fun decode(text: String): SearchRequest {
			// A list rather than a map, so every repeated history line survives.
			val fields = text.lines().map { line -> line.substringBefore(' ') to line.substringAfter(' ', "") }

			// Exactly one line must carry the key; zero or two both throw.
			fun value(key: String): String =
				fields.singleOrNull { it.first == key }?.second
					?: throw IllegalArgumentException("Request without one '$key': '$text'")

			fun number(key: String): Long =
				value(key).toLongOrNull() ?: throw IllegalArgumentException("Bad $key in '$text'")

			val level = value("level").split(' ').map {
				it.toIntOrNull() ?: throw IllegalArgumentException("Bad level in '$text'")
			}
			if (level.size != 3) throw IllegalArgumentException("Bad level in '$text'")
			val ceilingText = value("ceiling")
			// number("ceiling") reads the same line again, so any text other than "none" must be
			// an integer.
			val ceiling = if (ceilingText == NONE) null else number("ceiling").toDuration(DurationUnit.MILLISECONDS)
			return SearchRequest(
				settings = LevelSettings(level[0], level[1], level[2]),
				timeCeiling = ceiling,
				seed = number("seed"),
				position = Fen.read(value("position")),
				history = fields.filter { it.first == "history" }.map { Fen.read(it.second) },
				evaluator = value("evaluator").ifBlank {
					// Rejects an evaluator line that has nothing after the keyword.
					throw IllegalArgumentException("Bad evaluator in '$text'")
				},
			)
		}
	}
}
