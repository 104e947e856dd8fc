package com.valrifen.checkers.robot.neural

/**
 * The network that ships with the program, read once from its weights file among the program's
 * resources, when this object is first used.
 */
object NeuralWeights {

    /** The shipped weights file, named after its model. */
    private const val RESOURCE = "first-128-32-32-l025.weights"

    val network: Network = Network.load(
        checkNotNull(NeuralWeights::class.java.getResourceAsStream(RESOURCE)) { "The weights file $RESOURCE is missing" }
            .use { it.readBytes() },
    )
}
