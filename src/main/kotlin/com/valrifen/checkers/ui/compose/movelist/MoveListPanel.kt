/*
 * Shows a game's moves as a scrolling list of numbered rows, each holding a move number, Black's
 * move and then White's, taken from the rows that moveListRows builds.
 */
package com.valrifen.checkers.ui.compose.movelist

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.valrifen.checkers.core.domain.Move

/** The moves in numbered rows, as [moveListRows] prints them. */
@Composable
fun MoveListPanel(
    moves: List<Move>,
    modifier: Modifier = Modifier,
) {
    LazyColumn(modifier = modifier.padding(8.dp)) {
        items(moveListRows(moves)) { row ->
            Row {
                // The fixed widths for the number and Black's move keep the three columns lined up
                // from row to row.
                Text("${row.number}.", modifier = Modifier.width(40.dp))
                Text(row.black, modifier = Modifier.width(72.dp))
                // A row with no white move, where white is null, shows an empty cell.
                Text(row.white.orEmpty())
            }
        }
    }
}
