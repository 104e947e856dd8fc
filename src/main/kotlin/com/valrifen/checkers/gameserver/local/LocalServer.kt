package com.valrifen.checkers.gameserver.local

import co.touchlab.kermit.Logger
import com.valrifen.checkers.core.domain.Move
import com.valrifen.checkers.core.domain.PlayerKind
import com.valrifen.checkers.core.domain.Square
import com.valrifen.checkers.core.pdn.GameRecord
import com.valrifen.checkers.gameserver.api.GameEvent
import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.Gameplay
import com.valrifen.checkers.gameserver.api.GameplayError
import com.valrifen.checkers.gameserver.api.Hosting
import com.valrifen.checkers.gameserver.api.HostingError
import com.valrifen.checkers.gameserver.api.NewGame
import com.valrifen.checkers.gameserver.api.Outcome
import com.valrifen.checkers.gameserver.api.Seat
import com.valrifen.checkers.gameserver.api.Seats
import com.valrifen.checkers.gameserver.api.SideSetup
import com.valrifen.checkers.gameserver.api.UnfinishedGame
import com.valrifen.checkers.gameserver.api.UnknownGame
import com.valrifen.checkers.gameserver.core.InMemoryGameHost
import kotlin.random.Random
import kotlin.time.Clock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The local server: the [InMemoryGameHost] engine plus the saved record of one
 * unfinished game, kept by [Saves] in the store.
 *
 * While a saved game exists, [createGame] is refused; [findUnfinishedGames] surfaces
 * it, and [resumeGame] or [abandonGame] consume it. Games the store doesn't know of are
 * handled by the engine directly.
 */
class LocalServer private constructor(
    private val unfinished: Saves,
    private val engine: InMemoryGameHost,
) : Gameplay, Hosting {
    /**
     * Guards the cached record and the single store read; only create, find, resume and abandon
     * take it, while in-play calls go straight to the engine.
     */
    private val lock = Mutex()

    /** The saved record, read once on first use; `null` once consumed by a resume/abandon. */
    private var restored: GameRecord? = null
    /**
     * Needed because `restored` is `null` both before loading and after consuming; without this
     * flag a consumed record would be read from the store again.
     */
    private var restoredLoaded = false

    /** One-game-at-a-time mode over [store]. */
    constructor(
        store: UnfinishedGameStore,
        clock: Clock = Clock.System,
        log: Logger = Logger.withTag("LocalServer"),
        random: Random = Random.Default,
        modelOf: (PlayerKind) -> String? = { null },
    ) : this(Saves(store, clock, log, modelOf), random)

    /**
     * The same Saves instance is handed to the engine, so both share one store.
     */
    private constructor(unfinished: Saves, random: Random) : this(
        unfinished,
        InMemoryGameHost(true, random, unfinished),
    )

    override suspend fun createGame(black: SideSetup, white: SideSetup): Outcome<NewGame, HostingError> = lock.withLock {
        // While a saved game exists, refuse to start a new one — the caller must resume
        // or abandon it.
        if (restorableRecord() != null) return Outcome.Failed(HostingError.UnfinishedGameExists)
        engine.createGame(black, white)
    }

    override suspend fun findUnfinishedGames(): List<UnfinishedGame> = lock.withLock {
        // The saved game (if any) comes from the store; otherwise fall through to the
        // engine's in-memory sessions.
        val record = restorableRecord()
        if (record != null) listOf(record.toUnfinishedGame())
        else engine.findUnfinishedGames()
    }

    override suspend fun resumeGame(gameId: GameId): Outcome<Seats, UnknownGame> = lock.withLock {
        val record = restorableRecord()
        if (record == null || GameId(record.gameId) != gameId) {
            // Not the saved game: the engine handles it.
            return engine.resumeGame(gameId)
        }

        // The saved game is handed to the engine along with its recorded moves.
        unfinished.resumed(record)
        val adopted = engine.adoptGame(
            gameId,
            record.black.toInfo(),
            record.white.toInfo(),
            record.moves,
        )
        // On failure the engine's error becomes UnknownGame and `restored` is kept, so the saved
        // game is still listed and createGame is still refused.
        when (adopted) {
            // The cached record is dropped only once the engine has adopted the game.
            is Outcome.Ok -> {
                restored = null
                adopted
            }
            is Outcome.Failed -> Outcome.Failed(UnknownGame)
        }
    }

    override suspend fun abandonGame(gameId: GameId): Outcome<Unit, UnknownGame> = lock.withLock {
        val record = restorableRecord()
        // With no saved record, `null` never equals a String id, so the call falls through to the
        // engine.
        if (record?.gameId == gameId.value) {
            // The store is cleared before the cache, since the cache is never reloaded and the
            // store is what a new instance reads.
            unfinished.clear()
            restored = null
            Outcome.Ok(Unit)
        } else {
            engine.abandonGame(gameId)
        }
    }

    /**
     * The saved record, loaded once; `null` when nothing is saved or it has been
     * consumed. Cached so the store is read a single time per instance.
     */
    private fun restorableRecord(): GameRecord? {
        // Reached only while holding `lock`, so concurrent callers cannot load the store twice.
        if (!restoredLoaded) {
            restored = unfinished.load()
            restoredLoaded = true
        }
        return restored
    }

    // ------------------------------------------------------------------
    // In-play operations delegate to the engine.
    // ------------------------------------------------------------------
    override suspend fun observe(gameId: GameId): Outcome<Flow<GameEvent>, UnknownGame> = engine.observe(gameId)

    /**
     * No lock and no saved-record check, so the saved game must be resumed before it can be
     * played.
     */
    override suspend fun playMove(
        gameId: GameId,
        seat: Seat,
        ply: Int,
        path: List<Square>,
    ): Outcome<Unit, GameplayError> = engine.playMove(gameId, seat, ply, path)

    override suspend fun resign(gameId: GameId, seat: Seat): Outcome<Unit, GameplayError> =
        engine.resign(gameId, seat)

    override suspend fun moveHistory(gameId: GameId): Outcome<List<Move>, GameplayError> =
        engine.moveHistory(gameId)

}
