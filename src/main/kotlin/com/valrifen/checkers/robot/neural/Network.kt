package com.valrifen.checkers.robot.neural

/**
 * A loaded network: binary inputs, dense layers with a clipped ReLU between them, and one integer
 * out for the side to move. All arithmetic is integer: each layer's sums are shifted right by that
 * layer's shift.
 */
class Network(
    val modelId: String,
    /** The search depth the weights file carries for this network, or 0 if it carries none. */
    val equalCostDepth: Int,
    /** Whether the weights file's passed flag is set. */
    val passed: Boolean,
    /** The output multiplier `M`: the network's value is `M·y / 2^N` centi-pawns. */
    internal val outputMultiplier: Int,
    /** The output shift `N`. */
    internal val outputShift: Int,
    private val layers: List<Layer>,
) {

    /** Layer widths, input included. */
    val widths: List<Int> = listOf(layers.first().inputs) + layers.map { it.outputs }

    /**
     * The network's raw output for [active], the indices of the live features, precomputed by the
     * caller. Only the first [count] slots of [active] are read.
     */
    fun forward(active: IntArray, count: Int = active.size): Int {
        val first = layers.first()
        // The first layer: its biases, plus the weight column of every live feature.
        var sums = first.biases.copyOf()
        for (k in 0 until count) {
            // `active` was built for its first [count] slots and nothing after them is live.
            val feature = active[k]
            // Weights are laid out input by input, so with 32 outputs feature 5's column starts at
            // 160.
            val base = feature * first.outputs
            for (j in sums.indices) sums[j] += first.weights[base + j].toInt()
        }
        for (index in 1 until layers.size) {
            val previous = layers[index - 1]
            val layer = layers[index]
            val next = layer.biases.copyOf()
            // `sums` has the previous layer's output count, which the reader checks equals this
            // layer's inputs.
            for (i in sums.indices) {
                // Shift the previous layer's sum, then clip it to the clipped-ReLU range.
                val activation = (sums[i] shr previous.shift).coerceIn(0, CLIPPED_RELU_MAX)
                // A zero activation adds nothing to any output, so its row of weights is skipped.
                if (activation == 0) continue
                val base = i * layer.outputs
                for (j in next.indices) next[j] += activation * layer.weights[base + j].toInt()
            }
            sums = next
        }
        // The last layer has exactly one output, so slot 0 is the whole result; its own shift is
        // applied here.
        return sums[0] shr layers.last().shift
    }

    /** One dense layer, its weights laid out input by input: `weights[input × outputs + output]`. */
    class Layer(
        val inputs: Int,
        val outputs: Int,
        /** The right shift applied to this layer's sums. */
        val shift: Int,
        val biases: IntArray,
        val weights: ShortArray,
    )

    companion object {

        /** The version of the file layout; a file carrying another does not load. */
        const val FORMAT_VERSION = 1

        /** The clipped-ReLU ceiling. */
        const val CLIPPED_RELU_MAX = 127

        /**
         * Read [bytes], or refuse: bad magic, a version not understood, truncation, an unknown
         * flag, a shape whose layers do not line up, trailing bytes, or a checksum that does not
         * match. Never a network guessed at.
         */
        fun load(bytes: ByteArray): Network = WeightsReader(bytes).read()
    }
}
