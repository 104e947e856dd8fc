/*
 * Turns PDN text into a lazy sequence of PdnGame values. The lexer splits the text into raw games,
 * and each raw game is checked and interpreted. Any rejection thrown along the way becomes
 * PdnGame.Rejected for that game only. A missing RecordVersion yields a Foreign game, while a
 * readable one yields Ours with its eval notes. Moves are replayed from the opening position, and
 * each token must match exactly one legal move.
 */
package com.valrifen.checkers.core.pdn

import com.valrifen.checkers.core.domain.Move
import com.valrifen.checkers.core.domain.Position
import com.valrifen.checkers.core.engine.Rules

/** Reads the library's own PDNs back: strict about our schema, tolerant of foreign fields. */
object PdnReader {

    /**
     * Sequence.map is lazy, so each game is interpreted only when the caller consumes it.
     */
    fun readAll(text: String): Sequence<PdnGame> = Lexer(text).games().map(::interpret)

    private fun interpret(raw: RawGame): PdnGame =
        try {
            // A problem the lexer already found rejects the game before any tag is read.
            raw.problem?.let(::reject)
            interpretTags(raw)
        } catch (rejected: RejectedException) {
            PdnGame.Rejected(rejected.reason)
        }

    // Our files carry RecordVersion, foreign ones don't.
    private fun interpretTags(raw: RawGame): PdnGame {
        raw.tags["GameType"]?.let {
            if (it != GAME_TYPE) reject(Rejection.WrongGameType(it))
        }
        val version = raw.tags["RecordVersion"]
        if (version != null && version !in TagValues.READABLE_RECORD_VERSIONS) {
            reject(Rejection.UnknownRecordVersion(version))
        }
        val moves = resolveMoves(raw.moves)
        return if (version == null) {
            // A foreign result comes from the movetext's result token first, then the Result tag,
            // and otherwise falls back to unfinished.
            PdnGame.Foreign(
                tags = raw.tags,
                moves = moves,
                result = raw.resultToken ?: raw.tags["Result"] ?: ResultTags.UNFINISHED,
            )
        } else {
            PdnGame.Ours(OurTags(raw.tags).record(moves, notes(raw.comments)))
        }
    }

    private fun notes(comments: List<RawComment>): Map<Int, EvalNote> =
        buildMap {
            for (comment in comments) {
                val rejection = Rejection.BadMoveComment(comment.afterPly, comment.text)
                // Comment text that EvalComments can't read rejects the whole game.
                val parsed = EvalComments.read(comment.text) ?: reject(rejection)
                // A comment after half-move n annotates move n-1; ply 0 has no move.
                val moveIndex = comment.afterPly - 1
                for (evalNote in parsed) {
                    // For example, a comment at afterPly 3 lands on move index 2. A second note
                    // for that index, or any note at ply 0, rejects the game, because put returns
                    // the earlier note.
                    if (comment.afterPly == 0 || put(moveIndex, evalNote) != null) reject(rejection)
                }
            }
        }

    private fun resolveMoves(tokens: List<String>): List<Move> {
        var position = Position.Opening
        val played = mutableListOf<Move>()
        tokens.forEachIndexed { index, token ->
            val ply = index + 1
            // A token such as 9-13 or 22x15x8 splits on both separators into square numbers, and
            // any non-numeric piece rejects it.
            val path = token.split('-', 'x').map { it.toIntOrNull() ?: reject(Rejection.Unreadable(token)) }
            val matches = Rules.legalMoves(position).filter { move ->
                val coords = move.path.map { it.value }
                when (path.size) {
                    // A two-number token matches by its ends alone, so 22x8 can name a jump
                    // through 15, while a longer token must equal the whole path.
                    2 -> coords.first() == path.first() && coords.last() == path.last()
                    else -> coords == path
                }
            }
            // A short token that fits two legal moves is ambiguous, and the ply in the rejection
            // counts from 1.
            when (matches.size) {
                0 -> reject(Rejection.IllegalMove(ply, token))
                1 -> {
                    val move = matches.single()
                    position = Rules.play(position, move)
                    played += move
                }
                else -> reject(Rejection.AmbiguousMove(ply, token))
            }
        }
        return played
    }
}

internal fun reject(reason: Rejection): Nothing = throw RejectedException(reason)

// A tag pair: a name and a quoted value that may hold backslash escapes.
internal val TAG = Regex("""\[\s*([A-Za-z0-9_]+)\s+"((?:[^"\\]|\\.)*)"\s*]""")

internal val SELF_PLAY_TAGS = listOf("RunId", "Seed", "OpeningPlies")

/**
 * Matches a move number such as 12. or a continuation such as 12...
 */
internal val MOVE_NUMBER = Regex("""\d+\.(\.\.)?""")

internal val RESULT_TOKENS = setOf("1-0", "0-1", "1/2-1/2", "0-0", "*")
