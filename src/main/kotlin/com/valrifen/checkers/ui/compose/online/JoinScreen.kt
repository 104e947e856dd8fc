/*
 * Draws the screen for an invite and turns the view model's state into one-shot navigation. State
 * is collected with the lifecycle. A non-null openGame is first reported back as GameOpened and
 * then handed to the caller, and a true goHome sends the user home. The layout shows the invite
 * code, an update warning with an optional Reload button, any join error, and the Join and Not now
 * buttons, which send actions to the view model.
 */
package com.valrifen.checkers.ui.compose.online

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.valrifen.checkers.gameserver.api.GameId

/**
 * The screen for an invite the app was opened with: Join, or Not now. Opening the joined game goes
 * to [onOpenGame]; leaving without joining goes to [onHome].
 */
@Composable
fun JoinScreen(
    viewModel: JoinViewModel,
    onOpenGame: (GameId) -> Unit,
    onHome: () -> Unit,
    modifier: Modifier = Modifier,
    // When non-null, the update-needed warning offers a Reload button.
    onReload: (() -> Unit)? = null,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // rememberUpdatedState lets the effects below call the latest callbacks, so they don't restart
    // when the caller passes new lambdas.
    val currentOnOpenGame by rememberUpdatedState(onOpenGame)
    val currentOnHome by rememberUpdatedState(onHome)

    // Marks the game opened before navigating, as PlayOnlineScreen does.
    LaunchedEffect(state.openGame) {
        // The effect also reruns when openGame goes back to null after GameOpened. It returns
        // early then, so it doesn't navigate twice.
        val joined = state.openGame ?: return@LaunchedEffect
        viewModel.onAction(JoinAction.GameOpened)
        currentOnOpenGame(joined)
    }
    // The effect is keyed on goHome, so it reruns on every change to the flag but navigates only
    // when it is true.
    LaunchedEffect(state.goHome) {
        if (state.goHome) currentOnHome()
    }

    Column(
        modifier = modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Join game", style = MaterialTheme.typography.headlineSmall)
        state.invite?.let { Text("Invite ${it.displayCode()}", style = MaterialTheme.typography.titleMedium) }
        if (state.updateNeeded) {
            // Without a reload callback the text only says an update is needed. With one, the text
            // points at the Reload button below.
            Text(
                text = if (onReload == null) UPDATE_NEEDED_MESSAGE else RELOAD_MESSAGE,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.widthIn(max = MAX_WIDTH),
            )
            if (onReload != null) {
                Button(onClick = onReload) { Text("Reload") }
            }
        }
        state.error?.let {
            Text(it.message(), color = MaterialTheme.colorScheme.error, modifier = Modifier.widthIn(max = MAX_WIDTH))
        }
        // Join is enabled only while canJoin holds in the current state.
        Button(
            onClick = { viewModel.onAction(JoinAction.Join) },
            enabled = state.canJoin,
            modifier = Modifier.widthIn(max = MAX_WIDTH).fillMaxWidth(),
        ) {
            Text("Join")
        }
        TextButton(onClick = { viewModel.onAction(JoinAction.NotNow) }) { Text("Not now") }
    }
}

/**
 * This caps the width of the messages and the Join button on wide windows.
 */
private val MAX_WIDTH = 480.dp
