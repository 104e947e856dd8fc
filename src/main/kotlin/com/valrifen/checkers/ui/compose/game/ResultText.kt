/*
 * Turns a finished game's result into display text: a short title naming the winning side or a
 * draw, and a detail line naming winner and loser by player or giving the draw's reason.
 */
package com.valrifen.checkers.ui.compose.game

import com.valrifen.checkers.core.domain.DrawReason
import com.valrifen.checkers.core.domain.GameResult
import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.gameserver.api.PlayerInfo
import com.valrifen.checkers.ui.compose.common.displayName
import com.valrifen.checkers.ui.compose.common.label

fun resultTitle(result: GameResult): String = when (result) {
    is GameResult.Win -> "${result.winner.label()} wins"
    is GameResult.Draw -> "Draw"
}

fun resultLine(result: GameResult, black: PlayerInfo, white: PlayerInfo): String = when (result) {
    is GameResult.Win -> {
        // Pairs the two players by side; any winner other than Black makes white the winner and
        // black the loser.
        val (winner, loser) = if (result.winner == Side.Black) black to white else white to black
        "${winner.displayName()} beat ${loser.displayName()}"
    }
    is GameResult.Draw -> when (result.reason) {
        DrawReason.ThreefoldRepetition -> "By threefold repetition"
        DrawReason.FortyMoveRule -> "By the 40-move rule"
    }
}
