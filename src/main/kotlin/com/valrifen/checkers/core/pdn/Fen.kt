/*
 * Converts a Position to and from a colon-separated string of the side to move and two piece
 * groups. write joins the side letter, the White group and the Black group. read splits the text
 * into exactly three fields and keys the two groups by their leading letter. It then parses each
 * group's squares into one map, rejecting unknown letters, squares outside 1..32 and repeats.
 */
package com.valrifen.checkers.core.pdn

import com.valrifen.checkers.core.domain.Piece
import com.valrifen.checkers.core.domain.PieceKind
import com.valrifen.checkers.core.domain.Position
import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.core.domain.Square

/**
 * Reads and writes PDN position notation, of the form:
 *
 *     B:W22,27:B6,8,15
 *
 * - the letter of the Side to move;
 * - then, colon separated, one group per Side: its letter followed by its
 *   Squares, comma separated, with kings prefixed by K.
 */
object Fen {
    fun write(position: Position): String =
        listOf(
            side(position.sideToMove),
            pieces(position, Side.White),
            pieces(position, Side.Black),
        ).joinToString(":")

    fun read(text: String): Position {
        val fields = text.trim().split(':')
        require(fields.size == 3) { "Not PDN position notation: '$text'" }
        val sideToMove = side(fields[0], text)
        // associateBy keeps only the last field for a repeated letter, so "B:W1:W2" leaves one
        // entry and fails the size check below.
        val sides = fields.drop(1).associateBy { side(it.take(1), text) }
        require(sides.size == 2) { "Position notation needs one list per Side: '$text'" }
        val pieces = mutableMapOf<Square, Piece>()
        for ((side, list) in sides) {
            // Empty tokens are dropped, so a bare "W" is a side with no pieces.
            list
                .removePrefix(side(side))
                .split(',')
                .filter(String::isNotEmpty)
                .forEach { token ->
                    val king = token.startsWith('K')
                    // Non-numeric squares give null here and fail the check below.
                    val number = token.removePrefix("K").toIntOrNull()
                    require(number != null && number in 1..32) { "Bad square '$token' in '$text'" }
                    // put returns any piece already on the square, so a square listed twice in any
                    // group is rejected.
                    val previous = pieces.put(Square(number), Piece(side, if (king) PieceKind.King else PieceKind.Man))
                    require(previous == null) { "Square $number given twice in '$text'" }
                }
        }
        return Position(
            pieces = pieces,
            sideToMove = sideToMove,
        )
    }

    /**
     * Sorting by square number makes the output independent of map order, e.g. "WK27,22" is
     * written as "W22,K27".
     */
    private fun pieces(
        position: Position,
        side: Side,
    ): String =
        side(side) +
            position.pieces
                .filterValues { it.side == side }
                .entries
                .sortedBy { it.key.value }
                .joinToString(",") { (square, piece) ->
                    (if (piece.kind == PieceKind.King) "K" else "") + square
                }

    private fun side(side: Side): String = if (side == Side.Black) "B" else "W"

    private fun side(
        letter: String,
        input: String,
    ): Side = when (letter) {
        "B" -> Side.Black
        "W" -> Side.White
        else -> throw IllegalArgumentException("Bad Side '$letter' in '$input'")
    }
}
