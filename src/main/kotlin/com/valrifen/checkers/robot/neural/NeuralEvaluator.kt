package com.valrifen.checkers.robot.neural

import com.valrifen.checkers.core.engine.Board
import com.valrifen.checkers.robot.smart.Evaluator

/**
 * A [Network] as an [Evaluator]: centi-pawns from the mover's perspective.
 */
class NeuralEvaluator(private val network: Network) : Evaluator {

    init {
        // Features produce indices up to 119, so any other first-layer width would read the wrong
        // weights or past the array.
        require(network.widths.first() == Features.SIZE) {
            "Model ${network.modelId} reads ${network.widths.first()} inputs, not the " +
                "${Features.SIZE} Features"
        }
    }

    /**
     * Score [board] for its side to move.
     *
     * Allocates its 32-slot feature buffer per call.
     */
    override fun evaluate(board: Board): Int {
        val active = IntArray(Features.MAX_ACTIVE)
        // Turned so the mover always reads as Black, as Features requires.
        val count = Features.active(Flip.toMover(board), active)

        val raw = network.forward(active, count)

        // Scaled in `long` so the product cannot overflow; `shr` floors.
        val centipawns = (raw.toLong() * network.outputMultiplier shr network.outputShift)
            .coerceIn(-LIMIT.toLong(), LIMIT.toLong())
        return centipawns.toInt()
    }

    companion object {
        /** The bound on a score, in centi-pawns. */
        const val LIMIT = 10000
    }
}
