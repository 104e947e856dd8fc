/*
 * Serializable record of a new online game, holding its id, seat, side and invite string.
 */
package com.valrifen.checkers.gameserver.protocol

import kotlinx.serialization.Serializable

@Serializable
data class NewOnlineGameDto(
    val gameId: String,
    val seat: String,
    val side: SideDto,
    val invite: String,
)
