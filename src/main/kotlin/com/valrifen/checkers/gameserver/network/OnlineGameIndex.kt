package com.valrifen.checkers.gameserver.network

import co.touchlab.kermit.Logger
import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.Invite
import com.valrifen.checkers.gameserver.api.NewOnlineGame
import com.valrifen.checkers.gameserver.api.OnlineGameSummaries
import com.valrifen.checkers.gameserver.api.OnlineSeat
import com.valrifen.checkers.gameserver.api.Outcome
import com.valrifen.checkers.gameserver.api.Seat
import com.valrifen.checkers.gameserver.api.UnknownGame
import com.valrifen.checkers.gameserver.api.Unreachable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Loading compares against this exact text, so it must not change.
 */
private const val BLACK = "black"

private const val WHITE = "white"

internal fun OnlineGameEntry.toStored() =
    StoredGame(seat.gameId.value, seat.seat.token, if (seat.side == Side.Black) BLACK else WHITE, invite?.code, resultSeen)

/**
 * Any side text other than "black" loads as White. Status is never stored, so every loaded entry
 * starts NotAsked.
 */
internal fun StoredGame.toEntry() =
    OnlineGameEntry(
        seat = OnlineSeat(GameId(gameId), Seat(seat), if (side == BLACK) Side.Black else Side.White),
        invite = invite?.let(::Invite),
        status = OnlineGameStatus.NotAsked,
        resultSeen = resultSeen,
    )

// The saved list of the player's online games: one entry per game, holding the player's seat, the latest
// known status of the game, and the invite to show while they wait for their opponent. The list is kept in
// a local store and updated as games are created, joined, and checked against the server.
class OnlineGameIndex(
    private val store: OnlineGameIndexStore,
    private val server: OnlineGameSummaries,
    private val log: Logger = Logger.withTag("OnlineGameIndex"),
) {

    private val entries = MutableStateFlow(load())
    val games: StateFlow<List<OnlineGameEntry>> = entries.asStateFlow()

    suspend fun created(game: NewOnlineGame) = add(game.seat, game.invite)

    /**
     * A joining player has no invite to show.
     */
    suspend fun joined(seat: OnlineSeat) = add(seat, null)

    // Drop a game the player walked away from.
    suspend fun cancelled(gameId: GameId) = change { current -> current.filterNot { it.seat.gameId == gameId } }

    // Ask the server about every listed game at once: drop the ones it no longer knows, update the status of
    // the rest, and drop the invite from any that no longer wait for an opponent.
    suspend fun refresh() {
        // The summaries are fetched outside the lock, all in parallel, from a snapshot of the
        // list, so slow calls don't block other updates. If any call throws, the scope cancels the
        // rest and refresh ends without changing the list.
        val answers = coroutineScope {
            entries.value.map { it.seat.gameId }.associateWith { gameId ->
                async { server.gameSummary(gameId) }
            }.mapValues { (_, answer) -> answer.await() }
        }
        // Applied to the list as it is now, not the snapshot. A game cancelled during the fetch
        // stays gone, and one added meanwhile finds no answer.
        change { current ->
            current.mapNotNull { entry ->
                when (val answer = answers[entry.seat.gameId]) {
                    // Added while the answers were being fetched: leave it as it is.
                    null -> entry
                    is Outcome.Ok -> entry.copy(
                        invite = entry.invite.takeIf { answer.value.waitingForOpponent },
                        status = OnlineGameStatus.Known(answer.value),
                    )
                    is Outcome.Failed -> when (answer.error) {
                        // The server no longer knows the game: drop it from the list.
                        UnknownGame -> null
                        // Couldn't reach the server: keep the entry and say so.
                        Unreachable -> entry.copy(status = OnlineGameStatus.Unreachable)
                    }
                }
            }
        }
    }

    // The result was shown to the player.
    suspend fun resultSeen(gameId: GameId) =
        change { current -> current.map { if (it.seat.gameId == gameId) it.copy(resultSeen = true) else it } }

    // The invited opponent took the second seat, so the invite is no longer needed.
    suspend fun opponentJoined(gameId: GameId) =
        change { current -> current.map { if (it.seat.gameId == gameId) it.copy(invite = null) else it } }

    private suspend fun add(seat: OnlineSeat, invite: Invite?) =
        change { current ->
            if (current.any { it.seat.gameId == seat.gameId }) current
            else current + OnlineGameEntry(seat, invite, status = OnlineGameStatus.NotAsked)
        }

    // The whole read-modify-write-persist step is one guarded block, so overlapping updates can't interleave
    // inside it. The store is only written when the persisted form actually changed.
    private suspend fun change(transform: (List<OnlineGameEntry>) -> List<OnlineGameEntry>) = mutex.withLock {
        val before = entries.value
        val after = transform(before)
        // Memory is updated before saving. If the write fails, the in-memory list still holds the
        // change and the failure is only logged.
        entries.value = after
        val stored = after.map { it.toStored() }
        if (stored != before.map { it.toStored() }) save(StoredIndex(stored))
    }

    /**
     * This is set up after the entries. That order works because only change() uses it, and
     * change() can't run during construction.
     */
    private val mutex = Mutex()

    private fun save(index: StoredIndex) {
        try { store.write(format.encodeToString(StoredIndex.serializer(), index)) }
        catch (e: Exception) { log.e(e) { "Couldn't save the Online Game index" } }
    }

    private fun load(): List<OnlineGameEntry> = try {
        // A missing index (null from the store) means no games yet.
        store.read()?.let { format.decodeFromString(StoredIndex.serializer(), it).games.map { g -> g.toEntry() } } ?: emptyList()
    } catch (e: Exception) {
        // A corrupt or unreadable index degrades to an empty list rather than blocking the app.
        log.e(e) { "Couldn't read the Online Game index" }
        emptyList()
    }

    private companion object {
        /**
         * Stored fields this version doesn't know are skipped instead of failing the whole load.
         */
        val format = Json { ignoreUnknownKeys = true }
    }
}
