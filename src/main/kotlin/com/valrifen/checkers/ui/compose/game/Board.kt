package com.valrifen.checkers.ui.compose.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrifen.checkers.core.domain.Piece
import com.valrifen.checkers.core.domain.PieceKind
import com.valrifen.checkers.core.domain.Position
import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.core.domain.Square
import com.valrifen.checkers.gameserver.api.GameEvent
import kotlin.math.roundToInt

/** Test tag stamped on every square's on-screen number, for UI-automation queries. */
const val SQUARE_NUMBER_TAG = "square-number"

/**
 * This is shared by the grid and the Canvas, so both divide the width into the same cells.
 */
private const val BoardSize = 8

/** Piece disc, as a fraction of the square. */
private const val PieceFraction = 0.8f

/** Hint ring around a selectable piece disc, as a fraction of the square. */
private const val RingFraction = 0.92f

/** King mark inside crowned pieces, as a fraction of the piece disc. */
private const val KingMarkFraction = 0.5f

/** Target dot for a landing, relative to the square size. */
private const val DotFraction = 0.3f

/** Ring for an intermediate hop stop, relative to the square size. */
private const val HopFraction = 0.4f

/** Dashed route lines, in fractions of a cell. */
private const val PathWidth = 0.08f
private const val Dash = 0.15f
private const val Gap = 0.1f

/** Animation pacing. */
private const val HopMillis = 190
private const val FadeMillis = 160
private const val ShakeStepMillis = 60

/** Oscillating shake offsets in dp for a rejected move. */
private val ShakeSteps = listOf(-4f, 4f, -4f, 0f)

/** Full flash cycles blinked on a rejected piece. */
private const val Flashes = 2

/** Duration of each flash ramp in millis. */
private const val FlashMillis = 250

private val LightCell = Color(0xFFEFDDB8)
private val DarkCell = Color(0xFF8B5A3C)
private val SelectedCell = Color(0xFFB08A2E)
private val LastMoveCell = Color(0xFFA9844A)
private val BlackPiece = Color(0xFF202020)
private val WhitePiece = Color(0xFFF4F1EA)
private val KingMark = Color(0xFFE0B020)
private val HintColor = Color(0xCC2A6FDB)
private val NudgeColor = Color(0xFFDD2233)
private val SquareNumberColor = Color(0xCCF4F1EA)

/**
 * The board. Reports taps only; [BoardMarks] carries whatever should be highlighted.
 *
 * [animating] replays a just-played move with the travel choreography: the piece slides hop by
 * hop along the whole path (a multi-jump included) and the captured pieces then fade.
 * [onAnimationEnd] reports when it finishes.
 *
 * [nudge] is the blocked-input feedback: the board shakes, then the rejected pieces flash.
 * Neither effect touches the visible position.
 */
