/*
 * Builds a GameRecord from a game's tag map using this app's own tags. record fills each field
 * through required and parsed, which pass a missing or unparsable tag to reject. player, ending,
 * selfPlay and instant combine these helpers for each part of the record.
 */
package com.valrifen.checkers.core.pdn

import com.valrifen.checkers.core.domain.Move
import com.valrifen.checkers.core.domain.PlayerKind

/**
 * Tags belonging to this app. A problem with any of these rejects the game.
 */
internal class OurTags(private val tags: Map<String, String>) {
    fun record(moves: List<Move>, notes: Map<Int, EvalNote>): GameRecord =
        GameRecord(
            gameId = required("GameId"),
            black = player("Black"),
            white = player("White"),
            started = instant("UTCDate", "UTCTime"),
            moves = moves,
            ending = ending(),
            selfPlay = selfPlay(),
            notes = notes,
        )

    private fun selfPlay(): SelfPlayTags? {
        // The self-play part is optional: with none of SELF_PLAY_TAGS present it is null, but once
        // any appears, RunId, Seed and a non-negative OpeningPlies must all parse.
        if (SELF_PLAY_TAGS.none(tags::containsKey)) return null
        return SelfPlayTags(
            runId = required("RunId"),
            seed = parsed("Seed") { it.toLongOrNull() },
            openingPlies = parsed("OpeningPlies") { it.toIntOrNull()?.takeIf { n -> n >= 0 } },
        )
    }

    private fun player(side: String): PlayerRecord {
        val kind = parsed("${side}Kind", TagValues::kindOf)
        val levelTag = "${side}Level"
        val level =
            when (kind) {
                // Only a SmartRobot carries a level. For any other kind, a Level tag that is
                // present is itself a problem, and an absent one leaves level null.
                PlayerKind.SmartRobot -> parsed(levelTag, TagValues::levelOf)
                else -> tags[levelTag]?.let { reject(Rejection.BadTag(levelTag, it)) }
            }
        val modelTag = "${side}Model"
        val model =
            tags[modelTag]?.also {
                // A Model tag is optional, but one that is present must not be blank.
                if (it.isBlank()) reject(Rejection.BadTag(modelTag, it))
            }
        return PlayerRecord(name = required(side), kind = kind, level = level, model = model)
    }

    private fun ending(): Ending? {
        val result = required("Result")
        // An unfinished game has no ending, so Termination and the end time are not read.
        if (result == ResultTags.UNFINISHED) return null
        // A finished game must also state how it ended.
        val termination = required("Termination")
        return Ending(
            result = ResultTags.parse(result, termination) ?: reject(Rejection.BadTag("Termination", termination)),
            at = instant("EndUTCDate", "EndUTCTime"),
        )
    }

    /**
     * Both tags must parse on their own; if TagValues.instant still gives null for the pair, the
     * date tag's value is reported.
     */
    private fun instant(dateTag: String, timeTag: String) =
        TagValues.instant(parsed(dateTag, TagValues::dateParts), parsed(timeTag, TagValues::timeParts))
            ?: reject(Rejection.BadTag(dateTag, required(dateTag)))

    private fun required(name: String): String = tags[name] ?: reject(Rejection.MissingTag(name))

    /**
     * A tag that is present but parses to null counts as bad; for example, Seed "12x" gives null
     * from toLongOrNull.
     */
    private fun <T : Any> parsed(name: String, parse: (String) -> T?): T {
        val value = required(name)
        return parse(value) ?: reject(Rejection.BadTag(name, value))
    }
}
