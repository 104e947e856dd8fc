package com.valrifen.checkers.ui.compose.settings

import com.valrifen.checkers.core.domain.Level

/** UI-only preferences: whether move hints are on, and which levels were already asked about. */
public interface UiSettings {
    /** Whether move hints are shown. */
    public var moveHintsOn: Boolean

    /** Levels the user has already been asked about. */
    public var levelsAskedAbout: Set<Level>
}