@Composable
fun Board(
    position: Position,
    bottom: Side,
    marks: BoardMarks,
    animating: GameEvent.MovePlayed?,
    nudge: BoardNudge?,
    onTap: (Square) -> Unit,
    onAnimationEnd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Hop progress along the path, in whole hops; captured pieces fade once the mover lands.
    val hop = remember(animating) { Animatable(0f) }
    // Keyed on the move, so each new move starts at hop 0 and full opacity.
    val fade = remember(animating) { Animatable(1f) }
    // The shown position is the pre-move one, so pieces missing from the move's resulting position
    // were captured. The origin also empties, so it is excluded.
    val captured = animating?.let { capturedSquares(it, position) }.orEmpty()
    // The effect is keyed only on the move. This keeps a new callback from restarting the
    // animation while still calling the latest one.
    val reportAnimationEnd by rememberUpdatedState(onAnimationEnd)
    LaunchedEffect(animating) {
        val move = animating ?: return@LaunchedEffect
        // There is one tween per hop, to whole-number stops 1, 2, and so on. A two-square path
        // animates once.
        for (stop in 1 until move.move.path.size) {
            hop.animateTo(stop.toFloat(), tween(HopMillis))
        }
        // A plain move has nothing to fade, so it skips the fade delay.
        if (captured.isNotEmpty()) fade.animateTo(0f, tween(FadeMillis))
        // This is reached only if the effect was not cancelled. If the move changes mid-flight,
        // the old run never reports its end.
        reportAnimationEnd()
    }

    // Shake, then a double flash for the rejected piece.
    val shake = remember { Animatable(0f) }
    // These are not keyed, so a new nudge restarts from the current values instead of fresh ones.
    val flash = remember { Animatable(0f) }
    LaunchedEffect(nudge) {
        if (nudge == null) return@LaunchedEffect
        // The last step is 0, which returns the board to rest. The shake takes 4 × 60 = 240 ms,
        // then the flashes take 2 × 2 × 250 = 1000 ms.
        for (dx in ShakeSteps) shake.animateTo(dx, tween(ShakeStepMillis))
        repeat(Flashes) {
            flash.animateTo(1f, tween(FlashMillis))
            flash.animateTo(0f, tween(FlashMillis))
        }
    }

    // The square at the origin renders empty, so the piece is not drawn twice.
    val movingSquare = animating?.move?.from
    BoxWithConstraints(
        modifier = modifier.offset { IntOffset(shake.value.dp.roundToPx(), 0) },
    ) {
        // The floating piece and the route lines use this width-derived size on both axes. They
        // line up with the grid only when the board is laid out square.
        val cell = maxWidth / BoardSize
        Column(Modifier.fillMaxSize()) {
            for (row in 0 until BoardSize) {
                Row(Modifier.fillMaxWidth().weight(1f)) {
                    for (column in 0 until BoardSize) {
                        // A null result marks a light, non-playable cell.
                        val square = squareAt(Cell(row, column), bottom)
                        if (square == null) {
                            Box(Modifier.weight(1f).fillMaxHeight().background(LightCell))
                        } else {
                            PlayableSquare(
                                square = square,
                                // The mover floats over the board during the animation.
                                piece = if (square == movingSquare) null else position.pieces[square],
                                marks = marks,
                                pieceAlpha = if (square in captured) fade.value else 1f,
                                flash = if (nudge != null && square in nudge.movable) flash.value else 0f,
                                onTap = onTap,
                                modifier = Modifier.weight(1f).fillMaxHeight(),
                            )
                        }
                    }
                }
            }
        }
        // Children of the Box stack in order, so the route lines sit above the squares and below
        // the floating piece.
        CapturePaths(marks.hints.paths, bottom, Modifier.fillMaxSize())
        // This comes last so the travelling piece is drawn above everything else.
        if (animating != null && movingSquare != null) {
            // The mover is read from the origin square of the position passed in. That position
            // must still be the pre-move one while animating, or nothing floats.
            val piece = position.pieces[movingSquare]
            if (piece != null) {
                val cells = animating.move.path.map { cellOf(it, bottom) }
                val at = pointAlong(cells, hop.value)
                Box(
                    modifier =
                        Modifier
                            .size(cell)
                            .offset {
                                // The point is in cell units, so it is scaled by the cell size.
                                // With a 50px cell, (2.5, 3) becomes an offset of (125, 150).
                                IntOffset(
                                    (cell.toPx() * at.x).roundToInt(),
                                    (cell.toPx() * at.y).roundToInt(),
                                )
                            },
                    contentAlignment = Alignment.Center,
                ) {
                    PieceDisc(piece)
                }
            }
        }
    }
}

/** Pieces the move removed from the board, its origin excluded (that piece is the mover). */
private fun capturedSquares(
    move: GameEvent.MovePlayed,
    before: Position,
): Set<Square> = before.pieces.keys - move.position.pieces.keys - move.move.from

/**
 * The board coordinate [progress] hops into [cells], interpolated between stops; progress is in
 * whole hops, so the value sweeps one cell per hop.
 */
private fun pointAlong(
    cells: List<Cell>,
    progress: Float,
): Offset {
    // Progress is in hops, so its integer part picks the stop and its fraction the way to the next
    // one. With 3 cells and progress 1.5 the point lies halfway between cells[1] and cells[2]. At
    // the final stop, next is clamped to the same cell, so the point rests there.
    val index = progress.toInt().coerceIn(0, cells.size - 1)
    val here = cells[index]
    val next = cells[(index + 1).coerceAtMost(cells.size - 1)]
    val t = progress - index
    return Offset(here.column + (next.column - here.column) * t, here.row + (next.row - here.row) * t)
}

