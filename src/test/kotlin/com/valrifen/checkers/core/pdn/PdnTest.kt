/*
 * Tests the game record format and the position notation. A shared record is written and read
 * back, alone and next to an unfinished copy and a foreign game. The record holds twelve plies of
 * first legal moves, both players, a start time, an ending, self-play tags and eval notes.
 * Malformed text must map to one exact Rejection reason, and readAll must keep reading after a
 * rejected game. Position notation is checked for the opening, whitespace, side order, kings and
 * malformed input.
 */
package com.valrifen.checkers.core.pdn

import com.valrifen.checkers.core.domain.GameResult
import com.valrifen.checkers.core.domain.Level
import com.valrifen.checkers.core.domain.Move
import com.valrifen.checkers.core.domain.Piece
import com.valrifen.checkers.core.domain.PieceKind
import com.valrifen.checkers.core.domain.PlayerKind
import com.valrifen.checkers.core.domain.Position
import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.core.domain.Square
import com.valrifen.checkers.core.domain.WinReason
import com.valrifen.checkers.core.engine.Rules
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlin.time.Instant

class PdnTest {
    // Twelve plies of first legal moves, captures among them.
    private val moves = buildList<Move> {
        var position = Position.Opening
        // Each ply records the first legal move and then advances the position, so the moves form
        // a legal game from the opening.
        repeat(12) { Rules.legalMoves(position).first().also { add(it); position = Rules.play(position, it) } }
    }

    private val record = GameRecord(
        gameId = "g-1",
        black = PlayerRecord("Ann", PlayerKind.Human),
        white = PlayerRecord("Smart", PlayerKind.SmartRobot, Level.Hard, "model-7"),
        started = Instant.parse("2024-05-06T07:08:09Z"),
        moves = moves,
        ending = Ending(GameResult.Win(Side.White, WinReason.OpponentResigned), Instant.parse("2024-05-06T08:00:00Z")),
        selfPlay = SelfPlayTags("run", 42, 2),
        notes = mapOf(0 to EvalNote(-12, 5), 11 to EvalNote(30, 8)),
    )

    @Test
    fun `written games read back, ours and foreign`() {
        // The unfinished copy drops the ending, the self-play tags and the notes, so the optional
        // parts are exercised.
        val unfinished = record.copy(ending = null, selfPlay = null, notes = emptyMap())
        val foreign = "[Event \"club\"]\n1. 11-15 23-19 2. 8-11 *"
        // Three games joined by newlines must come back as three separate games, in order.
        val games = Pdn.readAll(Pdn.write(record) + "\n" + Pdn.write(unfinished) + "\n" + foreign).toList()
        assertEquals(
            listOf(
                PdnGame.Ours(record),
                PdnGame.Ours(unfinished),
                PdnGame.Foreign(mapOf("Event" to "club"), listOf("11-15", "23-19", "8-11").map(::move), "*"),
            ),
            games,
        )
        assertEquals(PdnGame.Ours(record), Pdn.read(Pdn.write(record)))
        // Quotes and a backslash in a player name must survive a write and a read.
        val quoted = record.copy(black = PlayerRecord("Ann \"Fox\" \\ Lee", PlayerKind.Human))
        assertEquals(PdnGame.Ours(quoted), Pdn.read(Pdn.write(quoted)))
        // This checks that the shared record really contains a capture.
        assertTrue(moves.any { it.isCapture })
    }

    @Test
    fun `malformed games are rejected, and reading goes on`() {
        val text = Pdn.write(record)
        val cases = mapOf(
            text.replace("\"21\"", "\"20\"") to Rejection.WrongGameType("20"),
            text.replace("[RecordVersion \"2\"]", "[RecordVersion \"9\"]") to Rejection.UnknownRecordVersion("9"),
            text.replace("[GameId \"g-1\"]\n", "") to Rejection.MissingTag("GameId"),
            text.replace("\"resignation\"", "\"bored\"") to Rejection.BadTag("Termination", "bored"),
            text.replace("\"Smart Robot\"", "\"Robot\"") to Rejection.BadTag("WhiteKind", "Robot"),
            text.replace("\"07:08:09\"", "\"7:08\"") to Rejection.BadTag("UTCTime", "7:08"),
            text.replace("{[%eval -12 5]}", "{[%eval x 5]}") to Rejection.BadMoveComment(1, "[%eval x 5]"),
            "1. 11-14 *" to Rejection.IllegalMove(1, "11-14"),
            "1. 11-15 22x15 *" to Rejection.IllegalMove(2, "22x15"),
            "1. 11-1a *" to Rejection.Unreadable("11-1a"),
            "[Event club]\n1. 11-15 *" to Rejection.Unreadable("[Event club]"),
            "" to Rejection.Unreadable(""),
        )
        // The text itself is the assertion message, so a failure names the case that broke.
        for ((pdn, reason) in cases) assertEquals(PdnGame.Rejected(reason), Pdn.read(pdn), pdn)
        // A rejected game at the front does not stop the valid game after it from being read.
        assertEquals(
            listOf(PdnGame.Rejected(Rejection.IllegalMove(1, "11-14")), PdnGame.Ours(record)),
            Pdn.readAll("1. 11-14 *\n" + text).toList(),
        )
    }

    @Test
    fun `position notation writes, reads back, and rejects malformed text`() {
        // The opening writes as Black to move, with White on 21 to 32 and Black on 1 to 12.
        assertEquals("B:W" + (21..32).joinToString(",") + ":B" + (1..12).joinToString(","), Fen.write(Position.Opening))
        assertEquals(Position.Opening, Fen.read(Fen.write(Position.Opening)))
        // Surrounding spaces are accepted, and so is Black listed before White. Writing puts White
        // first, as the next assertion shows.
        val position = Fen.read(" W:B5:WK22,27 ")
        assertEquals(
            Position(
                mapOf(
                    Square(5) to Piece(Side.Black, PieceKind.Man),
                    Square(22) to Piece(Side.White, PieceKind.King),
                    Square(27) to Piece(Side.White, PieceKind.Man),
                ),
                Side.White,
            ),
            position,
        )
        assertEquals("W:WK22,27:B5", Fen.write(position))
        // The rejected inputs are: a missing side, an unknown turn letter, a side given twice, a
        // square past 32, a K with no square, a repeated square, one square for both sides, and a
        // non-number.
        for (bad in listOf("B:W1", "X:W1:B2", "B:W1:W2", "B:W33:B2", "B:WK:B2", "B:W1,1:B2", "B:W1:B1", "B:Wa:B2")) {
            assertFailsWith<IllegalArgumentException>(bad) { Fen.read(bad) }
        }
    }

    /**
     * Builds a move from dash-separated square numbers, the form the foreign game's moves take.
     */
    private fun move(text: String) = Move(text.split('-').map { Square(it.toInt()) })
}
