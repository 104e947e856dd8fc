package com.valrifen.checkers.core.pdn

/**
 * Encodes [EvalNote]s as comments of the form `{[%eval <score> <depth>]}`.
 */
internal object EvalComments {
    fun write(note: EvalNote): String = "{[%eval ${note.score} ${note.depth}]}"

    /**
     * Reads the eval notes in one comment, which may carry other commands
     * that are ignored. Null when an eval command in it cannot be parsed.
     */
    fun read(comment: String): List<EvalNote>? {
        val notes = mutableListOf<EvalNote>()
        for (tag in COMMAND.findAll(comment)) {
            if (tag.groupValues[1] != "eval") continue
            // The command runs to the first ']' after its tag; with none, the comment is malformed
            // and the whole read fails.
            val end = comment.indexOf(']', tag.range.first)
            if (end < 0) return null
            val command = comment.substring(tag.range.first, end + 1)
            val match = EVAL.matchEntire(command) ?: return null
            val (score, depth) = match.destructured
            notes += EvalNote(score.toIntOrNull() ?: return null, depth.toIntOrNull() ?: return null)
        }
        return notes
    }

    private val COMMAND = Regex("""\[%(\w+)""")
    /**
     * Score may be negative; depth may not, matching EvalNote's rule.
     */
    private val EVAL = Regex("""\[%eval\s+(-?\d+)\s+(\d+)\s*]""")
}
