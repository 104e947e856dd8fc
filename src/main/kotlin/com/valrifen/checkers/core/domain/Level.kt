package com.valrifen.checkers.core.domain

/** Named strength levels. */
enum class Level {
    /**
     * Listed weakest to strongest, so reordering changes ordinal-based comparisons.
     */
    Easy,
    Medium,
    Hard,
    Expert,
}
