package com.valrifen.checkers.ui.compose.setup

import com.valrifen.checkers.core.domain.PlayerKind

/** Which player kinds the options screen offers -- the neural-network robot is opt-in. */
data class SetupOptions(val neuralRobot: Boolean = false) {
    val kinds: List<PlayerKind>
        get() = buildList {
            add(PlayerKind.Human)
            add(PlayerKind.RandomRobot)
            add(PlayerKind.SmartRobot)
            // NeuralRobot appears last, and only when enabled; the other three kinds are always
            // offered.
            if (neuralRobot) add(PlayerKind.NeuralRobot)
        }
}
