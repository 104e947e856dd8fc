package com.valrifen.checkers.gameserver.api

/** Play-vs-computer hosting calls. */
interface Hosting {
    /** Create a new game with the given setup for each side. */
    suspend fun createGame(
        black: SideSetup,
        white: SideSetup,
    ): Outcome<NewGame, HostingError>

    /** List the unfinished games that can be resumed. */
    suspend fun findUnfinishedGames(): List<UnfinishedGame>

    /**
     * Get the seats for [gameId], so a game selected from [findUnfinishedGames]
     * can be resumed.
     */
    suspend fun resumeGame(gameId: GameId): Outcome<Seats, UnknownGame>

    /** Discard the game [gameId]. */
    suspend fun abandonGame(gameId: GameId): Outcome<Unit, UnknownGame>
}
