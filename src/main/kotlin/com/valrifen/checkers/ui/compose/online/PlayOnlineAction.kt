/*
 * Defines the closed set of actions that the Play Online screen can send, so a when expression
 * over PlayOnlineAction can be checked for exhaustiveness.
 */
package com.valrifen.checkers.ui.compose.online

import com.valrifen.checkers.gameserver.api.ColourChoice

/** Every action the Play Online UI can send. */
sealed interface PlayOnlineAction {
    data class ChooseColour(
        val colour: ColourChoice,
    ) : PlayOnlineAction

    data object Create : PlayOnlineAction

    data class EditCode(
        val code: String,
    ) : PlayOnlineAction

    data object Join : PlayOnlineAction

    data object GameOpened : PlayOnlineAction
}
