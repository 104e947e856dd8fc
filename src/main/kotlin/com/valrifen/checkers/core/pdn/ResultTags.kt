package com.valrifen.checkers.core.pdn

import com.valrifen.checkers.core.domain.DrawReason
import com.valrifen.checkers.core.domain.GameResult
import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.core.domain.WinReason

/**
 * The paired `Result` tag and `Termination` code for each game result.
 *
 * PDN carries an outcome as two values. The `Result` tag says who won; the `Termination`
 * code says why it ended. Neither alone is enough to rebuild [GameResult], so both are
 * read together.
 */
object ResultTags {
    /** The `Result` value for a game still in progress. */
    const val UNFINISHED = "*"

    /** Every `Termination` code the importer recognizes, mapped to the reason it records. */
    private val TERMINATIONS: Map<String, Any> =
        (DrawReason.entries.map { termination(GameResult.Draw(it)) to it } +
            WinReason.entries.map { termination(GameResult.Win(Side.Black, it)) to it })
            .toMap()

    /**
     * "1-0" means Black won, so Black is the first side in the score.
     */
    private const val BLACK_WON = "1-0"
    private const val WHITE_WON = "0-1"
    private const val DRAW = "1/2-1/2"

    /** The `Result` tag value for [result], or [UNFINISHED] when there is no result yet. */
    fun result(result: GameResult?): String = when (result) {
        null -> UNFINISHED
        is GameResult.Draw -> DRAW
        is GameResult.Win -> if (result.winner == Side.Black) BLACK_WON else WHITE_WON
    }

    /** The `Termination` code naming [result]'s reason. */
    fun termination(result: GameResult): String = when (result) {
        is GameResult.Draw -> when (result.reason) {
            // These strings are also the keys parse reads back through TERMINATIONS, so renaming
            // one changes which records import. All four must stay distinct, since toMap keeps
            // only the last reason for a repeated code.
            DrawReason.ThreefoldRepetition -> "threefold repetition"
            DrawReason.FortyMoveRule -> "40-move rule"
        }
        is GameResult.Win -> when (result.reason) {
            WinReason.OpponentHasNoLegalMove -> "no legal move"
            WinReason.OpponentResigned -> "resignation"
        }
    }

    /**
     * Rebuild the outcome a `Result` value and `Termination` code record together, or null
     * when the two do not agree or the code is not one the importer recognizes.
     */
    fun parse(result: String, termination: String): GameResult? {
        // An unrecognized code returns null before the result is checked, so "*" never yields a
        // result.
        val reason = TERMINATIONS[termination] ?: return null
        // The result must match the kind of reason: "1-0" with "40-move rule" gives null.
        return when {
            result == DRAW && reason is DrawReason -> GameResult.Draw(reason)
            result == BLACK_WON && reason is WinReason -> GameResult.Win(Side.Black, reason)
            result == WHITE_WON && reason is WinReason -> GameResult.Win(Side.White, reason)
            else -> null
        }
    }
}
