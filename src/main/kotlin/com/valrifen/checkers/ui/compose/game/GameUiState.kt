package com.valrifen.checkers.ui.compose.game

import com.valrifen.checkers.core.domain.GameResult
import com.valrifen.checkers.core.domain.Move
import com.valrifen.checkers.core.domain.Position
import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.core.domain.Square
import com.valrifen.checkers.gameserver.api.GameEvent
import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.PlayerInfo
import com.valrifen.checkers.ui.compose.common.GoHome

/**
 * The full UI state of a game screen.
 */
data class GameUiState(
    /** The position drawn on the board, or null if there is none yet. */
    val position: Position? = null,
    /** The most recent move, if any. */
    val lastMove: Move? = null,
    /** The move currently animating, if any. */
    val animating: GameEvent.MovePlayed? = null,

    /** Which colour sits at the bottom of the board. */
    val bottom: Side = Side.Black,
    /** The local human's current selection. */
    val selection: List<Square> = emptyList(),
    /** Highlight hints for the board. */
    val hints: MoveHints = MoveHints(),
    /** A brief nudge shown on the board, if any. */
    val nudge: BoardNudge? = null,
    /** True when the board should accept input right now. */
    val acceptsInput: Boolean = false,

    /** Black's player info, if known. */
    val black: PlayerInfo? = null,
    /** White's player info, if known. */
    val white: PlayerInfo? = null,
    /** Which sides the local human is. */
    val humanSides: Set<Side> = emptySet(),
    /** The side currently thinking about its move, if any. */
    val thinkingSide: Side? = null,
    /** A side whose resignation awaits confirmation; null when there is none. */
    val confirmingResign: Side? = null,
    /** The game's outcome, once it has ended. */
    val result: GameResult? = null,
    /** The move history so far. */
    val moves: List<Move> = emptyList(),

    /** A game to open, if any. */
    val openGame: GameId? = null,
    /** A request to leave this screen, if any. */
    val goHome: GoHome? = null,
    /**
     * The online-game-only UI state, if any.
     */
    val online: OnlineGameUi? = null,
)
