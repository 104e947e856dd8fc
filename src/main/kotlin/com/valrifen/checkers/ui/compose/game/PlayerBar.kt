package com.valrifen.checkers.ui.compose.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valrifen.checkers.core.domain.Position
import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.gameserver.api.PlayerInfo
import com.valrifen.checkers.ui.compose.common.displayName
import com.valrifen.checkers.ui.compose.common.label

/**
 * Pieces a side starts with.
 */
private const val PIECES_PER_SIDE = 12

/**
 * One end of the board: who plays it, how many pieces it has taken, an
 * optional status slot and an optional resign button.
 */
@Composable
internal fun PlayerBar(
    side: Side,
    /** Null falls back to the side's label. */
    player: PlayerInfo?,
    /** Marks the name with " (you)". */
    you: Boolean,
    captured: Int,
    /** It is this side's move — highlight the bar and bold the name. */
    toMove: Boolean,
    canResign: Boolean,
    onResign: () -> Unit,
    modifier: Modifier = Modifier,
    /** Extra status shown after the name. */
    status: @Composable RowScope.() -> Unit = {},
) {
    // The side to move gets a highlighted bar.
    val background = if (toMove) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent

    // The tag holds the side's name, so tests can tell the two bars apart. Selected marks the side
    // to move for tests and accessibility.
    Row(
        modifier = modifier
            .testTag(playerBarTag(side))
            .semantics { selected = toMove }
            .background(background)
            .heightIn(min = 48.dp)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The player's own piece colour as the identifier.
        Box(
            modifier = Modifier
                .size(16.dp)
                .background(fill(side), CircleShape)
                .border(1.dp, BarEdge, CircleShape),
        )

        // With no player, the side's own label stands in as the name.
        val name = player?.displayName() ?: side.label()
        Text(
            text = name + if (you) " (you)" else "",
            fontWeight = if (toMove) FontWeight.Bold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        status()

        // The weighted filler takes all spare width, pushing the stack and the resign button to
        // the far end.
        Box(Modifier.weight(1f))

        CapturedStack(side, captured)

        if (canResign) {
            TextButton(
                onClick = onResign,
                modifier = Modifier.testTag(resignTag(side)),
            ) {
                Text("Resign")
            }
        }
    }
}

/**
 * The pieces [side] has taken, drawn as an overlapping stack.
 */
@Composable
private fun CapturedStack(side: Side, captured: Int, modifier: Modifier = Modifier) {
    // A captured piece is the opposing colour's.
    val taken = if (side == Side.Black) Side.White else Side.Black
    // Offset doesn't widen a Box, so the stack sets its own width: the first piece plus one step
    // per extra piece. Three taken gives 14 + 6 × 2 = 26dp. With none taken it is 0dp rather than
    // a lone 14dp gap.
    val width = if (captured == 0) 0.dp else STACK_PIECE + STACK_STEP * (captured - 1)

    Box(
        modifier = modifier
            .testTag(capturedTag(side))
            .semantics { contentDescription = "$captured taken" }
            .width(width),
    ) {
        // Children draw in order, so each later piece sits on top of the one before, shifted right
        // by one step.
        repeat(captured) { index ->
            Box(
                modifier = Modifier
                    .offset(x = STACK_STEP * index)
                    .size(STACK_PIECE)
                    .background(fill(taken), CircleShape)
                    .border(1.dp, BarEdge, CircleShape),
            )
        }
    }
}

/**
 * Fixed colours, not theme colours, so a side's pieces look the same in every theme.
 */
private fun fill(side: Side): Color = if (side == Side.Black) Color(0xFF202020) else Color(0xFFF4F1EA)

private val STACK_PIECE = 14.dp
/**
 * Must stay below STACK_PIECE for the pieces to overlap.
 */
private val STACK_STEP = 6.dp // overlap: each piece laps the edge of the last
private val BarEdge = Color(0x80000000)

/** Test tags for the bars. */
fun playerBarTag(side: Side): String = "player-bar-$side"
fun capturedTag(side: Side): String = "captured-$side"
fun thinkingTag(side: Side): String = "thinking-$side"

/**
 * How many pieces [side] has taken, derived from the opposing pieces still
 * left in [position].
 */
fun capturedBy(side: Side, position: Position): Int =
    PIECES_PER_SIDE - position.pieces.values.count { it.side != side }
