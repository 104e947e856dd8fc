package com.valrifen.checkers.ui.compose.game

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.valrifen.checkers.core.domain.GameResult
import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.core.domain.Square
import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.Invite
import com.valrifen.checkers.gameserver.api.PlayerInfo
import com.valrifen.checkers.ui.compose.common.ConfirmDialog
import com.valrifen.checkers.ui.compose.common.GoHome
import com.valrifen.checkers.ui.compose.common.displayName
import com.valrifen.checkers.ui.compose.common.label
import com.valrifen.checkers.ui.compose.movelist.MoveListPanel
import com.valrifen.checkers.ui.compose.online.displayCode

import kotlinx.coroutines.launch

// ── test tags and fixed copy ───────────────────────────────────────────────────

/** Tag on the board itself. */
const val BOARD_TAG: String = "board"

/** Tag on the header row the home and Moves buttons live in. */
const val GAME_BAR_TAG: String = "game-bar"

/** Tag on the Moves button. */
const val MOVES_BUTTON_TAG: String = "moves-button"

/** Test tag of the board square [square]. */
fun squareTag(square: Square): String = "square-${square.value}"

/** Test tag of the resign button on [side]'s player bar. */
fun resignTag(side: Side): String = "resign-$side"

/** Tag on the slim online strip. */
const val ONLINE_STRIP_TAG: String = "online-strip"

/** Tag on the modal invite sheet. */
const val INVITE_SHEET_TAG: String = "invite-sheet"

/** Tag on the marker shown for an online game. */
const val ONLINE_MARKER_TAG: String = "online-marker"

/** Copy: the connection is being re-established. */
const val RECONNECTING_STRIP: String = "Reconnecting\u2026"

/** Copy: the move needs to be sent again. */
const val MOVE_NOT_SENT_STRIP: String = "Your move wasn't sent."

/** Copy: the app must be updated before it can keep playing online. */
const val UPDATE_NEEDED_STRIP: String = "Update the app to keep playing online."

/** Copy for an unsent resignation. */
const val RESIGN_NOT_SENT_MESSAGE: String = "Couldn't resign: no connection"

/** Board opacity while the invite sheet is open. */
private const val DIMMED: Float = 0.35f

/** Widest the invite sheet grows. */
private val INVITE_SHEET_WIDTH = 420.dp

