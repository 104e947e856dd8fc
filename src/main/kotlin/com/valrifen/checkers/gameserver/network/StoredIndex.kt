package com.valrifen.checkers.gameserver.network

import kotlinx.serialization.Serializable

/** The stored index of games. */
@Serializable
internal data class StoredIndex(val games: List<StoredGame> = emptyList())
