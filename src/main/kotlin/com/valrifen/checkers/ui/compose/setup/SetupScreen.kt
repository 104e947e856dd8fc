package com.valrifen.checkers.ui.compose.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel

import com.valrifen.checkers.core.domain.Level
import com.valrifen.checkers.core.domain.PlayerKind
import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.SideSetup
import com.valrifen.checkers.ui.compose.common.ConfirmDialog
import com.valrifen.checkers.ui.compose.common.label

/** Test tags: each interactive unit gets a stable Modifier.testTag(). */
const val MOVE_HINTS_TAG = "move-hints"

/**
 * Built from the enums' toString, so renaming a Side or PlayerKind entry changes the tag tests
 * look up, e.g. "kind-Black-" followed by the kind's name.
 */
fun kindTag(side: Side, kind: PlayerKind): String = "kind-$side-$kind"

/**
 * Same scheme as kindTag, e.g. "level-Black-" followed by the level's name.
 */
fun levelTag(side: Side, level: Level): String = "level-$side-$level"

private val MAX_WIDTH = 480.dp

/** New game screen. Collects the VM state, opens the game once the VM reports one, and forwards the user's intent
 * as [SetupAction]s. */
@Composable
fun SetupScreen(onOpenGame: (GameId) -> Unit, onBack: () -> Unit, modifier: Modifier = Modifier, viewModel: SetupViewModel = koinViewModel()) {
    // Lifecycle-aware collection stops reading VM state while the screen is below STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // One-shot navigation cue: once the VM holds openGame, acknowledge it and then open the game.
    val currentOnOpenGame by rememberUpdatedState(onOpenGame)
    state.openGame.let { opened ->
        LaunchedEffect(opened) {
            // Re-reads openGame from state rather than using the key, and does nothing when it is
            // null. The VM is told GameOpened before navigating, so the cue is acknowledged before
            // this screen can leave.
            val gameId = state.openGame ?: return@LaunchedEffect
            viewModel.onAction(SetupAction.GameOpened)
            currentOnOpenGame(gameId)
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Title with a Back affordance, capped to the centered column width.
        Row(
            modifier = Modifier.widthIn(max = MAX_WIDTH).fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onBack) {
                Text("Back")
            }
            Text("New game", style = MaterialTheme.typography.headlineSmall)
        }

        // One card per side.
        Side.entries.forEach { side ->
            SideCard(
                side = side,
                setup = state.setupOf(side),
                kinds = state.kinds,
                onAction = viewModel::onAction,
                modifier = Modifier.widthIn(max = MAX_WIDTH).fillMaxWidth(),
            )
        }

        MoveHintsSwitch(
            on = state.moveHintsOn,
            onAction = viewModel::onAction,
            modifier = Modifier.widthIn(max = MAX_WIDTH).fillMaxWidth(),
        )

        // Start only sends the intent; the VM decides whether to open a game or raise one of the
        // dialogs below.
        Button(
            onClick = { viewModel.onAction(SetupAction.Start) },
            modifier = Modifier.widthIn(max = MAX_WIDTH).fillMaxWidth(),
        ) {
            Text("Start game →")
        }

        // Shown while the VM asks whether to turn move hints off before a robot at this level plays.
        state.askingAboutHints?.let { level ->
            ConfirmDialog(
                title = "Turn Move hints off?",
                text = "Next up: a Smart Robot at ${level.label()}. You can turn hints back on here.",
                confirm = "Turn off",
                dismiss = "Keep them",
                onConfirm = { viewModel.onAction(SetupAction.TurnHintsOff) },
                onDismiss = { viewModel.onAction(SetupAction.KeepHints) },
            )
        }

        // Shown while the VM asks to confirm abandoning an unfinished game.
        if (state.confirmingAbandon) {
            // Both dialogs are driven only by VM state, so dismissing either one only sends an
            // action and waits for the VM to clear it.
            ConfirmDialog(
                title = "Abandon unfinished game?",
                text = "It will be deleted with no result.",
                confirm = "Abandon & start new",
                dismiss = "Cancel",
                onConfirm = { viewModel.onAction(SetupAction.ConfirmAbandon) },
                onDismiss = { viewModel.onAction(SetupAction.CancelAbandon) },
            )
        }
    }
}

/** A per-side card: "Black, moves first" / side title, a radio row per kind, and a chip row of levels when the
 * side has a level. */
@Composable
private fun SideCard(
    side: Side,
    setup: SideSetup,
    kinds: List<PlayerKind>,
    onAction: (SetupAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only Black gets the "moves first" suffix; every other side shows its bare label.
    val title = if (side == Side.Black) "${side.label()}, moves first" else side.label()
    Card(modifier = modifier) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)

            // One row per entry in state.kinds, in that order; an empty list leaves only the title
            // and level chips.
            kinds.forEach { kind ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag(kindTag(side, kind))
                        .selectable(
                            selected = setup.kind == kind,
                            role = Role.RadioButton,
                            onClick = { onAction(SetupAction.ChooseKind(side, kind)) },
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick is null so the Row's selectable is the single click target and
                    // carries the radio semantics. If setup.kind isn't in kinds, no button is
                    // selected.
                    RadioButton(selected = setup.kind == kind, onClick = null)
                    Text(
                        kind.label(),
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
            }

            // Level chips only when the side has a level.
            setup.level?.let { level ->
                LevelButtons(side = side, chosen = level, onAction = onAction)
            }
        }
    }
}

/** A row of filter chips, one per [Level], with [chosen] selected. */
@Composable
private fun LevelButtons(side: Side, chosen: Level, onAction: (SetupAction) -> Unit) {
    Row(
        modifier = Modifier.padding(start = 40.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Every Level is always offered, whatever the side's kind; the row only appears when
        // setup.level is non-null.
        Level.entries.forEach { level ->
            FilterChip(
                selected = level == chosen,
                onClick = { onAction(SetupAction.ChooseLevel(side, level)) },
                label = { Text(level.label()) },
                modifier = Modifier.testTag(levelTag(side, level)),
            )
        }
    }
}

/** The Move hints row; tapping anywhere on it toggles the setting. */
@Composable
private fun MoveHintsSwitch(on: Boolean, onAction: (SetupAction) -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .testTag(MOVE_HINTS_TAG)
            .toggleable(
                value = on,
                role = Role.Switch,
                onValueChange = { onAction(SetupAction.SetMoveHints(it)) },
            )
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "Move hints",
            modifier = Modifier.weight(1f),
        )
        // The Row carries the toggleable/Role.Switch semantics; the visual switch is decorative.
        Switch(checked = on, onCheckedChange = null)
    }
}
