package com.valrifen.checkers.robot.neural

import com.valrifen.checkers.core.domain.Position
import com.valrifen.checkers.robot.core.Robot
import com.valrifen.checkers.robot.core.RobotMove
import com.valrifen.checkers.robot.core.TurnState
import com.valrifen.checkers.robot.smart.Evaluator
import com.valrifen.checkers.robot.smart.SmartRobot
import kotlin.random.Random
import kotlin.time.Duration

/**
 * A [SmartRobot] search over a network's evaluation.
 */
class NeuralRobot(
    /** The network to play. Defaults to the shipped one. */
    network: Network = NeuralWeights.network,
    random: Random = Random.Default,
    timeCeiling: Duration = SmartRobot.DEFAULT_TIME_CEILING,
    /** The search depth. Defaults to the one the weights file carries. */
    depth: Int = network.equalCostDepth,
) : Robot, AutoCloseable {

    /** Which network this opponent is searching with. */
    val modelId: String = network.modelId

    init {
        // The default depth is the file's equal-cost depth, which is 0 when the file carries none;
        // this refuses that.
        require(depth >= 1) {
            "Model ${network.modelId} has no equal-cost depth, so it can't play: calibrate it " +
                "first, or give a depth"
        }
    }

    /**
     * The shipped network gets the shared evaluator; any other gets its own.
     */
    private val search = SmartRobot(depth, evaluatorFor(network), random, timeCeiling)

    override suspend fun chooseMove(state: TurnState, history: List<Position>): RobotMove =
        search.chooseMove(state, history)

    /**
     * Releases whatever the search holds; the robot holds nothing else.
     */
    override fun close() = search.close()
}

/**
 * The evaluator for [network]: the installed network gets the shared [ShippedEvaluator], any
 * other network a [NeuralEvaluator] of its own.
 */
fun evaluatorFor(network: Network): Evaluator =
    if (network === NeuralWeights.network) ShippedEvaluator else NeuralEvaluator(network)
