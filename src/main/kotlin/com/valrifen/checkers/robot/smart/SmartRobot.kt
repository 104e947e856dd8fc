package com.valrifen.checkers.robot.smart

import com.valrifen.checkers.core.domain.Level
import com.valrifen.checkers.core.domain.Position
import com.valrifen.checkers.core.domain.Square
import com.valrifen.checkers.robot.core.Robot
import com.valrifen.checkers.robot.core.RobotMove
import com.valrifen.checkers.robot.core.SearchNote
import com.valrifen.checkers.robot.core.TurnState
import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * The search-based checkers robot. It is built from [LevelSettings], either derived from a [Level], from a [Level] with an
 * explicit depth, or from a depth and an [Evaluator].
 *
 * The search host outlives a single [chooseMove] call; when the ply count drops below the last one seen, a new game has
 * started and the host is told so.
 */
class SmartRobot internal constructor(
    settings: LevelSettings,
    random: Random,
    timeCeiling: Duration?,
    evaluator: Evaluator = Evaluation,
) : Robot, AutoCloseable {

    /** A robot playing at the given level's settings. */
    constructor(
        level: Level,
        random: Random = Random.Default,
        timeCeiling: Duration? = DEFAULT_TIME_CEILING,
    ) : this(LevelSettings.of(level), random, timeCeiling)

    /** A robot playing at the given level's settings, with the depth replaced by [depth]. */
    constructor(
        level: Level,
        depth: Int,
        random: Random = Random.Default,
        timeCeiling: Duration? = DEFAULT_TIME_CEILING,
    ) : this(LevelSettings.of(level).copy(depthCap = depth), random, timeCeiling)

    /** A robot searching to [depth] with the given [evaluator]. */
    constructor(
        depth: Int,
        evaluator: Evaluator,
        random: Random = Random.Default,
        timeCeiling: Duration? = DEFAULT_TIME_CEILING,
    ) : this(LevelSettings(depth, 1, 0), random, timeCeiling, evaluator)

    /**
     * One host per robot, kept across moves and games until close.
     */
    private val host = searchHost(settings, random, timeCeiling, evaluator)

    /** Tracks the last ply seen by [choose]. When the ply drops below it, a new game has started. */
    private var lastPly = -1

    override suspend fun chooseMove(state: TurnState, history: List<Position>): RobotMove {
        val result = choose(state, history)
        // Path entries are 0-based square indices and Square is 1-based: index 0 becomes
        // Square(1).
        return RobotMove(
            path = result.path.map { Square(it + 1) },
            note = result.note(),
        )
    }

    /**
     * Runs the search and keeps the whole [SearchResult] rather than projecting it to squares.
     */
    internal suspend fun choose(state: TurnState, history: List<Position>): SearchResult {
        // The ply counter increases within a game, so seeing it drop below what we last saw signals a fresh game where
        // cached values from the previous game become unreliable.
        if (state.ply < lastPly) host.newGame()
        // Updated after the check. A repeated call at the same ply does not count as a new game.
        lastPly = state.ply

        // Passes the history through, so positions already played reach the search.
        return host.choose(state.position, history)
    }

    companion object {
        /** How long a search may think by default. */
        val DEFAULT_TIME_CEILING: Duration = 2.seconds
    }

    /** Releases the resources held by the search host. */
    override fun close() = host.close()
}

/** The [SearchNote] for a result: the chosen path's root score and the depth reached, or null when nothing was searched. */
internal fun SearchResult.note(): SearchNote? =
    if (depth == 0) null else SearchNote(
        score = rootScores.single { it.first.contentEquals(path) }.second,
        depth = depth,
    )
