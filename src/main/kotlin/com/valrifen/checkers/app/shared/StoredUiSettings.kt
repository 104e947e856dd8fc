package com.valrifen.checkers.app.shared

import com.valrifen.checkers.core.domain.Level
import com.valrifen.checkers.ui.compose.settings.UiSettings
import com.russhwolf.settings.Settings

/**
 * [UiSettings] persisted through a [Settings] (see [rememberSettings] for the
 * backend).
 *
 * [moveHintsOn] defaults to `true`.
 *
 * [levelsAskedAbout] starts empty - nothing has been asked about yet on a fresh
 * install.
 */
class StoredUiSettings(private val store: Settings) : UiSettings {
    /**
     * true is returned until the first write.
     */
    override var moveHintsOn: Boolean
        get() = store.getBoolean(MOVE_HINTS_ON, true)
        set(value) = store.putBoolean(MOVE_HINTS_ON, value)

    /**
     * Stored as comma-joined Level names. An empty string splits to a single "", which matches no
     * Level, so it reads back as an empty set; names no longer in Level.entries are dropped the
     * same way.
     */
    override var levelsAskedAbout: Set<Level>
        get() = store
            .getString(LEVELS_ASKED_ABOUT, "")
            .split(',')
            .mapNotNull { name -> Level.entries.firstOrNull { it.name == name } }
            .toSet()
        set(value) {
            // Sorted so the same logical set always serialises the same way;
            // a Set read back from any order is the same Set.
            store.putString(LEVELS_ASKED_ABOUT, value.sorted().joinToString(",") { it.name })
        }

    private companion object {
        const val MOVE_HINTS_ON = "moveHintsOn"
        const val LEVELS_ASKED_ABOUT = "levelsAskedAbout"
    }
}
