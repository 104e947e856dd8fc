/*
 * Draws the home hub from the view model's state and turns every tap into a HomeAction sent back
 * to it, while navigation and reload go out through the host's callbacks. HomeScreen collects the
 * state, tells the view model once that it is shown, and then lays out the title, a banner, the
 * local unfinished-game card, one card per online game, the start and online buttons, an optional
 * new-version link and the app version. Opening a game takes two steps: the view model sets
 * openGame, and the screen answers with GameOpened before it hands the id to the host. Each online
 * card's status decides its opacity, its two text lines and its buttons.
 */
package com.valrifen.checkers.ui.compose.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import com.valrifen.checkers.app.version.AppVersion
import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.UnfinishedGame
import com.valrifen.checkers.ui.compose.common.ConfirmDialog
import com.valrifen.checkers.ui.compose.common.displayName
import com.valrifen.checkers.ui.compose.common.label
import com.valrifen.checkers.ui.compose.home.OnlineCardStatus.CantConnect
import com.valrifen.checkers.ui.compose.home.OnlineCardStatus.Checking
import com.valrifen.checkers.ui.compose.home.OnlineCardStatus.Ended
import com.valrifen.checkers.ui.compose.home.OnlineCardStatus.TheirMove
import com.valrifen.checkers.ui.compose.home.OnlineCardStatus.UpdateNeeded
import com.valrifen.checkers.ui.compose.home.OnlineCardStatus.Waiting
import com.valrifen.checkers.ui.compose.home.OnlineCardStatus.YourMove
import com.valrifen.checkers.ui.compose.online.displayCode

/**
 * Home hub: title, banner, game cards and new/play buttons, vertically
 * centred. Opening a game hands its id to [onOpenGame].
 */
