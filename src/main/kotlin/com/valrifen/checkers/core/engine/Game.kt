package com.valrifen.checkers.core.engine

import com.valrifen.checkers.core.domain.DrawReason
import com.valrifen.checkers.core.domain.GameResult
import com.valrifen.checkers.core.domain.Move
import com.valrifen.checkers.core.domain.Position
import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.core.domain.WinReason

private const val REPETITIONS_TO_DRAW = 3
private const val PLIES_TO_DRAW = 80

/**
 * A record of play from [start]: the moves made, the resulting position, and the result once the
 * game is over.
 */
public class Game private constructor(
    public val start: Position,
    public val moves: List<Move>,
    private val sinceIrreversible: List<Board>,
    resignation: GameResult?,
) {
    private val board: Board get() = sinceIrreversible.last()

    /** The position after every played move. */
    public val position: Position = board.toPosition()

    /**
     * Computed once per Game, since every Game is immutable.
     */
    private val legalPaths: List<IntArray> = board.legalMoves()

    /**
     * How the game ended: a recorded resignation, else the side to move having no legal move, else a
     * draw by threefold repetition or after 80 plies without an irreversible move; null while play
     * can continue.
     */
    public val result: GameResult? = resignation ?: if (legalPaths.isEmpty()) {
        // Having no legal move is checked before any draw, so it wins even on a repeated board.
        GameResult.Win(position.sideToMove.opponent, WinReason.OpponentHasNoLegalMove)
    } else {
        when {
            // Board equality includes the side to move; the count includes the current board.
            sinceIrreversible.count { it == board } >= REPETITIONS_TO_DRAW -> GameResult.Draw(DrawReason.ThreefoldRepetition)
            // Plies since the window's first board; 80 plies is 40 moves per side.
            sinceIrreversible.size - 1 >= PLIES_TO_DRAW -> GameResult.Draw(DrawReason.FortyMoveRule)
            else -> null
        }
    }

    public constructor(start: Position = Position.Opening) : this(start, emptyList(), listOf(start.toBoard()), null)

    /** Play [move], which must be legal, returning the updated Game. */
    public fun play(move: Move): Game {
        checkInProgress()
        val path = move.path.map { it.value - 1 }.toIntArray()
        // Only paths from the current legal list reach `Board.play`, which does no checking.
        require(legalPaths.any { it.contentEquals(path) }) { "Illegal Move $move" }
        val next = board.play(path)
        // A capture or a man move restarts the repetition window; only a king move extends it.
        val irreversible = move.isCapture || !(board.kings has path.first())
        return Game(
            start = start,
            moves = moves + move,
            sinceIrreversible = if (irreversible) listOf(next) else sinceIrreversible + next,
            resignation = null,
        )
    }

    /** End the game by resignation: [side] yields and the opponent wins. */
    public fun resign(side: Side): Game {
        checkInProgress()
        // Keeps moves and history; the set result makes later plays and resignations fail.
        return Game(start, moves, sinceIrreversible, GameResult.Win(side.opponent, WinReason.OpponentResigned))
    }

    private fun checkInProgress() {
        // Non-null after either a resignation or a natural end.
        check(result == null) { "The Game is over: $result" }
    }
}
