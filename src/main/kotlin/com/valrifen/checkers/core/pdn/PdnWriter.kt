/*
 * Serialises a GameRecord into one PDN game: tag pairs, a blank line, then a single movetext line
 * ending in the result token. Tags are emitted in a fixed order, and optional ones appear only
 * when their data exists. RecordVersion is always last, so the reader treats the output as its
 * own. Movetext replays the moves through Game, so each move can be checked against the legal
 * moves at its position.
 */
package com.valrifen.checkers.core.pdn

import com.valrifen.checkers.core.domain.Move
import com.valrifen.checkers.core.engine.Game
import com.valrifen.checkers.core.engine.Rules

/** Writes the library's own PDN. */
object PdnWriter {

    fun write(record: GameRecord): String {
        return buildString {
            for ((key, value) in tags(record)) {
                // A quote or backslash in the value is escaped, as the reader's tag pattern expects.
                append("[$key \"${value.replace("\\", "\\\\").replace("\"", "\\\"")}\"]").append('\n')
            }
            // The blank line separates the tag section from the movetext.
            append('\n')
            append(movetext(record)).append('\n')
        }
    }

    private fun tags(record: GameRecord) = buildList {
        val ending = record.ending
        add("GameType" to GAME_TYPE)
        add("Black" to record.black.name)
        add("White" to record.white.name)
        add("BlackType" to TagValues.type(record.black.kind))
        add("WhiteType" to TagValues.type(record.white.kind))
        add("BlackKind" to TagValues.kind(record.black.kind))
        add("WhiteKind" to TagValues.kind(record.white.kind))
        record.black.level?.let { add("BlackLevel" to TagValues.level(it)) }
        record.white.level?.let { add("WhiteLevel" to TagValues.level(it)) }
        record.black.model?.let { add("BlackModel" to it) }
        record.white.model?.let { add("WhiteModel" to it) }
        add("Result" to ResultTags.result(ending?.result))
        // Termination and the end time appear only for a game that has ended, but Result is
        // written either way from a possibly null result.
        ending?.let { add("Termination" to ResultTags.termination(it.result)) }
        add("UTCDate" to TagValues.date(record.started))
        add("UTCTime" to TagValues.time(record.started))
        ending?.let {
            add("EndUTCDate" to TagValues.date(it.at))
            add("EndUTCTime" to TagValues.time(it.at))
        }
        add("GameId" to record.gameId)
        // These names match SELF_PLAY_TAGS in the reader's file.
        record.selfPlay?.let {
            add("RunId" to it.runId)
            add("Seed" to it.seed.toString())
            add("OpeningPlies" to it.openingPlies.toString())
        }
        add("RecordVersion" to TagValues.RECORD_VERSION)
    }

    private fun movetext(record: GameRecord): String {
        val tokens = mutableListOf<String>()
        var game = Game()
        record.moves.forEachIndexed { ply, move ->
            if (ply % 2 == 0) tokens += "${ply / 2 + 1}."
            val legal = Rules.legalMoves(game.position)
            // The short form is kept unless another legal move shares both ends.
            val ambiguous = legal.count { it.from == move.from && it.to == move.to } > 1
            tokens += if (ambiguous) move.toString() else move.toShortString()
            // Notes are keyed by zero-based ply, the same index the reader rebuilds as afterPly
            // minus one.
            record.notes[ply]?.let { tokens += EvalComments.write(it) }
            // The game advances only after the legal moves for this ply have been read.
            game = game.play(move)
        }
        tokens += ResultTags.result(record.ending?.result)
        return tokens.joinToString(" ")
    }

    private fun Move.toShortString(): String =
        "${from.value}${if (isCapture) "x" else "-"}${to.value}"
}

const val GAME_TYPE = "21"
