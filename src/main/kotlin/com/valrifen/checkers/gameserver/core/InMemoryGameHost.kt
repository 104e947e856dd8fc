/*
 * Serves many games from one in-memory map, guarded by a single Mutex that every public operation
 * takes, so the unsynchronized HostedGame state is touched by one caller at a time. Moves and
 * resignations go to HostedGame with callbacks that pass the updated record to the listener.
 * createGame also reports to the listener and abandonGame reports abandoned, while adoptGame does
 * not report. Finished games stay in the map until forgetGame removes them. The oneUnfinishedGame
 * flag limits creation and adoption to at most one unfinished game at a time.
 */
package com.valrifen.checkers.gameserver.core

import com.valrifen.checkers.core.domain.Move
import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.core.domain.Square
import com.valrifen.checkers.gameserver.api.GameEvent
import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.Gameplay
import com.valrifen.checkers.gameserver.api.GameplayError
import com.valrifen.checkers.gameserver.api.Hosting
import com.valrifen.checkers.gameserver.api.HostingError
import com.valrifen.checkers.gameserver.api.NewGame
import com.valrifen.checkers.gameserver.api.Outcome
import com.valrifen.checkers.gameserver.api.PlayerInfo
import com.valrifen.checkers.gameserver.api.Seat
import com.valrifen.checkers.gameserver.api.Seats
import com.valrifen.checkers.gameserver.api.SideSetup
import com.valrifen.checkers.gameserver.api.UnfinishedGame
import com.valrifen.checkers.gameserver.api.UnknownGame
import kotlin.random.Random
import kotlin.uuid.Uuid
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class InMemoryGameHost(
    private val oneUnfinishedGame: Boolean = false,
    random: Random = Random.Default,
    private val listener: HostListener = HostListener.None,
) : Gameplay, Hosting {

    /**
     * The given Random only decides name words; ids and seats come from Uuid.random().
     */
    private val names = PlayerNames(random)
    private val lock = Mutex()

    /**
     * Holds both finished and unfinished games; entries are removed only by forgetGame and
     * abandonGame.
     */
    private val games = mutableMapOf<GameId, HostedGame>()

    override suspend fun createGame(
        black: SideSetup,
        white: SideSetup,
    ): Outcome<NewGame, HostingError> = lock.withLock {
        if (oneUnfinishedGame && games.values.any { game -> game.isUnfinished }) {
            return@withLock Outcome.Failed(HostingError.UnfinishedGameExists)
        }
        val (blackName, whiteName) = names.forSides(black.kind, white.kind)
        // Both seats are filled at creation, so the new game never waits for an opponent.
        val game = HostedGame(
            id = GameId(Uuid.random().toString()),
            black = PlayerInfo(blackName, black.kind, black.level),
            white = PlayerInfo(whiteName, white.kind, white.level),
            blackSeat = Seat(Uuid.random().toString()),
            whiteSeat = Seat(Uuid.random().toString()),
        )
        games[game.id] = game
        // The listener is called while the lock is held, so it runs in order with other
        // operations.
        listener.changed(game.record())
        Outcome.Ok(NewGame(game.id, game.bothSeats))
    }

    /**
     * Calling again with an id that is still unfinished returns the same seats and ignores the
     * given players and moves. A finished game under that id is reported as UnknownGame.
     */
    suspend fun adoptGame(
        gameId: GameId,
        black: PlayerInfo,
        white: PlayerInfo,
        moves: List<Move>,
    ): Outcome<Seats, HostingError> =
        lock.withLock {
            val existing = games[gameId]
            when {
                // A game already hosted under this id keeps its seats.
                existing != null ->
                    if (existing.isUnfinished) Outcome.Ok(existing.bothSeats) else Outcome.Failed(UnknownGame)

                // Add a new unfinished game.
                else -> {
                    if (oneUnfinishedGame && games.values.any { it.isUnfinished }) {
                        return@withLock Outcome.Failed(HostingError.UnfinishedGameExists)
                    }
                    // If the replayed moves end the game, require throws IllegalArgumentException
                    // and nothing is stored; withLock still releases the mutex.
                    val game =
                        HostedGame(
                            id = gameId,
                            black = black,
                            white = white,
                            blackSeat = Seat(Uuid.random().toString()),
                            whiteSeat = Seat(Uuid.random().toString()),
                            moves = moves,
                        ).also { game ->
                            require(game.isUnfinished) {
                                "A finished Game can't be adopted: ${game.result}"
                            }
                        }
                    games[gameId] = game
                    Outcome.Ok(game.bothSeats)
                }
            }
        }

    /**
     * An unknown id fails at once, but the flow itself is cold. Each collection registers its own
     * watcher at collect time and ends when that channel closes, which happens on end or abandon.
     */
    override suspend fun observe(gameId: GameId): Outcome<Flow<GameEvent>, UnknownGame> {
        lock.withLock { games[gameId] } ?: return Outcome.Failed(UnknownGame)
        return Outcome.Ok(
            flow {
                val watcher = lock.withLock { games[gameId]?.watch() }
                // The game was removed between the check and the collection, which only
                // abandonGame or forgetGame can do.
                if (watcher == null) {
                    emit(GameEvent.GameAbandoned)
                    return@flow
                }
                try {
                    for (event in watcher) emit(event)
                } finally {
                    // Unwatch even when the collector has been cancelled.
                    withContext(NonCancellable) {
                        // The game may already be gone, and then the safe call skips unwatch.
                        lock.withLock { games[gameId]?.unwatch(watcher) }
                    }
                }
            },
        )
    }

    /**
     * No time is passed, so a game's lastActivity is never updated here.
     */
    override suspend fun playMove(gameId: GameId, seat: Seat, ply: Int, path: List<Square>): Outcome<Unit, GameplayError> = lock.withLock {
        val game = games[gameId] ?: return@withLock Outcome.Failed(UnknownGame)
        game.playMove(seat, ply, path) { listener.changed(game.record()) }
    }

    override suspend fun resign(gameId: GameId, seat: Seat): Outcome<Unit, GameplayError> = lock.withLock {
        val game = games[gameId] ?: return@withLock Outcome.Failed(UnknownGame)
        game.resign(seat) { listener.changed(game.record()) }
    }

    override suspend fun moveHistory(gameId: GameId): Outcome<List<Move>, UnknownGame> = lock.withLock {
        val game = games[gameId] ?: return@withLock Outcome.Failed(UnknownGame)
        Outcome.Ok(game.moves)
    }

    override suspend fun findUnfinishedGames(): List<UnfinishedGame> = lock.withLock {
        games.values
            .filter { game -> game.isUnfinished }
            .map { game ->
                UnfinishedGame(
                    gameId = game.id,
                    black = game.black,
                    white = game.white,
                    ply = game.moves.size,
                )
            }
    }

    /**
     * A finished game is reported as UnknownGame, the same as a missing one.
     */
    override suspend fun resumeGame(gameId: GameId): Outcome<Seats, UnknownGame> = lock.withLock {
        when (val game = games[gameId]) {
            null -> Outcome.Failed(UnknownGame)
            else -> {
                when (game.isUnfinished) {
                    false -> Outcome.Failed(UnknownGame)
                    true -> Outcome.Ok(game.bothSeats)
                }
            }
        }
    }

    /**
     * Only finished games can be removed here; unfinished ones must go through abandonGame.
     */
    suspend fun forgetGame(gameId: GameId) : Outcome<Unit, UnknownGame> =
        lock.withLock {
            val game = games[gameId]
            when {
                game == null || game.isUnfinished -> Outcome.Failed(UnknownGame)
                else -> {
                    games.remove(gameId)
                    Outcome.Ok(Unit)
                }
            }
        }

    /**
     * The game leaves the map before its watchers are closed. A flow that starts collecting
     * afterwards finds nothing and emits GameAbandoned itself.
     */
    override suspend fun abandonGame(gameId: GameId): Outcome<Unit, UnknownGame> =
        lock.withLock {
            val game = games[gameId]
            when {
                game == null || !game.isUnfinished -> Outcome.Failed(UnknownGame)
                else -> {
                    games.remove(gameId)
                    listener.abandoned(gameId)
                    game.abandon()

                    Outcome.Ok(Unit)
                }
            }
        }
}

/**
 * checkNotNull throws if a side has no seat; games created or adopted here always have both seats.
 */
private val HostedGame.bothSeats get() = Seats(checkNotNull(seat(Side.Black)), checkNotNull(seat(Side.White)))
