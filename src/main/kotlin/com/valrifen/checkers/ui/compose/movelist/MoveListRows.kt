package com.valrifen.checkers.ui.compose.movelist

import com.valrifen.checkers.core.domain.Move

/**
 * Prints [moves] into rows of two, numbered from 1.
 */
fun moveListRows(moves: List<Move>): List<MoveListRow> =
    moves
        .map { it.shortNotation() }
        .chunked(2)
        .mapIndexed { index, pair -> MoveListRow(index + 1, pair[0], pair.getOrNull(1)) }

/**
 * A move in short notation: the origin square, "x" for a capture or "-"
 * otherwise, then the destination square.
 */
fun Move.shortNotation(): String =
    "${from.value}${if (isCapture) "x" else "-"}${to.value}"
