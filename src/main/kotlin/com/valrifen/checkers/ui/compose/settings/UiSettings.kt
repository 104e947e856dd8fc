package com.valrifen.checkers.ui.compose.settings

import com.valrifen.checkers.core.domain.Level
import com.valrifen.checkers.core.domain.PlayerKind
import com.valrifen.checkers.gameserver.api.SideSetup

/** UI-only preferences: whether move hints are on, and which levels were already asked about. */
public interface UiSettings {
    /** Whether move hints are shown. */
    public var moveHintsOn: Boolean

    /** Levels the user has already been asked about. */
    public var levelsAskedAbout: Set<Level>
}

/**
 * Which level to ask about for this game, or null.
 *
 * Only when hints are on, a human is playing, and the strongest smart robot's level is above
 * every level already asked about (or above the lowest level when none was asked about yet).
 */
public fun hintPromptLevel(
    black: SideSetup,
    white: SideSetup,
    moveHintsOn: Boolean,
    levelsAskedAbout: Set<Level>,
): Level? {
    if (!moveHintsOn) return null
    val sides = listOf(black, white)
    if (sides.none { it.kind == PlayerKind.Human }) return null
    // Robots without a level are skipped, and no smart robot means no prompt.
    val strongest = sides
        .filter { it.kind == PlayerKind.SmartRobot }
        .mapNotNull { it.level }
        .maxOrNull() ?: return null
    // With nothing asked about yet, the lowest level is the baseline, so the lowest level itself
    // is never prompted.
    val highestAskedAbout = levelsAskedAbout.maxOrNull() ?: Level.entries.first()
    return strongest.takeIf { it > highestAskedAbout }
}
