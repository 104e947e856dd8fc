package com.valrifen.checkers.gameserver.local

import co.touchlab.kermit.Logger

import com.valrifen.checkers.core.domain.PlayerKind
import com.valrifen.checkers.core.engine.Game
import com.valrifen.checkers.core.pdn.Ending
import com.valrifen.checkers.core.pdn.GameRecord
import com.valrifen.checkers.core.pdn.Pdn
import com.valrifen.checkers.core.pdn.PdnGame
import com.valrifen.checkers.core.pdn.PlayerRecord
import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.PlayerInfo
import com.valrifen.checkers.gameserver.api.UnfinishedGame
import com.valrifen.checkers.gameserver.core.HostListener
import com.valrifen.checkers.gameserver.core.HostedGameRecord

import kotlin.time.Clock
import kotlin.time.Instant

/**
 * Turns the hosted-game lifecycle into the saved unfinished Game. It is a [HostListener]: on every
 * update of an unfinished Game it writes the host's current [HostedGameRecord] through the
 * [UnfinishedGameStore]; once the Game has a result the saved Game is cleared. Abandoning also
 * clears it.
 */
class Saves(
    private val store: UnfinishedGameStore,
    private val clock: Clock,
    private val log: Logger,
    private val modelOf: (PlayerKind) -> String?,
) : HostListener {

    /**
     * Each Game's start time, fixed at its first change so that every save carries the same
     * started. It is removed when the Game ends or is abandoned.
     */
    private val started = mutableMapOf<GameId, Instant>()

    override fun changed(game: HostedGameRecord) {
        val record = GameRecord(
            gameId = game.gameId.value,
            black = game.black.toRecord(),
            white = game.white.toRecord(),
            started = started.getOrPut(game.gameId) { clock.now() },
            moves = game.moves,
            ending = game.result?.let { Ending(it, clock.now()) },
        )
        if (record.ending == null) {
            // Keep the unfinished Game current.
            attempt("Couldn't save the unfinished Game") { store.write(Pdn.write(record)) }
        } else {
            // The Game is over, so it's no longer resumable.
            started.remove(game.gameId)
            endedGame(record)
        }
    }

    /**
     * Clears the unfinished slot once the Game has ended. If that clear fails, the finished record is
     * written over the slot instead, so it stops being treated as resumable.
     */
    private fun endedGame(record: GameRecord) {
        // Clearing is preferred. The finished record written on failure has an ending, so load
        // rejects it and clears it.
        try {
            store.clear()
        } catch (e: Exception) {
            log.e(e) { "Couldn't clear the saved Game; saving it as finished" }
            attempt("Couldn't save the finished Game") { store.write(Pdn.write(record)) }
        }
    }

    override fun abandoned(gameId: GameId) {
        started.remove(gameId)
        clear()
    }

    /** Seeds an in-progress Game read back from the store, keeping its original [GameRecord.started]. */
    fun resumed(record: GameRecord) {
        // Call this before the resumed Game's first change; otherwise getOrPut would stamp the
        // current time as its start.
        started[GameId(record.gameId)] = record.started
    }

    /**
     * The resumable Game in the store, or null (none, unreadable, or no longer resumable). A stored
     * Game that can't be resumed is also cleared so this reports null from now on.
     */
    fun load(): GameRecord? {
        // A read failure reports no Game but returns before clear, so unreadable text stays in the
        // store.
        val text = try {
            store.read()
        } catch (e: Exception) {
            log.e(e) { "Couldn't read the saved Game" }
            null
        } ?: return null
        // Parse errors and exceptions from replaying Moves both count as not resumable, and the
        // slot is then cleared.
        val resumable = runCatching { resumable(text) }.getOrNull()
        if (resumable == null) clear()
        return resumable
    }

    private fun PlayerInfo.toRecord() = PlayerRecord(
        name = name,
        kind = kind,
        level = level,
        model = modelOf(kind),
    )

    fun clear() = attempt("Couldn't clear the saved Game") { store.clear() }

    /** The unfinished [GameRecord] in [text] if it still resumes, else null (not ours, finished, or unplayable). */
    private fun resumable(text: String): GameRecord? {
        // Only PdnGame.Ours records resume. Any other parsed PDN is treated as not resumable.
        val record = (Pdn.read(text) as? PdnGame.Ours)?.record ?: return null
        if (record.ending != null) return null
        // Replay the Moves through the engine: a Game that is already over isn't resumable.
        var game = Game()
        for (move in record.moves) game = game.play(move)
        return if (game.result == null) record else null
    }

    /** Runs [action], logging any exception as [what]. */
    private fun attempt(what: String, action: () -> Unit) =
        try {
            // Catches Exception only, so a failed save or clear is logged and never escapes the
            // listener callback.
            action()
        } catch (e: Exception) {
            log.e(e) { what }
        }
}

/** The resume offer for an unfinished [GameRecord]. */
fun GameRecord.toUnfinishedGame(): UnfinishedGame =
    UnfinishedGame(
        gameId = GameId(gameId),
        black = black.toInfo(),
        white = white.toInfo(),
        ply = moves.size,
    )

/**
 * Drops model, which PlayerInfo has no field for. The other fields mirror toRecord.
 */
fun PlayerRecord.toInfo() = PlayerInfo(
    name = name,
    kind = kind,
    level = level,
)
