package com.valrifen.checkers.app.shared

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.valrifen.checkers.gameserver.network.FileOnlineGameIndexStore
import com.valrifen.checkers.gameserver.network.OnlineGameIndexStore
import kotlinx.io.files.Path

/**
 * Desktop: persists the online index under [userDataDirectory] via the file-backed
 * [FileOnlineGameIndexStore].
 */
@Composable
fun rememberOnlineGameIndexStore(): OnlineGameIndexStore =
    remember { FileOnlineGameIndexStore(Path(userDataDirectory())) }
