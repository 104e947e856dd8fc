/*
 * Shows a move list screen, a header row with a back button and title above a panel of the view
 * model's moves, and navigates home when the collected state sets a go-home value, choosing one
 * callback per kind of exit.
 */
package com.valrifen.checkers.ui.compose.movelist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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

import com.valrifen.checkers.ui.compose.common.GoHome

@Composable
fun MoveListScreen(
    viewModel: MoveListViewModel,
    onBack: () -> Unit,
    onHome: () -> Unit,
    onHomeAfterAbandon: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Wrapping both home callbacks lets the effect below, keyed only on goHome, call whichever
    // lambdas the caller passed last without restarting when they change.
    val onHomeUpdated by rememberUpdatedState(onHome)
    val onHomeAfterAbandonUpdated by rememberUpdatedState(onHomeAfterAbandon)

    // The effect runs again only when goHome changes to a different value, so a repeated equal
    // value does not navigate twice; null means stay on this screen.
    LaunchedEffect(state.goHome) {
        when (state.goHome) {
            GoHome.Silently -> onHomeUpdated()
            GoHome.Abandoned -> onHomeAfterAbandonUpdated()
            null -> {}
        }
    }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onBack) {
                Text("\u2039 Back")
            }
            Text("Moves", style = MaterialTheme.typography.titleMedium)
        }
        // The weight of 1 gives the panel all the height left below the header row.
        MoveListPanel(
            moves = state.moves,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        )
    }
}
