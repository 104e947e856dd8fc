package com.valrifen.checkers.robot.smart

import com.valrifen.checkers.core.domain.Position
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Runs the search in-process on [Dispatchers.Default]; [close] is a no-op.
 *
 * The search polls the coroutine's active state as its stop flag. Once the search returns,
 * a cancelled coroutine re-throws its cancellation, and a search that stopped without a
 * result throws [CancellationException] instead of returning.
 */
internal class DirectSearchHost(private val search: Search) : SearchHost {
    /**
     * The search's stop flag is the lambda below, which turns true once this coroutine is
     * cancelled.
     */
    override suspend fun choose(position: Position, history: List<Position>): SearchResult =
        withContext(Dispatchers.Default) {
            val result = search.choose(position, history) { !isActive }
            // Re-throws cancellation even when the search finished, so a result computed after
            // cancel is discarded.
            ensureActive()
            // A null result means the search stopped without an answer, so it throws rather than
            // returning null.
            result ?: throw CancellationException("Search stopped")
        }

    override fun newGame() {
        search.newGame()
    }

    override fun close() {
        // Nothing to release
    }
}
