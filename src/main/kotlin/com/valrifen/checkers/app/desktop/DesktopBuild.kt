package com.valrifen.checkers.app.desktop

/**
 * Build stamps for the desktop update check, read from system properties. Without a build
 * number no update prompt is ever shown.
 */
internal object DesktopBuild {
    /**
     * A non-numeric stamp becomes null here, so it behaves like no stamp at all.
     */
    val number: Int? = System.getProperty("neurodama.buildNumber")?.toIntOrNull()

    // Falls back to the default feed when no override property is set.
    val latestUrl: String = System.getProperty("neurodama.latestUrl") ?: LATEST_URL
}
