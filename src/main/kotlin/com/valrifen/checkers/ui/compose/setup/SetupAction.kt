/*
 * Defines the closed set of actions the setup UI passes to SetupViewModel.onAction, so a when over
 * SetupAction can handle every case without an else branch.
 */
package com.valrifen.checkers.ui.compose.setup

import com.valrifen.checkers.core.domain.Level
import com.valrifen.checkers.core.domain.PlayerKind
import com.valrifen.checkers.core.domain.Side

sealed interface SetupAction {
    /**
     * Side-specific choices carry the Side, so one action type serves both sides.
     */
    data class ChooseKind(val side: Side, val kind: PlayerKind) : SetupAction
    data class ChooseLevel(val side: Side, val level: Level) : SetupAction

    data object Start : SetupAction

    data object ConfirmAbandon : SetupAction
    data object CancelAbandon : SetupAction

    data object GameOpened : SetupAction

    /** Turns move hints on or off. */
    data class SetMoveHints(val on: Boolean) : SetupAction

    data object TurnHintsOff : SetupAction

    data object KeepHints : SetupAction
}
