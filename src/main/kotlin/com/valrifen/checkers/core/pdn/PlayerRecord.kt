package com.valrifen.checkers.core.pdn

import com.valrifen.checkers.core.domain.Level
import com.valrifen.checkers.core.domain.PlayerKind

/** One participant as the record keeps them: who they are, how strong, and which model if any. */
data class PlayerRecord(
    val name: String,
    val kind: PlayerKind,
    val level: Level? = null,
    val model: String? = null,
) {
    init {
        // A Level is present exactly when the kind is SmartRobot; anything else throws.
        require((kind == PlayerKind.SmartRobot) == (level != null)) {
            "Only a Smart Robot has a Level: $kind, $level"
        }
        // A model may be absent, but never blank.
        require(model == null || model.isNotBlank()) { "A model id can't be blank" }
    }
}
