/*
 * Serializable snapshot of one game's stored state; invite and resultSeen take their defaults when
 * absent from decoded data.
 */
package com.valrifen.checkers.gameserver.network

import kotlinx.serialization.Serializable

@Serializable
internal data class StoredGame(
    val gameId: String,
    val seat: String,
    val side: String,
    /** The invite code, if any. */
    val invite: String? = null,
    val resultSeen: Boolean = false,
)
