package com.valrifen.checkers.ui.compose.home

import com.valrifen.checkers.core.domain.GameResult
import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.gameserver.api.GameSummary
import com.valrifen.checkers.gameserver.api.PlayerInfo
import com.valrifen.checkers.ui.compose.OnlineGame
import com.valrifen.checkers.ui.compose.OnlineGameStatus
import com.valrifen.checkers.ui.compose.online.quietOpponentLine
import kotlin.time.Instant

/**
 * The card for this game, or null once the game has ended and its result
 * has been seen.
 */
private fun OnlineGame.toCard(updateNeeded: Boolean, now: Instant): OnlineCard? {
    // Any status other than Known leaves summary and result null.
    val summary = (status as? OnlineGameStatus.Known)?.summary
    val result = summary?.result

    // An ended game stays listed until its result is seen, then it drops off.
    if (result != null && resultSeen) return null

    val side = seat.side

    val cardStatus = when {
        // The client must be updated before anything else here is actionable.
        updateNeeded -> OnlineCardStatus.UpdateNeeded

        // The server can't be reached.
        status == OnlineGameStatus.Unreachable -> OnlineCardStatus.CantConnect

        // No summary yet: an invite means waiting, otherwise still checking.
        summary == null -> if (invite != null) OnlineCardStatus.Waiting else OnlineCardStatus.Checking

        // Result is checked before whose turn it is, so an ended game never shows YourMove.
        result != null -> OnlineCardStatus.Ended(result.from(side))
        summary.waitingForOpponent -> OnlineCardStatus.Waiting
        // Otherwise the opponent is to move; their last activity is shown if known.
        summary.sideToMove == side -> OnlineCardStatus.YourMove
        else -> OnlineCardStatus.TheirMove(summary.quietLine(now))
    }

    return OnlineCard(
        gameId = seat.gameId,
        side = side,
        invite = invite,
        opponent = summary?.opponentOf(side),
        status = cardStatus,
    )
}

/** The player facing [side], or null while the game is waiting for an opponent. */
private fun GameSummary.opponentOf(side: Side): PlayerInfo? = when {
    // Checked before side, so a waiting game never shows an opponent.
    waitingForOpponent -> null
    side == Side.Black -> white
    else -> black
}

/** The opponent's last activity, phrased for the card, if known. */
private fun GameSummary.quietLine(now: Instant): String? =
    lastActivity?.let { quietOpponentLine(it, now) }

/** The game's outcome from [side]'s point of view. */
private fun GameResult.from(side: Side): OnlineResult = when (this) {
    is GameResult.Win -> if (winner == side) OnlineResult.Won else OnlineResult.Lost
    is GameResult.Draw -> OnlineResult.Draw
}
