package com.valrifen.checkers.gameserver.api

/**
 * Reasons [Hosting.createGame] can be refused.
 */
sealed interface HostingError {
    /**
     * Refused while an unfinished game exists, as listed by findUnfinishedGames.
     */
    data object UnfinishedGameExists : HostingError
}
