/*
 * Builds the online-play screen from the view model's state and sends every user action back
 * through its onAction. The top area has a back button, a title and an optional update-needed
 * warning. Below it, one card creates an invite in a chosen colour and another joins by code.
 * Navigation runs from state rather than from the click: when the state carries a game to open, an
 * effect reports GameOpened and then calls onOpenGame with that game.
 */
package com.valrifen.checkers.ui.compose.online

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.valrifen.checkers.gameserver.api.ColourChoice
import com.valrifen.checkers.gameserver.api.GameId
import org.koin.compose.viewmodel.koinViewModel

/**
 * Order of the colour chips, left to right, with Random first.
 */
private val COLOURS = listOf(ColourChoice.Random, ColourChoice.Black, ColourChoice.White)

/**
 * Caps the header, warning and cards at this width, so on wide windows they stay a centred column
 * instead of stretching.
 */
private val MAX_WIDTH = 480.dp

/**
 * Builds a test tag from the choice's string form, so each chip can be found on its own;
 * CODE_FIELD_TAG follows the same naming idea.
 */
fun colourTag(colour: ColourChoice): String = "colour-$colour"

/**
 * Shown when no onReload callback is given.
 */
const val UPDATE_NEEDED_MESSAGE =
    "Update the app to play online. Games on this device still work."

/**
 * Shown instead of UPDATE_NEEDED_MESSAGE when onReload is given, next to the Reload button.
 */
const val RELOAD_MESSAGE =
    "Update the app to play online. Reload this page to get the new version."

/**
 * Shared by a failed invite creation and by JoinError.Unreachable, so both network failures read
 * the same.
 */
const val CANT_REACH_MESSAGE =
    "Can't reach the server. Check your connection and try again."

/**
 * Maps each join failure to the text shown under the code field.
 */
fun JoinError.message(): String =
    when (this) {
        JoinError.CodeUnknown -> "That code doesn't work. Check it, or ask for a new invite. Invites last 24 hours."
        JoinError.GameTaken -> "Game taken. Someone already joined with this invite"
        JoinError.OwnInvite -> "That's your own invite. Send it to a friend to play."
        JoinError.Unreachable -> CANT_REACH_MESSAGE
    }

@Composable
fun PlayOnlineScreen(
    onOpenGame: (GameId) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    // When non-null, the update-needed warning offers a Reload button.
    onReload: (() -> Unit)? = null,
    viewModel: PlayOnlineViewModel = koinViewModel(),
) {
    // Collects the view model's state only while the lifecycle is at least started, so a
    // backgrounded screen stops collecting.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Lets the effect below call the newest onOpenGame without restarting whenever the caller
    // passes a new lambda.
    val currentOnOpenGame by rememberUpdatedState(onOpenGame)

    val openGame = state.openGame
    // Keyed on openGame, so the effect runs again each time the game to open changes, and once on
    // first composition.
    LaunchedEffect(openGame) {
        // Null is the common case; otherwise mark the game opened, then navigate.
        val joined = state.openGame ?: return@LaunchedEffect
        viewModel.onAction(PlayOnlineAction.GameOpened)
        currentOnOpenGame(joined)
    }

    Column(
        modifier =
            modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier.widthIn(max = MAX_WIDTH).fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onBack) { Text("Back") }
            Text("Play online", style = MaterialTheme.typography.headlineSmall)
        }

        // The Reload button appears only with the reload message, because both depend on onReload
        // being non-null.
        if (state.updateNeeded) {
            Text(
                text = if (onReload == null) UPDATE_NEEDED_MESSAGE else RELOAD_MESSAGE,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.widthIn(max = MAX_WIDTH).fillMaxWidth(),
            )
            if (onReload != null) {
                Button(onClick = onReload) { Text("Reload") }
            }
        }

        // Both cards get the same state and action sink, so all changes go through the view model.
        InviteCard(state, viewModel::onAction, modifier = Modifier.widthIn(max = MAX_WIDTH).fillMaxWidth())
        CodeCard(state, viewModel::onAction, modifier = Modifier.widthIn(max = MAX_WIDTH).fillMaxWidth())
    }
}

@Composable
private fun InviteCard(
    state: PlayOnlineUiState,
    onAction: (PlayOnlineAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    Card(modifier = modifier) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Invite a friend", style = MaterialTheme.typography.titleMedium)
            Text("You play")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only the chip equal to state.colour shows as selected. For example, after
                // ChooseColour(Black) the state holds Black and only that chip is checked.
                COLOURS.forEach { colour ->
                    FilterChip(
                        selected = state.colour == colour,
                        onClick = { onAction(PlayOnlineAction.ChooseColour(colour)) },
                        label = { Text(colour.name) },
                        modifier = Modifier.testTag(colourTag(colour)),
                    )
                }
            }
            // Whether the button is enabled comes from canCreate in the state, not from any check
            // in this screen.
            Button(
                onClick = { onAction(PlayOnlineAction.Create) },
                enabled = state.canCreate,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Create link")
            }
            // Create errors appear here. Join errors appear instead in the code field's supporting
            // text.
            if (state.createFailed) {
                Text(
                    CANT_REACH_MESSAGE,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}

@Composable
private fun CodeCard(
    state: PlayOnlineUiState,
    onAction: (PlayOnlineAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    Card(modifier = modifier) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Have a code?", style = MaterialTheme.typography.titleMedium)
            // The field is controlled. It shows state.code, and each keystroke goes out as
            // EditCode, so the text on screen is whatever the view model stores.
            OutlinedTextField(
                value = state.code,
                onValueChange = { onAction(PlayOnlineAction.EditCode(it)) },
                placeholder = { Text("Invite code") },
                singleLine = true,
                isError = state.joinError != null,
                supportingText = state.joinError?.let { { Text(it.message()) } },
                keyboardOptions =
                    KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        autoCorrect = false,
                        imeAction = ImeAction.Go,
                    ),
                keyboardActions = KeyboardActions(onGo = { onAction(PlayOnlineAction.Join) }),
                modifier = Modifier.fillMaxWidth().testTag(CODE_FIELD_TAG),
            )
            // Pressing Go on the keyboard sends the same Join action as this button. The button's
            // enabled state follows canJoin.
            Button(
                onClick = { onAction(PlayOnlineAction.Join) },
                enabled = state.canJoin,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Join")
            }
        }
    }
}

/** Stable tag for the invite-code field; same role as `colour-<Name>`. */
const val CODE_FIELD_TAG = "invite-code"
