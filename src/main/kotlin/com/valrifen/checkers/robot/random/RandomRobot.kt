package com.valrifen.checkers.robot.random

import com.valrifen.checkers.core.domain.Position
import com.valrifen.checkers.robot.core.Robot
import com.valrifen.checkers.robot.core.RobotMove
import com.valrifen.checkers.robot.core.TurnState
import kotlin.random.Random

/**
 * A [Robot] that chooses its move uniformly at random from the legal moves.
 *
 * Pure board-state robot — it ignores [history] entirely.
 *
 * Inject a seeded [Random] in tests to obtain deterministic behaviour:
 * ```
 * val robot = RandomRobot(Random(42))
 * ```
 *
 * @param random The source of randomness; defaults to [Random.Default].
 */
class RandomRobot(private val random: Random = Random.Default) : Robot {
    /**
     * Throws NoSuchElementException when legalMoves is empty, so callers must only ask for a move
     * while one exists. Only the chosen move's path is returned.
     */
    override suspend fun chooseMove(
        state: TurnState,
        history: List<Position>,
    ): RobotMove = RobotMove(state.legalMoves.random(random).path)
}