@Composable
fun HomeScreen(
    onOpenGame: (GameId) -> Unit,
    onNewGame: () -> Unit,
    onPlayOnline: () -> Unit,
    modifier: Modifier = Modifier,
    onReload: (() -> Unit)? = null,
    newVersionUrl: String? = null,
    viewModel: HomeViewModel = koinViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, so a hidden screen does not
    // recompose on state changes.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Latest opener, so the effect below doesn't restart when the callback changes
    val currentOpenGame by rememberUpdatedState(onOpenGame)
    // Tells the view model the screen is shown
    LaunchedEffect(Unit) { viewModel.onAction(HomeAction.Shown) }
    // Keyed on openGame, so this runs again only when the id changes. Null returns at once.
    // GameOpened is sent before the host callback, so the request is acknowledged before
    // navigation. If the same id were set again without passing through another value, the key
    // would not change and the effect would not fire.
    LaunchedEffect(state.openGame) {
        val gameId = state.openGame ?: return@LaunchedEffect
        viewModel.onAction(HomeAction.GameOpened)
        currentOpenGame(gameId)
    }
    // BoxWithConstraints provides maxHeight, which the heightIn below uses as the viewport height.
    BoxWithConstraints(modifier.fillMaxSize()) {
        // Scrolls rather than overflows, and centres while there is room:
        // heightIn forces the scroll container to at least the viewport,
        // then vertical centring pushes the column toward the middle.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Cards and buttons share one column capped at MAX_WIDTH
            val contentMod = Modifier
                .widthIn(max = MAX_WIDTH)
                .fillMaxWidth()
            Text("Checkers", style = MaterialTheme.typography.headlineLarge)
            // Banner draws nothing unless an update is needed or the server is unreachable, so no
            // empty card takes up the spacing.
            Banner(state, onReload, viewModel::onAction, contentMod)
            val unfinished = state.unfinished
            // The value is read once into a local so the null check can smart-cast it, and the
            // same snapshot also decides the start button's style below.
            if (unfinished != null) {
                UnfinishedGameCard(unfinished, viewModel::onAction, contentMod)
            }
            // One card per entry, in list order; an empty list adds nothing.
            for (card in state.onlineCards) {
                OnlineGameCard(card, state.shareCopiesLink, viewModel::onAction, contentMod)
            }
            // Filled only while no game card sits above it; otherwise outlined
            val filled = unfinished == null && state.onlineCards.isEmpty()
            // For example, with no unfinished game and an empty onlineCards the button is filled;
            // with one online card it becomes outlined.
            if (filled) {
                Button(onClick = onNewGame, modifier = contentMod) {
                    Text("Start game vs computer")
                }
            } else {
                OutlinedButton(onClick = onNewGame, modifier = contentMod) {
                    Text("Start game vs computer")
                }
            }
            // Disabled while updateNeeded is set, which matches the update banner shown at the
            // top.
            OutlinedButton(
                onClick = onPlayOnline,
                enabled = !state.updateNeeded,
                modifier = contentMod,
            ) { Text("Play online") }
            // A link to the new version; the banner owns the in-place reload
            if (newVersionUrl != null) {
                // The handler is read here in composable scope because the onClick lambda is not
                // composable.
                val uri = LocalUriHandler.current
                TextButton(onClick = { uri.openUri(newVersionUrl) }) { Text(NEW_VERSION_LINE) }
            }
            // AppVersion.full is always the last item in the column.
            Text(
                AppVersion.full,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
    // The dialogs sit outside the scrolling box, so they do not scroll with the content. Each is
    // driven by its own state field.
    if (state.confirmingAbandon) {
        ConfirmDialog(
            title = "Abandon unfinished game?",
            text = "It will be deleted with no result.",
            confirm = "Abandon game",
            dismiss = "Cancel",
            onConfirm = { viewModel.onAction(HomeAction.ConfirmAbandon) },
            onDismiss = { viewModel.onAction(HomeAction.CancelAbandon) },
        )
    }
    // The action carries no id; which game to cancel is left to the view model's own state, and
    // the non-null value here only switches the dialog on.
    if (state.confirmingCancel != null) {
        ConfirmDialog(
            title = "Cancel this game?",
            text = "The invite will stop working.",
            confirm = "Cancel game",
            dismiss = "Keep waiting",
            onConfirm = { viewModel.onAction(HomeAction.ConfirmCancel) },
            onDismiss = { viewModel.onAction(HomeAction.KeepWaiting) },
        )
    }
}

/**
 * The one top-of-hub message, in priority order: version first, then
 * reachability.
 */
@Composable
private fun Banner(
    state: HomeUiState,
    onReload: (() -> Unit)?,
    onAction: (HomeAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With both flags false nothing is composed. When both are true, the update branch below wins.
    if (!state.updateNeeded && !state.cantConnect) return
    Card(
        modifier,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
    ) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            if (state.updateNeeded) {
                // onReload is null where the host can't reload in place
                Text(UPDATE_BANNER, fontWeight = FontWeight.Bold)
                // With a reload callback the user can fix the problem in place. Without one, the
                // text only says that local games still work.
                if (onReload != null) {
                    Text("Reload this page to get the new version")
                    Button(onClick = onReload) { Text("Reload") }
                } else {
                    Text("Games on this device still work")
                }
            } else {
                Text(CANT_REACH_BANNER)
                // TryAgain only reports the tap; any retry happens in the view model.
                Button(onClick = { onAction(HomeAction.TryAgain) }) { Text("Try again") }
            }
        }
    }
}

/**
 * Card for the local unfinished game. Abandon only sends an action, and the confirmation dialog
 * appears when the view model sets confirmingAbandon.
 */
@Composable
private fun UnfinishedGameCard(
    game: UnfinishedGame,
    onAction: (HomeAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    Card(modifier) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Unfinished game", style = MaterialTheme.typography.titleMedium)
            // Player names come from displayName, and the ply count is shown as the raw number.
            Text("${game.black.displayName()} vs ${game.white.displayName()} · ply ${game.ply}")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { onAction(HomeAction.Resume) }) { Text("Resume") }
                OutlinedButton(onClick = { onAction(HomeAction.Abandon) }) { Text("Abandon game") }
            }
        }
    }
}

/**
 * Internal so that code elsewhere in the module can use the same wording.
 */
internal const val CANT_REACH_BANNER =
    "Can't reach the server. Online games will come back when you're connected"

/**
 * Also used as the status line of an online card whose status is UpdateNeeded.
 */
internal const val UPDATE_BANNER = "Update the app to play online"

internal const val NEW_VERSION_LINE = "New version available"

