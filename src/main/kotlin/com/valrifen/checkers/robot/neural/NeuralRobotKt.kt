@file:JvmName("NeuralRobotKt")

package com.valrifen.checkers.robot.neural

import com.valrifen.checkers.robot.smart.Evaluator

/**
 * The evaluator for [network]: the installed network gets the shared [ShippedEvaluator], any
 * other network a [NeuralEvaluator] of its own.
 */
fun evaluatorFor(network: Network): Evaluator =
    if (network === NeuralWeights.network) ShippedEvaluator else NeuralEvaluator(network)