/** A dark cell: tappable, piece, and the three hint layers from [marks]. */
@Composable
private fun PlayableSquare(
    square: Square,
    piece: Piece?,
    marks: BoardMarks,
    pieceAlpha: Float,
    flash: Float,
    onTap: (Square) -> Unit,
    modifier: Modifier = Modifier,
) {
    val hints = marks.hints
    // The selection outranks the last-move highlight when a square is in both.
    val background =
        when (square) {
            in marks.selection -> SelectedCell
            in marks.lastMove -> LastMoveCell
            else -> DarkCell
        }
    Box(
        modifier =
            modifier
                .testTag(squareTag(square))
                .semantics {
                    contentDescription = describeSquare(square, piece, marks)
                }.background(background)
                .clickable { onTap(square) },
        contentAlignment = Alignment.Center,
    ) {
        if (piece != null) {
            PieceDisc(
                piece = piece,
                // Fades out while captured.
                modifier = Modifier.alpha(pieceAlpha),
                ring = if (square in hints.movable) HintColor else null,
                flash = flash,
            )
        }
        // This is drawn after the piece, so the number stays visible on occupied squares.
        if (marks.numbers) SquareNumber(square, Modifier.align(Alignment.TopStart))
        // The end dot outranks the hop ring when a square is in both.
        when {
            square in hints.ends -> {
                Box(Modifier.fillMaxSize(DotFraction).background(HintColor, CircleShape))
            }

            square in hints.hops -> {
                Box(Modifier.fillMaxSize(HopFraction).border(3.dp, HintColor, CircleShape))
            }
        }
    }
}

/** A square's number in the corner. */
@Composable
private fun SquareNumber(
    square: Square,
    modifier: Modifier = Modifier,
) {
    Text(
        text = square.value.toString(),
        modifier =
            modifier
                .padding(start = 2.dp)
                // Only the test tag is exposed to semantics.
                .clearAndSetSemantics { testTag = SQUARE_NUMBER_TAG },
        color = SquareNumberColor,
        fontSize = 10.sp,
        lineHeight = 10.sp,
    )
}

/** A piece disc with an optional coloured ring and the rejected-move flash. */
@Composable
private fun PieceDisc(
    piece: Piece,
    modifier: Modifier = Modifier,
    ring: Color? = null,
    flash: Float = 0f,
) {
    // The edge uses the opposite side's colour at half alpha, so the disc keeps a visible rim on
    // either board colour.
    val (face, edge) =
        if (piece.side == Side.Black) BlackPiece to WhitePiece else WhitePiece to BlackPiece
    val outline =
        when {
            // Flash outranks the hint ring; the ring reappears once the flash returns to 0.
            flash > 0f -> Modifier.border(4.dp, NudgeColor.copy(alpha = flash), CircleShape)
            ring != null -> Modifier.border(3.dp, ring, CircleShape)
            else -> Modifier
        }
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The outline sits at 0.92 of the square, under a disc of 0.8, so it shows as a band
        // outside the disc.
        Box(Modifier.fillMaxSize(RingFraction).then(outline))
        Box(
            modifier =
                Modifier
                    .fillMaxSize(PieceFraction)
                    .background(face, CircleShape)
                    .border(2.dp, edge.copy(alpha = 0.5f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (piece.kind == PieceKind.King) {
                Box(Modifier.fillMaxSize(KingMarkFraction).border(3.dp, KingMark, CircleShape))
            }
        }
    }
}

/** Dashed route lines through the squares of each capture path. */
@Composable
private fun CapturePaths(
    paths: List<List<Square>>,
    bottom: Side,
    modifier: Modifier = Modifier,
) {
    // No paths means no Canvas in the layout at all.
    if (paths.isEmpty()) return
    Canvas(modifier) {
        val cell = size.width / BoardSize
        for (squares in paths) {
            val trail =
                Path().apply {
                    for ((index, point) in squares.map { cellOf(it, bottom) }.withIndex()) {
                        // Adding 0.5 puts the point at the centre of the cell. Column 2 with a
                        // 50px cell gives x = 125.
                        val x = (point.column + 0.5f) * cell
                        val y = (point.row + 0.5f) * cell
                        // Each path starts a new subpath, so separate capture paths are never
                        // joined.
                        if (index == 0) moveTo(x, y) else lineTo(x, y)
                    }
                }
            drawPath(
                path = trail,
                color = HintColor,
                style =
                    Stroke(
                        width = cell * PathWidth,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(cell * Dash, cell * Gap)),
                        join = StrokeJoin.Round,
                    ),
            )
        }
    }
}

/** Spoken summary: the square name, its occupant, and what the hint layers say about it. */
private fun describeSquare(
    square: Square,
    piece: Piece?,
    marks: BoardMarks,
): String =
    listOfNotNull(
        square.value.toString(),
        piece?.let(::describe),
        "can move".takeIf { square in marks.hints.movable },
        "a Move ends here".takeIf { square in marks.hints.ends },
        "next hop".takeIf { square in marks.hints.hops },
        "last move".takeIf { square in marks.lastMove },
    ).joinToString(", ")

/**
 * Uses the side's own text form, followed by "king" or "man".
 */
private fun describe(piece: Piece): String = "${piece.side} ${if (piece.kind == PieceKind.King) "king" else "man"}"