/**
 * Test tag that is unique per game, e.g. a GameId whose value is "abc" gives "online-abc".
 */
fun onlineCardTag(gameId: GameId): String = "online-${gameId.value}"

@Composable
private fun OnlineGameCard(
    card: OnlineCard,
    shareCopiesLink: Boolean,
    onAction: (HomeAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    val status = card.status
    // Cards that cannot currently be acted on are drawn at DIMMED opacity, and these same two
    // statuses get no buttons.
    val dimmed = status == OnlineCardStatus.CantConnect || status == OnlineCardStatus.UpdateNeeded
    // The alpha applies to the whole card, including its text and buttons.
    Card(modifier.testTag(onlineCardTag(card.gameId)).alpha(if (dimmed) DIMMED else 1f)) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "ONLINE",
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary,
                )
                // The heading shows either the invite code or the opponent; see heading for the
                // order.
                Text(heading(card), style = MaterialTheme.typography.titleMedium)
            }
            // The status line; the extra quiet note below appears only for TheirMove.
            Text(line(card))
            (status as? TheirMove)?.quiet?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Buttons depend only on status, plus shareCopiesLink for the label of the share
            // button.
            OnlineCardButtons(card, shareCopiesLink, onAction)
        }
    }
}

/**
 * The one action a status earns, plus the invite extras on a waiting card.
 */
@Composable
private fun OnlineCardButtons(
    card: OnlineCard,
    shareCopiesLink: Boolean,
    onAction: (HomeAction) -> Unit,
) {
    val id: GameId = card.gameId
    // A single open lambda is shared by the Waiting and resume branches.
    val open = { onAction(HomeAction.OpenOnline(id)) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The when is exhaustive. Object statuses are matched by equality, while TheirMove and
        // Ended are matched with is because they carry data.
        when (card.status) {
            Waiting -> {
                Button(onClick = open) { Text("Open") }
                OutlinedButton(onClick = { onAction(HomeAction.Share(id)) }) {
                    Text(if (shareCopiesLink) "Copy link" else "Share")
                }
                TextButton(onClick = { onAction(HomeAction.CancelOnline(id)) }) { Text("Cancel game") }
            }
            // Checking still offers Resume even though whose move it is has not been established
            // yet.
            YourMove, is TheirMove, Checking ->
                Button(onClick = open) { Text("Resume") }
            is Ended ->
                Button(onClick = { onAction(HomeAction.ViewResult(id)) }) { Text("View result") }
            // The row is left empty, so the card has text only.
            CantConnect, UpdateNeeded -> Unit // no action while offline or outdated
        }
    }
}

/**
 * Maximum width of the content column; narrower screens use their full width.
 */
private val MAX_WIDTH = 480.dp

/**
 * Alpha for cards that are offline or outdated.
 */
private const val DIMMED = 0.5f

/**
 * The invite code is shown only while there is no opponent. Once an opponent is known, their name
 * replaces the code even if an invite is still present.
 */
private fun heading(card: OnlineCard): String =
    when {
        card.invite != null && card.opponent == null -> "Invite ${card.invite.displayCode()}"
        card.opponent != null -> "vs ${card.opponent.name}"
        else -> "Online game"
    }

/**
 * Every branch except Ended, CantConnect and UpdateNeeded ends with the side the player plays.
 */
private fun line(card: OnlineCard): String {
    val youPlay = "you play ${card.side.label()}"
    return when (val status = card.status) {
        Waiting -> "Waiting for opponent · $youPlay"
        YourMove -> "Your move · $youPlay"
        is TheirMove -> "${card.opponent?.name ?: "Opponent"}'s move · $youPlay"
        is Ended -> status.result.text()
        // Whose move it is isn't known yet, so only the side is shown
        Checking -> youPlay.replaceFirstChar { it.uppercase() }
        // Short text, because the banner above gives the full explanation.
        CantConnect -> "Can't connect"
        UpdateNeeded -> UPDATE_BANNER
    }
}

/**
 * The user-facing text for each of the three results, seen from the player's side.
 */
private fun OnlineResult.text(): String =
    when (this) {
        OnlineResult.Won -> "You won"
        OnlineResult.Lost -> "You lost"
        OnlineResult.Draw -> "Draw"
    }
