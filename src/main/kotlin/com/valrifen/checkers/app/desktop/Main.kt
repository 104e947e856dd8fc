package com.valrifen.checkers.app.desktop

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.application
import androidx.compose.ui.window.Window
import com.valrifen.checkers.app.shared.App

fun main(args: Array<String>) = application {
    // Set by a background update check at startup.
    var newVersionUrl by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the check runs once for the application's lifetime, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // Any failure leaves the URL null, so App simply shows no prompt.
        if (newVersionAvailable(DesktopBuild.number) { fetchText(DesktopBuild.latestUrl) }) newVersionUrl = DOWNLOAD_URL
    }
    Window(
        onCloseRequest = ::exitApplication,
        title = "Neurodama Checkers",
    ) {
        // An invite code given as the first argument opens the Join screen.
        App(newVersionUrl = newVersionUrl, joinCode = args.firstOrNull())
    }
}
