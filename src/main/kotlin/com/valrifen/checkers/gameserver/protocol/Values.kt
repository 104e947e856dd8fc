/*
 * Converts checkers game values (sides, players, positions, results and moves) to their protocol
 * form and back. A position becomes one 32-character board string, where character i describes
 * square i+1, plus the side to move. A result becomes an optional winner plus a reason, and
 * decoding checks that the two agree. A move becomes the list of its square numbers.
 */
package com.valrifen.checkers.gameserver.protocol

import com.valrifen.checkers.core.domain.DrawReason
import com.valrifen.checkers.core.domain.GameResult
import com.valrifen.checkers.core.domain.Move
import com.valrifen.checkers.core.domain.Piece
import com.valrifen.checkers.core.domain.PieceKind
import com.valrifen.checkers.core.domain.PlayerKind
import com.valrifen.checkers.core.domain.Position
import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.core.domain.Square
import com.valrifen.checkers.core.domain.WinReason
import com.valrifen.checkers.gameserver.api.PlayerInfo

/**
 * Conversions between the in-process values and their wire form.
 */

fun Side.toDto(): SideDto = if (this == Side.Black) SideDto.Black else SideDto.White

fun SideDto.toApi(): Side = if (this == SideDto.Black) Side.Black else Side.White

fun PlayerInfo.toDto(): PlayerDto = PlayerDto(name)

/**
 * Only the name is sent, so a decoded player is always Human with null as its third argument,
 * whatever the encoded player had.
 */
fun PlayerDto.toApi(): PlayerInfo = PlayerInfo(name, PlayerKind.Human, null)

/**
 * Squares are numbered 1 through 32, and both board conversions depend on this count.
 */
private const val SQUARES = 32

/** The board is a string of squares, `.` for an empty one and a letter for a piece. */
fun Position.toDto(): PositionDto =
    PositionDto(
        (1..SQUARES).joinToString("") { number ->
            val piece = pieces[Square(number)]
            // A black king on square 1 with every other square empty encodes as "B" followed by 31
            // dots; the else branch stands for the white king.
            when {
                piece == null -> EMPTY
                piece == Piece(Side.Black, PieceKind.Man) -> "b"
                piece == Piece(Side.Black, PieceKind.King) -> "B"
                piece == Piece(Side.White, PieceKind.Man) -> "w"
                else -> "W"
            }
        },
        sideToMove = sideToMove.toDto(),
    )

fun PositionDto.toApi(): Position {
    // Checking the length first means each index 0..31 maps to a square 1..32, so a short or long
    // string fails here rather than being read partly.
    require(board.length == SQUARES) {
        "A board has $SQUARES squares: $board"
    }

    val pieces =
        board
            .mapIndexedNotNull { index, square ->
                val piece =
                    when (square) {
                        '.' -> null
                        'b' -> Piece(Side.Black, PieceKind.Man)
                        'B' -> Piece(Side.Black, PieceKind.King)
                        'w' -> Piece(Side.White, PieceKind.Man)
                        'W' -> Piece(Side.White, PieceKind.King)
                        else -> throw IllegalArgumentException("Not a piece: $square in $board")
                    }

                // Empty squares yield null and are dropped, so the map holds only occupied
                // squares, keyed by index plus one.
                piece?.let { Square(index + 1) to it }
            }.toMap()

    return Position(pieces, sideToMove.toApi())
}

fun GameResult.toDto(): ResultDto =
    when (this) {
        is GameResult.Win ->
            ResultDto(
                winner = winner.toDto(),
                reason =
                    when (reason) {
                        WinReason.OpponentHasNoLegalMove -> ReasonDto.OpponentHasNoLegalMove
                        WinReason.OpponentResigned -> ReasonDto.OpponentResigned
                    },
            )

        is GameResult.Draw ->
            ResultDto(
                winner = null,
                reason =
                    when (reason) {
                        DrawReason.ThreefoldRepetition -> ReasonDto.ThreefoldRepetition
                        DrawReason.FortyMoveRule -> ReasonDto.FortyMoveRule
                    },
            )
    }

/**
 * A win reason without a winner, or a draw reason with one, is rejected
 * with an [IllegalArgumentException].
 */
fun ResultDto.toApi(): GameResult {
    // The winner is decoded up front; each reason branch then decides whether it must be present
    // or absent.
    val winningSide = winner?.toApi()
    return when (reason) {
        ReasonDto.OpponentHasNoLegalMove ->
            GameResult.Win(wonBy(winningSide), WinReason.OpponentHasNoLegalMove)

        ReasonDto.OpponentResigned ->
            GameResult.Win(wonBy(winningSide), WinReason.OpponentResigned)

        // The draw is built first and then checked, so a draw that names a winner throws instead
        // of being returned.
        ReasonDto.ThreefoldRepetition -> GameResult.Draw(DrawReason.ThreefoldRepetition).also { drawn(winningSide) }

        ReasonDto.FortyMoveRule -> GameResult.Draw(DrawReason.FortyMoveRule).also { drawn(winningSide) }
    }
}

private fun ResultDto.wonBy(winner: Side?): Side = requireNotNull(winner) { "A win needs a winner: $this" }

private fun ResultDto.drawn(winner: Side?) {
    require(winner == null) { "A draw has no winner: $this" }
}

/** A move travels as the numbers of the squares on its path. */
fun Move.toDto(): List<Int> = path.map { square -> square.value }

/**
 * No checks happen here: path length and square range are left to the Move and Square
 * constructors.
 */
fun List<Int>.toMove(): Move = Move(map { number -> Square(number) })

/** A dark square with no piece in a checkers set. */
private const val EMPTY = "."
