package com.valrifen.checkers.core.pdn

/**
 * Slices PDN text into tags, movetext, comments and result tokens. A game ends at its result
 * token, at a tag that follows movetext, or at the end of the text.
 */
internal class Lexer(private val text: String) {
    private var i = 0

    /** The games in [text], read lazily one at a time. */
    fun games(): Sequence<RawGame> = generateSequence { nextGame() }

    private fun nextGame(): RawGame? {
        val tags = LinkedHashMap<String, String>()
        val moves = ArrayList<String>()
        val comments = ArrayList<RawComment>()
        var problem: Rejection? = null
        while (i < text.length) {
            val c = text[i]
            when {
                c.isWhitespace() -> i++
                c == '{' -> {
                    val close = text.indexOf('}', i)
                    val end = if (close < 0) text.length else close
                    comments += RawComment(moves.size, text.substring(i + 1, end))
                    // An unclosed comment swallows the rest of the text, and minOf stops i from
                    // passing text.length.
                    i = minOf(end + 1, text.length)
                }
                c == '[' -> {
                    // A tag after movetext starts the next game. Breaking leaves i on the '[' so
                    // the next call reads it as that game's first tag.
                    if (moves.isNotEmpty()) break
                    val close = text.indexOf(']', i)
                    // With no closing bracket the tag runs to the end of the text, and i lands
                    // exactly on text.length.
                    val end = if (close < 0) text.length - 1 else close
                    val tag = text.substring(i, end + 1)
                    val match = TAG.matchEntire(tag)
                    if (match == null) {
                        // Only the first unreadable tag is kept. Reading goes on so the rest of
                        // the game is still consumed.
                        problem = problem ?: Rejection.Unreadable(tag)
                    } else {
                        // The writer escapes a quote or backslash in the value; this undoes it.
                        tags[match.groupValues[1]] = match.groupValues[2].replace(Regex("""\\(["\\])"""), "$1")
                    }
                    i = end + 1
                }
                else -> {
                    val token = nextToken()
                    if (token in RESULT_TOKENS) return RawGame(tags, moves, token, problem, comments)
                    if (!MOVE_NUMBER.matches(token)) moves += token
                }
            }
        }
        // Comments alone do not make a game. Returning null ends the sequence.
        return if (tags.isEmpty() && moves.isEmpty() && problem == null) {
            null
        } else {
            // The game ran out without a result token.
            RawGame(
                tags = tags,
                moves = moves,
                resultToken = null,
                problem = problem,
                comments = comments,
            )
        }
    }

    private fun nextToken(): String {
        val start = i
        // This always advances at least one character, because the caller has already ruled out
        // whitespace, '{' and '['.
        while (i < text.length && !text[i].isWhitespace() && text[i] != '{' && text[i] != '[') i++
        return text.substring(start, i)
    }
}
