/*
 * Builds the app's root composable: it remembers platform storage, settings, invite sharing and a
 * reload hook, registers the first four with the shared UI module in a Koin application, and
 * renders the navigation host inside the Material theme. ReportLifecycle runs inside that Koin
 * scope and mirrors the host lifecycle into the AppLifecycle bean as a boolean.
 */
package com.valrifen.checkers.app.shared

import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.valrifen.checkers.ui.compose.navigation.CheckersNavHost
import com.valrifen.checkers.ui.compose.uiModule
import org.koin.compose.KoinApplication
import org.koin.compose.koinInject
import org.koin.dsl.KoinAppDeclaration

@Composable
fun App(
    modifier: Modifier = Modifier,
    joinCode: String? = null,
    newVersionUrl: String? = null,
) {
    // These four values key the remembered Koin declaration, so a new instance of any of them
    // produces a new declaration.
    val store = rememberUnfinishedGameStore()
    val onlineStore = rememberOnlineGameIndexStore()
    val settings = rememberSettings()
    val inviteSharer = rememberInviteSharer()
    // The reload hook is passed straight to the nav host, not registered in Koin.
    val reload = rememberReload()
    // Registers the platform's storage implementations in Koin alongside the
    // shared UI module.
    KoinApplication(application = remember<KoinAppDeclaration>(store, onlineStore, settings, inviteSharer) {
        { modules(uiModule, appModule(store, onlineStore, settings, inviteSharer)) }
    }) {
        // This must sit inside KoinApplication, because koinInject needs that Koin context.
        ReportLifecycle()
        MaterialTheme {
            Surface(modifier = modifier) {
                CheckersNavHost(
                    modifier = Modifier.safeDrawingPadding(),
                    onReload = reload,
                    joinCode = joinCode,
                    newVersionUrl = newVersionUrl,
                )
            }
        }
    }
}

/** Publishes whether the host lifecycle is at least started to the [AppLifecycle] bean. */
@Composable
private fun ReportLifecycle() {
    val app = koinInject<AppLifecycle>()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(app, lifecycle) {
        // RESUMED counts as started and CREATED does not; collection ends when the effect leaves
        // composition or its keys change.
        lifecycle.currentStateFlow.collect { state ->
            app.started.value = state.isAtLeast(Lifecycle.State.STARTED)
        }
    }
}
