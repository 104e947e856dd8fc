package com.valrifen.checkers.gameserver.protocol

import kotlinx.serialization.Serializable

/**
 * Wire form of a seat in an online game: the [gameId], the [seat] held and the [side] it plays.
 */
@Serializable
data class OnlineSeatDto(
    val gameId: String,
    val seat: String,
    val side: SideDto,
)
