package com.valrifen.checkers.robot.core

import com.valrifen.checkers.core.domain.Position
import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.gameserver.api.GameEvent
import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.Gameplay
import com.valrifen.checkers.gameserver.api.GameplayError
import com.valrifen.checkers.gameserver.api.Outcome
import com.valrifen.checkers.gameserver.api.Seat
import com.valrifen.checkers.gameserver.api.UnknownGame
import com.valrifen.checkers.gameserver.api.Unreachable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlin.time.TimeSource

/**
 * Plays a [Robot] at one seat of a game: it observes the game's events
 * and, whenever [side] is to move, submits the robot's choice, never
 * sooner than [pacing] allows.
 */
class RobotRunner(
    private val gameplay: Gameplay,
    private val gameId: GameId,
    private val seat: Seat,
    private val side: Side,
    private val robot: Robot,
    private val pacing: Pacing,
    private val timeSource: TimeSource.WithComparableMarks = TimeSource.Monotonic,
    private val log: RunnerLog = RunnerLog.Console,
    private val onNote: ((ply: Int, note: SearchNote) -> Unit)? = null,
) {
    /** Follows the game, observing it again when asked to, until it stops. */
    suspend fun run() {
        while (true) {
            val events = when (val outcome = gameplay.observe(gameId)) {
                is Outcome.Ok -> outcome.value
                // Without a stream there is nothing left to play.
                is Outcome.Failed -> return
            }
            when (follow(events)) {
                Ending.Stop -> return
                // Observe the game again from scratch.
                Ending.Resubscribe -> Unit
            }
        }
    }

    private suspend fun follow(events: Flow<GameEvent>): Ending {
        // Positions of the turns before the current one, oldest first.
        val history = mutableListOf<Position>()
        var current: TurnState? = null
        // Leave unwinds collectLatest from inside its block; catching it here turns it back into
        // the chosen ending.
        return try {
            events.collectLatest { event ->
                // The opponent's arrival is followed afresh, since a move tried while waiting was
                // refused.
                val turn = turnAfter(event)
                    ?: throw Leave(if (event == GameEvent.OpponentJoined) Ending.Resubscribe else Ending.Stop)
                // A turn joins history only once a newer one arrives, so history never holds the
                // current position; the first event adds nothing.
                current?.let { history += it.position }
                current = turn
                // The robot gets a copy, so positions appended by later events cannot change the
                // list it is searching.
                if (turn.position.sideToMove == side && turn.legalMoves.isNotEmpty()) {
                    // collectLatest cancels this block as soon as the next
                    // event arrives.
                    play(turn, history.toList())?.let { throw Leave(it) }
                }
            }
            // The stream completed on its own, with nothing left to follow.
            Ending.Stop
        } catch (leave: Leave) {
            leave.ending
        }
    }

    /**
     * The turn to act on after [event], or null when there is no turn in
     * it: a finished game or a lifecycle event.
     */
    private fun turnAfter(event: GameEvent): TurnState? = when (event) {
        is GameEvent.GameState ->
            TurnState(event.position, event.ply, event.legalMoves)
                .takeIf { event.result == null }

        is GameEvent.MovePlayed ->
            TurnState(event.position, event.ply, event.legalMoves)

        is GameEvent.GameEnded, GameEvent.GameAbandoned, GameEvent.OpponentJoined -> null
    }

    /**
     * Chooses and submits a move for [turn]. Returns how following the
     * stream should end, or null to keep following it.
     */
    private suspend fun play(turn: TurnState, history: List<Position>): Ending? {
        // The mark is taken before the search, so thinking time counts toward the minimum and a
        // slow search adds no further wait.
        val began = timeSource.markNow()
        // The move is submitted no sooner than this after the turn began.
        val minimum = pacing.nextMinimum()
        // A robot with no move leaves the turn unplayed; the stream goes on.
        val (path, note) = robot.chooseMove(turn, history) ?: return null
        // When the search outlasted the minimum, this duration is zero or negative and delay
        // returns at once.
        delay(minimum - began.elapsedNow())
        // Sending the turn's ply lets the server refuse the move if the game has moved on
        // meanwhile.
        val played = gameplay.playMove(gameId, seat, turn.ply, path)
        return when (played) {
            is Outcome.Ok -> {
                // The note is reported only for a move the server accepted.
                note?.let { onNote?.invoke(turn.ply, it) }
                null
            }
            is Outcome.Failed -> when (played.error) {
                // The turn has passed or cannot be played now; the event
                // stream will bring what comes next.
                GameplayError.StalePly,
                GameplayError.NotYourTurn,
                GameplayError.GameOver,
                GameplayError.WaitingForOpponent,
                Unreachable,
                -> {
                    log.log(
                        RunnerLog.Level.Debug,
                        "$side's ${path.joinToString("-")} at ply ${turn.ply} refused: ${played.error}",
                    )
                    null
                }
                // The move or the seat was rejected: observe the game again.
                GameplayError.IllegalMove, GameplayError.InvalidSeat -> {
                    log.log(
                        RunnerLog.Level.Error,
                        "$side's ${path.joinToString("-")} at ply ${turn.ply} refused: " +
                            "${played.error}; observing again",
                    )
                    Ending.Resubscribe
                }
                // Stop ends run entirely, not just this stream.
                UnknownGame -> Ending.Stop
            }
        }
    }

    /** How following the stream comes to an end. */
    private enum class Ending { Stop, Resubscribe }

    /** Unwinds the collector with the given ending. */
    private class Leave(val ending: Ending) : Exception()
}
