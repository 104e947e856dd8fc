/*
 * Converts a search helper's answer to and from plain text. Chosen becomes four key-value lines,
 * and Failed becomes one line that starts with "failed ". decode reverses either form.
 */
package com.valrifen.checkers.robot.smart

/**
 * The helper's answer: the chosen reply with its search summary, or a failure.
 * Written as plain lines.
 */
sealed interface SearchReply {

	fun encode(): String

	data class Chosen(
		val path: List<Int>,
		val score: Int,
		val depth: Int,
		val nodes: Long,
	) : SearchReply {

		override fun encode(): String =
			"path ${path.joinToString(" ")}\nscore $score\ndepth $depth\nnodes $nodes"
	}

	data class Failed(val message: String) : SearchReply {

		override fun encode(): String = "failed $message"
	}

	companion object {

		fun decode(text: String): SearchReply {
			// This check runs first, so a failure message may contain any text, including newlines
			// or words such as "path".
			if (text.startsWith("failed ")) return Failed(text.removePrefix("failed "))
			// If a key appears twice, its last line wins. A line with no space maps to an empty
			// value.
			val fields = text.lines().associate { line ->
				line.substringBefore(' ') to line.substringAfter(' ', "")
			}
			val path = fields["path"]?.split(' ')?.map { it.toIntOrNull() }
			val score = fields["score"]?.toIntOrNull()
			val depth = fields["depth"]?.toIntOrNull()
			val nodes = fields["nodes"]?.toLongOrNull()
			// Every field must be present and numeric. A single non-numeric path entry turns the
			// whole reply into Failed; the bad entry is not just dropped.
			if (path != null && path.all { it != null } && score != null && depth != null && nodes != null) {
				return Chosen(path.filterNotNull(), score, depth, nodes)
			}
			return Failed("Unreadable reply: '$text'")
		}
	}
}