@Composable
fun GameScreen(
    viewModel: GameViewModel,
    onHome: () -> Unit,
    onNewGame: () -> Unit,
    onOpenGame: (GameId) -> Unit,
    onHomeAfterAbandon: () -> Unit,
    modifier: Modifier = Modifier,
    onMoveList: () -> Unit = {},
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // A notice is marked as shown, then shown once in the snackbar.
    val notice: OnlineNotice? = state.online?.notice
    // If NoticeShown changes the notice, this effect restarts and its own coroutine is cancelled.
    // The snackbar is therefore shown in the screen's scope, so it is not cut short by that
    // restart. A null notice does nothing.
    LaunchedEffect(notice) {
        if (notice == null) return@LaunchedEffect
        viewModel.onAction(GameAction.NoticeShown)
        // The message is read from the notice captured by this run of the effect, not from the
        // latest state.
        scope.launch { snackbar.showSnackbar(notice.message()) }
    }

    // The callbacks are read through updated state so the effects always call the
    // latest ones.
    val openHandler by rememberUpdatedState(onOpenGame)
    val homeHandler by rememberUpdatedState(onHome)
    val abandonHandler by rememberUpdatedState(onHomeAfterAbandon)

    // Opens the game the view model asks for, then tells it the game was opened.
    val openGame = state.openGame
    LaunchedEffect(openGame) {
        // This reads the same value as the openGame key that started this run. A null request does
        // nothing.
        val gameId: GameId = state.openGame ?: return@LaunchedEffect
        // The acknowledgement is sent before the callback runs, so it goes out even if opening the
        // game takes this screen out of composition.
        viewModel.onAction(GameAction.GameOpened)
        openHandler(gameId)
    }

    // Leaves for home when the view model asks: quietly, or after an abandonment.
    val goHome = state.goHome
    // The effect runs once per distinct goHome value. Unlike openGame it sends no acknowledgement,
    // and null leaves the screen where it is.
    LaunchedEffect(goHome) {
        when (state.goHome) {
            GoHome.Silently -> homeHandler()
            GoHome.Abandoned -> abandonHandler()
            null -> Unit
        }
    }

    BoxWithConstraints(modifier = modifier) {
        // The side-by-side layout is used only when moveListFits accepts the current constraints.
        // Otherwise the list is reached through the Moves button.
        val wideEnough = moveListFits(maxWidth, maxHeight)
        if (wideEnough) {
            // Keyed on Unit: runs once when the side-by-side layout enters composition, which is
            // also when the move list first shows.
            LaunchedEffect(Unit) {
                viewModel.enableTurnSounds()
                showMoveList(viewModel)
            }
            Row(modifier = Modifier.fillMaxSize()) {
                // Passing null hides the Moves button, and it also turns on the square numbers in the
                // board marks.
                GameContent(
                    state = state,
                    onAction = viewModel::onAction,
                    onHome = onHome,
                    // No tap opens the list here — it is already on the screen.
                    onMoveList = null,
                    modifier = Modifier.weight(1f),
                )
                // The panel keeps a fixed width, and the game content takes whatever width is left
                // through its weight.
                MoveListPanel(
                    moves = state.moves,
                    modifier =
                        Modifier
                            .width(MOVE_LIST_WIDTH)
                            .fillMaxHeight(),
                )
            }
        } else {
            GameContent(
                state = state,
                onAction = viewModel::onAction,
                onHome = onHome,
                onMoveList = onMoveList,
            )
        }
        // While an invite is pending, the invite sheet sits over the board.
        val online = state.online
        val invite = online?.waiting
        // Both are needed: an invite is only shown for an online game. The check also smart-casts
        // them for the sheet.
        if (online != null && invite != null) {
            InviteSheet(
                invite = invite,
                online = online,
                onAction = viewModel::onAction,
                onHome = onHome,
                modifier = Modifier.align(Alignment.Center).padding(16.dp),
            )
        }
        // The host is declared after the sheet, so the snackbar draws above it in this box.
        SnackbarHost(
            hostState = snackbar,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
    // The dialogs are composed outside the layout box, so they appear in both the narrow and the
    // wide layout.
    GameDialogs(
        state = state,
        onAction = viewModel::onAction,
        onHome = onHome,
        onNewGame = onNewGame,
    )
}

/** The pending invite, shown over the board. */
@Composable
private fun InviteSheet(
    invite: Invite,
    online: OnlineGameUi,
    onAction: (GameAction) -> Unit,
    onHome: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Card(
        modifier = modifier
            .widthIn(max = INVITE_SHEET_WIDTH)
            .testTag(INVITE_SHEET_TAG),
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Waiting for your friend",
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                invite.displayCode(),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "You play ${online.side.label()} \u00b7 the invite lasts 24 hours",
                textAlign = TextAlign.Center,
            )
            Text(
                "The game stays in your list and starts when your friend joins.",
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
            // A FlowRow wraps the buttons when they do not fit on one line.
            FlowRow(
                modifier = Modifier.padding(top = 8.dp),
                horizontalArrangement =
                    Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Button(onClick = { onAction(GameAction.ShareInvite) }) {
                    // Both labels send the same action; only the wording follows shareCopiesLink.
                    Text(if (online.shareCopiesLink) "Copy link" else "Share link")
                }
                OutlinedButton(onClick = { onAction(GameAction.CopyCode) }) {
                    // The label is kept on one line; when space runs short, the FlowRow moves the
                    // whole button to a new row instead.
                    Text(
                        "Copy code",
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
            FlowRow(
                horizontalArrangement =
                    Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                TextButton(onClick = { onAction(GameAction.CancelInvite) }) {
                    Text("Cancel invite")
                }
                // "Keep waiting" only leaves for home; it sends no action, so the invite stays
                // pending.
                TextButton(onClick = onHome) {
                    Text("Keep waiting")
                }
            }
        }
    }
}

/** The strip that reports the online connection's state, with a retry for an unsent move. */
@Composable
private fun OnlineStripBar(
    strip: OnlineStrip,
    onAction: (GameAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier =
            modifier
                .testTag(ONLINE_STRIP_TAG)
                .background(MaterialTheme.colorScheme.errorContainer)
                .heightIn(min = 32.dp)
                .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val text =
            when (strip) {
                OnlineStrip.Reconnecting -> RECONNECTING_STRIP
                OnlineStrip.MoveNotSent -> MOVE_NOT_SENT_STRIP
                OnlineStrip.UpdateNeeded -> UPDATE_NEEDED_STRIP
            }
        // The weight pushes the Retry button to the end of the strip and lets the text take the
        // rest of the width.
        Text(
            text,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodySmall,
        )
        // Retry appears only for an unsent move; the other strips carry no action.
        if (strip == OnlineStrip.MoveNotSent) {
            TextButton(onClick = { onAction(GameAction.RetryMove) }) {
                Text("Retry")
            }
        }
    }
}

/** Snackbar message for a one-shot notice. */
internal fun OnlineNotice.message(): String =
    when (this) {
        is OnlineNotice.Joined -> "${opponent.displayName()} joined"
        OnlineNotice.ResignNotSent -> RESIGN_NOT_SENT_MESSAGE
    }

/**
 * The board area: the status/Moves bar above the board, the player bars above
 * and below it.
 */
@Composable
private fun GameContent(
    state: GameUiState,
    onAction: (GameAction) -> Unit,
    onHome: () -> Unit,
    onMoveList: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // The side not shown at the bottom gets the top bar. For example, bottom = White puts Black on
    // top.
    val opponent = if (state.bottom == Side.Black) Side.White else Side.Black
    Column(modifier = modifier.fillMaxSize()) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .testTag(GAME_BAR_TAG)
                    .padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onHome) { Text("Home") }
            if (state.online != null) {
                Text(
                    "ONLINE",
                    modifier = Modifier.testTag(ONLINE_MARKER_TAG),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                )
            }
            Text(
                status(state),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
            )
            if (onMoveList != null) {
                TextButton(onClick = onMoveList, modifier = Modifier.testTag(MOVES_BUTTON_TAG)) {
                    Text("Moves")
                }
            }
        }
        // The online strip sits between the header and the top player bar.
        state.online?.strip?.let { strip ->
            OnlineStripBar(strip = strip, onAction = onAction, modifier = Modifier.fillMaxWidth())
        }
        GamePlayerBar(
            state = state,
            side = opponent,
            onAction = onAction,
            modifier = Modifier.fillMaxWidth(),
        )
        // Fills the leftover height; the board is centred in it.
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            // With no position yet, the board area stays empty while the header and both player
            // bars are still drawn.
            val position = state.position ?: return@BoxWithConstraints
            // No last move gives an empty path, so no squares are highlighted.
            val highlightPath = state.lastMove?.path.orEmpty()
            // The square numbers are on only in the wide layout, where onMoveList is null.
            val marks =
                BoardMarks(
                    selection = state.selection,
                    lastMove = highlightPath,
                    hints = state.hints,
                    numbers = onMoveList == null,
                )
            // These lambdas are remembered per onAction, so Board gets the same callback instances
            // while onAction is unchanged.
            val onSquare = remember(onAction) { { square: Square -> onAction(GameAction.TapSquare(square)) } }
            val onAnimated = remember(onAction) { { onAction(GameAction.MoveAnimated) } }
            // The board is square: its side is the smaller of the available width and height.
            val side = min(maxWidth, maxHeight)
            Board(
                position = position,
                bottom = state.bottom,
                marks = marks,
                animating = state.animating,
                nudge = state.nudge,
                onTap = onSquare,
                onAnimationEnd = onAnimated,
                modifier =
                    Modifier
                        .size(side)
                        .testTag(BOARD_TAG)
                        // Dimmed while an invite is pending.
                        .alpha(if (state.online?.waiting != null) DIMMED else 1f),
            )
        }
        GamePlayerBar(
            state = state,
            side = state.bottom,
            onAction = onAction,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * The player bar for [side]: the thinking indicator, and the opponent's quiet line
 * in an online game.
 */
@Composable
private fun GamePlayerBar(
    state: GameUiState,
    side: Side,
    onAction: (GameAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    val position = state.position
    val online = state.online
    // With no position the captured count is 0. Once a result exists, no bar shows a turn or a
    // human player.
    PlayerBar(
        side = side,
        player = if (side == Side.Black) state.black else state.white,
        // Marks the bar of the side this device plays online.
        you = online?.side == side,
        captured = if (position != null) capturedBy(side, position) else 0,
        toMove = state.result == null && position?.sideToMove == side,
        canResign = state.result == null && side in state.humanSides,
        onResign = { onAction(GameAction.Resign(side)) },
        modifier = modifier,
    ) {
        // Only the bar of the side named by thinkingSide shows the indicator.
        if (state.thinkingSide == side) {
            Text(
                "thinking\u2026",
                modifier = Modifier.testTag(thinkingTag(side)),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Only the opponent's bar shows the quiet line.
        online?.quietLine?.let { line ->
            if (online.side != side) {
                // weight with fill = false lets a long line shrink and end in an ellipsis without
                // taking space it does not need.
                Text(
                    line,
                    modifier = Modifier.weight(1f, fill = false),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * This is empty until a position exists. A result replaces the side-to-move text with "Game over".
 */
private fun status(state: GameUiState): String {
    val position = state.position ?: return ""
    return if (state.result != null) {
        "Game over"
    } else {
        "${position.sideToMove.label()} to move"
    }
}

/**
 * The modal surfaces for a game: the result, the confirmation to cancel a pending
 * invite, and the confirmation to resign.
 */
@Composable
private fun GameDialogs(
    state: GameUiState,
    onAction: (GameAction) -> Unit,
    onHome: () -> Unit,
    onNewGame: () -> Unit,
) {
    // No dialog is shown until both players are known, because the result and resign copy name
    // them.
    val black = state.black ?: return
    val white = state.white ?: return
    val result = state.result
    val confirmResign = state.confirmingResign
    // A result outranks both confirmations. Among those two, cancelling an invite is asked before
    // resigning.
    if (result != null) {
        GameOverModal(
            result = result,
            black = black,
            white = white,
            online = state.online != null,
            onAction = onAction,
            onHome = onHome,
            onNewGame = onNewGame,
        )
    } else {
        val online: OnlineGameUi? = state.online
        if (online != null && online.confirmingCancel) {
            ConfirmDialog(
                title = "Cancel this game?",
                text = "The invite will stop working.",
                confirm = "Cancel game",
                dismiss = "Keep waiting",
                onConfirm = { onAction(GameAction.ConfirmCancelInvite) },
                onDismiss = { onAction(GameAction.KeepWaiting) },
            )
        } else if (confirmResign != null) {
            // The winner is the side that did not resign. For example, Black resigning names
            // White.
            val winner = if (confirmResign == Side.Black) white else black
            ConfirmDialog(
                title = "Resign as ${confirmResign.label()}?",
                text = "${winner.displayName()} will win.",
                confirm = "Resign",
                dismiss = "Keep playing",
                onConfirm = { onAction(GameAction.ConfirmResign) },
                onDismiss = { onAction(GameAction.CancelResign) },
            )
        }
    }
}

/**
 * The result as a modal. Back press and outside clicks are both off, so the dialog
 * closes only through one of its buttons.
 */
@Composable
private fun GameOverModal(
    result: GameResult,
    black: PlayerInfo,
    white: PlayerInfo,
    online: Boolean,
    onAction: (GameAction) -> Unit,
    onHome: () -> Unit,
    onNewGame: () -> Unit,
) {
    // The empty onDismissRequest, together with both flags off, means only the buttons close the
    // modal.
    Dialog(
        onDismissRequest = {},
        properties =
            DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
            ),
    ) {
        Card {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    resultTitle(result),
                    style = MaterialTheme.typography.headlineSmall,
                )
                Text(resultLine(result, black, white), textAlign = TextAlign.Center)
                // Wraps the buttons when they do not fit side by side.
                FlowRow(
                    modifier = Modifier.padding(top = 16.dp),
                    horizontalArrangement =
                        Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // An online game offers only Home. A local game also offers a replay through
                    // PlayAgain and a fresh setup through onNewGame.
                    if (online) {
                        Button(onClick = onHome) { Text("Home") }
                    } else {
                        Button(onClick = { onAction(GameAction.PlayAgain) }) { Text("Play again") }
                        OutlinedButton(onClick = onNewGame) { Text("New game") }
                        OutlinedButton(onClick = onHome) { Text("Home") }
                    }
                }
            }
        }
    }
}
