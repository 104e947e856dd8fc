package com.valrifen.checkers.app.shared

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.russhwolf.settings.PropertiesSettings
import com.russhwolf.settings.Settings
import java.io.File
import java.io.IOException
import java.util.Properties

/**
 * Desktop counterpart of [rememberSettings]: a properties file in the OS's
 * user-data directory.
 */
@Composable
fun rememberSettings(): Settings = remember {
    propertiesFileSettings(File(userDataDirectory(), "ui-settings.properties"))
}

private fun propertiesFileSettings(file: File): Settings {
    val properties = Properties()
    try {
        // A missing file is not an error: properties stays empty and every getter returns its
        // default.
        if (file.exists()) file.inputStream().use(properties::load)
    } catch (_: IOException) {
        // An unreadable file means starting fresh, not a crash.
    }
    // Every change is written back to the file in full.
    return PropertiesSettings(properties) { props ->
        try {
            // The user-data directory may not exist on first run. If mkdirs fails, outputStream
            // throws an IOException, which is swallowed below.
            file.parentFile?.mkdirs()
            file.outputStream().use { props.store(it, "Checkers device settings") }
        } catch (_: IOException) {
            // Like the loading side: not breaking the caller for a failed write.
        }
    }
}
