/*
 * Holds one read-only snapshot of the setup screen: offered kinds, each side's setup, the open
 * game, and pending abandon and hint prompts; setupOf picks a side's setup, treating any non-Black
 * side as white.
 */
package com.valrifen.checkers.ui.compose.setup

import com.valrifen.checkers.core.domain.Level
import com.valrifen.checkers.core.domain.PlayerKind
import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.SideSetup

data class SetupUiState(
    val kinds: List<PlayerKind> = SetupOptions().kinds,
    val black: SideSetup = SideSetup(PlayerKind.Human),
    val white: SideSetup = SideSetup(PlayerKind.Human),
    val openGame: GameId? = null,
    val confirmingAbandon: Boolean = false,
    val moveHintsOn: Boolean = true,
    val askingAboutHints: Level? = null,
) {
    fun setupOf(side: Side): SideSetup = if (side == Side.Black) black else white
}
