package com.valrifen.checkers.robot.neural

import com.valrifen.checkers.core.engine.Board
import com.valrifen.checkers.robot.smart.WorkerEvaluator

/**
 * The evaluator of the installed network.
 */
object ShippedEvaluator : WorkerEvaluator {

    /** The name this evaluator goes by in a worker. */
    override val workerName: String = "neural"

    /**
     * Built once, when this object is first used; every caller shares it, and evaluate keeps no
     * state between calls.
     */
    private val evaluator = NeuralEvaluator(NeuralWeights.network)

    override fun evaluate(board: Board): Int = evaluator.evaluate(board)
}
