package com.valrifen.checkers.app.shared

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.valrifen.checkers.gameserver.local.FileUnfinishedGameStore
import com.valrifen.checkers.gameserver.local.UnfinishedGameStore
import kotlinx.io.files.Path

@Composable
fun rememberUnfinishedGameStore(): UnfinishedGameStore = remember {
    // Same root as ui-settings.properties, so settings and unfinished games live side by side.
    FileUnfinishedGameStore(Path(userDataDirectory()))
}

/**
 * The directory [FileUnfinishedGameStore] roots itself at, on desktop.
 */
internal fun userDataDirectory(): String = userDataDirectory(
    osName = System.getProperty("os.name"),
    home = System.getProperty("user.home"),
    env = System::getenv,
)

/**
 * Pure so it can be tested against each platform's convention without needing to
 * actually *be* that platform.
 */
internal fun userDataDirectory(
    osName: String,
    home: String,
    env: (String) -> String?,
): String {
    // Lowercased so mixed-case values such as "Mac OS X" or "Windows 10" still match.
    val os = osName.lowercase()
    return when {
        // For example, home "/Users/me" gives "/Users/me/Library/Application
        // Support/com.sampleco.checkers".
        os.contains("mac") ->
            "$home/Library/Application Support/com.sampleco.checkers"
        // Backslash separator; with APPDATA unset, home "C:\Users\me" gives
        // "C:\Users\me\Checkers".
        os.contains("win") ->
            // %APPDATA% (Roaming) on Windows, falling back to the home
            // directory when the variable is missing.
            "${env("APPDATA") ?: home}\\Checkers"
        else -> {
            // XDG Base Directory, falling back to ~/.local/share when unset or blank.
            val xdg = env("XDG_DATA_HOME")?.takeIf { it.isNotBlank() } ?: "$home/.local/share"
            "$xdg/sampleco-checkers"
        }
    }
}
