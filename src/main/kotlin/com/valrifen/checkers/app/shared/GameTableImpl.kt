package com.valrifen.checkers.app.shared

import com.valrifen.checkers.core.domain.PlayerKind
import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.Gameplay
import com.valrifen.checkers.gameserver.api.Hosting
import com.valrifen.checkers.gameserver.api.HostingError
import com.valrifen.checkers.gameserver.api.Outcome
import com.valrifen.checkers.gameserver.api.Seat
import com.valrifen.checkers.gameserver.api.Seats
import com.valrifen.checkers.gameserver.api.SideSetup
import com.valrifen.checkers.gameserver.api.UnfinishedGame
import com.valrifen.checkers.gameserver.api.UnknownGame
import com.valrifen.checkers.robot.core.Pacing
import com.valrifen.checkers.robot.core.Robot
import com.valrifen.checkers.robot.core.RobotRunner
import com.valrifen.checkers.robot.core.RunnerLog
import com.valrifen.checkers.ui.compose.GameTable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The app's [GameTable]. It talks only to the server — [hosting] for lifecycle,
 * [gameplay] for moves.
 *
 * It runs the robot sides itself. For each game a client attaches robots to
 * (see [GameTable.attachRobots]) and only while [foreground] is true, it plays
 * those sides through its own [Gameplay]; when the app leaves the foreground the
 * robots stop, but the game is not abandoned.
 */
public class GameTableImpl(
    private val hosting: Hosting,
    private val gameplay: Gameplay,
    private val robotFor: (SideSetup) -> Robot?,
    private val pacing: Pacing,
    foreground: Flow<Boolean>,
    scope: CoroutineScope,
    private val runnerLog: RunnerLog = KermitRunnerLog(),
) : GameTable {
    // Each game this session started or resumed, mapped to its human and robot seats.
    private val held = MutableStateFlow<Map<GameId, Hand>>(emptyMap())
    // How many times robots were attached to each game, minus detaches.
    private val attached = MutableStateFlow<Map<GameId, Int>>(emptyMap())

    init {
        scope.launch {
            // Only games with a nonzero attach count play, and only while shown; going to the
            // background yields an empty map, which cancels every loop. An attached game this
            // session does not hold contributes no robots.
            combine(held, attached, foreground) { hands, counts, shown ->
                if (!shown) emptyMap() else counts.keys.associateWith { hands[it]?.robots.orEmpty() }
            }
                .distinctUntilChanged()
                .collectLatest { playing ->
                    // One loop per robot seat. A new set of playing seats cancels
                    // the previous loops; each robot is closed once no loop will play it again.
                    coroutineScope {
                        for ((gameId, robots) in playing) {
                            for (robotSeat in robots) {
                                launch {
                                    // Close runs on normal return, and on cancellation once the game's hand
                                    // no longer holds this robot; a held robot plays again in the next loop.
                                    try {
                                        RobotRunner(
                                            gameplay, gameId, robotSeat.seat, robotSeat.side, robotSeat.robot, pacing, log = runnerLog,
                                        ).run()
                                    } finally {
                                        val stillHeld = held.value[gameId]?.robots.orEmpty().contains(robotSeat)
                                        if (isActive || !stillHeld) (robotSeat.robot as? AutoCloseable)?.close()
                                    }
                                }
                            }
                        }
                    }
                }
        }
    }

    override suspend fun start(black: SideSetup, white: SideSetup): Outcome<GameId, HostingError> =
        when (val outcome = hosting.createGame(black, white)) {
            is Outcome.Ok -> {
                hold(outcome.value.gameId, outcome.value.seats, black, white)
                Outcome.Ok(outcome.value.gameId)
            }
            is Outcome.Failed -> outcome
        }

    override suspend fun findUnfinished(): List<UnfinishedGame> = hosting.findUnfinishedGames()

    override suspend fun resume(gameId: GameId): Outcome<Unit, UnknownGame> {
        // A game missing from the unfinished list fails as UnknownGame without calling resumeGame.
        val unfinished = hosting.findUnfinishedGames().firstOrNull { it.gameId == gameId }
            ?: return Outcome.Failed(UnknownGame)
        return when (val outcome = hosting.resumeGame(gameId)) {
            // The unfinished game's side kinds drive the seats, as they do for a
            // fresh start.
            is Outcome.Ok -> {
                hold(
                    gameId,
                    outcome.value,
                    SideSetup(unfinished.black.kind, unfinished.black.level),
                    SideSetup(unfinished.white.kind, unfinished.white.level),
                )
                Outcome.Ok(Unit)
            }
            is Outcome.Failed -> outcome
        }
    }

    override suspend fun abandon(gameId: GameId): Outcome<Unit, UnknownGame> {
        // Dropping the hand first empties that game's robot list, so its loops stop whatever the
        // server returns.
        held.update { it - gameId }
        return hosting.abandonGame(gameId)
    }

    /**
     * Games not held, and games with only robot sides, give an empty map.
     */
    override suspend fun humanSeats(gameId: GameId): Map<Side, Seat> =
        held.value[gameId]?.humans.orEmpty()

    override fun attachRobots(gameId: GameId) {
        // Two attaches and one detach leave a count of 1, so the robots keep playing until the
        // last detach.
        attached.update { it + (gameId to (it[gameId] ?: 0) + 1) }
    }

    override fun detachRobots(gameId: GameId) {
        attached.update {
            // Detaching a game with no count is a no-op. A count that reaches zero removes the
            // key, so that game's robots stop.
            val remaining = (it[gameId] ?: return@update it) - 1
            if (remaining > 0) it + (gameId to remaining) else it - gameId
        }
    }

    private fun hold(gameId: GameId, seats: Seats, black: SideSetup, white: SideSetup) {
        val humans = mutableMapOf<Side, Seat>()
        val robots = mutableListOf<RobotSeat>()
        for ((side, setup, seat) in listOf(
            Triple(Side.Black, black, seats.black),
            Triple(Side.White, white, seats.white),
        )) {
            // Human sides are only recorded; no robot is made for them.
            if (setup.kind == PlayerKind.Human) {
                humans[side] = seat
                continue
            }
            // When robotFor returns null, the side gets neither a human seat nor a robot, and
            // nothing here plays it.
            robotFor(setup)?.let { robots.add(RobotSeat(side, seat, it)) }
        }
        // Holding the same game again replaces its earlier hand.
        held.update { it + (gameId to Hand(humans, robots)) }
    }

    private data class Hand(
        val humans: Map<Side, Seat>,
        val robots: List<RobotSeat>,
    )

    private data class RobotSeat(
        val side: Side,
        val seat: Seat,
        val robot: Robot,
    )
}
