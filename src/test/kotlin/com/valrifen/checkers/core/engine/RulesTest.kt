/*
 * Tests the rules engine and the Game built on it. One test plays first legal moves from the
 * opening until there is a result, checking at each ply that Game's position matches Rules, and
 * then checks Game's refusals. Other tests cover forced multi-jump captures, crowning, threefold
 * repetition, the 40-move rule, and perft counts from the opening.
 */
package com.valrifen.checkers.core.engine

import com.valrifen.checkers.core.domain.DrawReason
import com.valrifen.checkers.core.domain.GameResult
import com.valrifen.checkers.core.domain.Move
import com.valrifen.checkers.core.domain.PieceKind
import com.valrifen.checkers.core.domain.Position
import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.core.domain.Square
import com.valrifen.checkers.core.domain.WinReason
import com.valrifen.checkers.core.pdn.Fen
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class RulesTest {
    /**
     * Builds a move from its square numbers, in order from start to end.
     */
    private fun move(vararg squares: Int) = Move(squares.map(::Square))

    @Test
    fun `a game played through Rules runs to its result`() {
        var game = Game()
        var position = Position.Opening
        // Taking the first legal move at every ply must still reach a result, or this loop would
        // never end.
        while (game.result == null) {
            val move = Rules.legalMoves(position).first()
            position = Rules.play(position, move)
            game = game.play(move)
            assertEquals(position, game.position)
        }
        // A finished game refuses another move with IllegalStateException. An illegal move on a
        // fresh game raises IllegalArgumentException instead.
        assertFailsWith<IllegalStateException> { game.play(game.moves.last()) }
        assertFailsWith<IllegalArgumentException> { Game().play(move(1, 5)) }
        // Black moves 9-13 first, then White resigns, so Black wins. Resigning an already finished
        // game then fails.
        val resigned = Game().play(move(9, 13)).resign(Side.White)
        assertEquals(GameResult.Win(Side.Black, WinReason.OpponentResigned), resigned.result)
        assertFailsWith<IllegalStateException> { resigned.resign(Side.Black) }
    }

    @Test
    fun `captures are forced, multi-jump in full, and a man crowns where the move ends`() {
        // Black is to move with men on 1 and 9 against White on 14 and 23. The jump over 14 must
        // go on over 23, so the double jump is the only legal move, and both the single jump and a
        // quiet move are refused.
        val position = Fen.read("B:W14,23:B1,9")
        assertEquals(listOf(move(9, 18, 27)), Rules.legalMoves(position))
        assertEquals("9x18x27", Rules.legalMoves(position).single().toString())
        assertFailsWith<IllegalArgumentException> { Rules.play(position, move(1, 5)) }
        assertFailsWith<IllegalArgumentException> { Rules.play(position, move(9, 18)) }
        val after = Rules.play(position, move(9, 18, 27))
        // Both white men are captured, leaving White to move with no pieces, which is a win for
        // Black.
        assertEquals("W:W:B1,27", Fen.write(after))
        assertEquals(GameResult.Win(Side.Black, WinReason.OpponentHasNoLegalMove), Game(after).result)

        // The man crowns on 31 and stops, though a king could jump on over 27.
        val crowning = Fen.read("B:W26,27:B22")
        assertEquals(listOf(move(22, 31)), Rules.legalMoves(crowning))
        val crowned = Rules.play(crowning, move(22, 31))
        assertEquals(PieceKind.King, crowned.pieces.getValue(Square(31)).kind)
        // A white man moving onto square 1 crowns too.
        assertEquals(PieceKind.King, Rules.play(Fen.read("W:W6:B32"), move(6, 1)).pieces.getValue(Square(1)).kind)
    }

    @Test
    fun `threefold repetition and the 40-move rule draw`() {
        var game = Game(Fen.read("B:WK32:BK1"))
        // Two rounds of the four-ply king shuffle bring the starting board back after ply 4 and
        // again after ply 8, its third time. The result appears only after the last ply.
        repeat(2) { for ((from, to) in listOf(1 to 6, 32 to 27, 6 to 1, 27 to 32)) {
            assertNull(game.result)
            game = game.play(move(from, to))
        } }
        assertEquals(GameResult.Draw(DrawReason.ThreefoldRepetition), game.result)

        // King moves only, never the same board three times: A moves thrice, then B once.
        val a = listOf(1, 6, 9, 5)
        val b = listOf(3, 8, 11, 7)
        val white = listOf(32, 27, 23, 19, 24, 28)
        game = Game(Fen.read("B:WK32:BK1,K3"))
        // On odd plies White walks a six-square cycle. Black uses cycle a except on every fourth
        // black move, where it uses b: black plies 0, 2 and 4 use a, and ply 6 uses b.
        var (ia, ib) = 0 to 0
        for (ply in 0..<80) {
            assertNull(game.result)
            val (cycle, i) = when {
                ply % 2 == 1 -> white to ply / 2
                ply / 2 % 4 == 3 -> b to ib++
                else -> a to ia++
            }
            game = game.play(move(cycle[i % cycle.size], cycle[(i + 1) % cycle.size]))
        }
        // After 80 plies of king moves only, forty for each side, the game is drawn by the 40-move
        // rule.
        assertEquals(GameResult.Draw(DrawReason.FortyMoveRule), game.result)
    }

    @Test
    fun `perft from the opening matches English draughts`() {
        // These are the counts of positions reached at depths 0 to 6 from the opening.
        assertEquals(listOf(1L, 7, 49, 302, 1469, 7361, 36768), (0..6).map { perft(Position.Opening, it) })
    }
}
