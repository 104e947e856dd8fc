package com.valrifen.checkers.robot.smart

/** An [Evaluator] whose NAME is its identity on the wire: a request names its searcher by this. */
interface WorkerEvaluator: Evaluator {
    /**
     * Duplicate names collide: associateBy keeps the last, which can replace Evaluation.
     */
    val workerName: String
}
