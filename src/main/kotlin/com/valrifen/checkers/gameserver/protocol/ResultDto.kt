package com.valrifen.checkers.gameserver.protocol

import kotlinx.serialization.Serializable

/**
 * Winner defaults to null, so input that omits it still decodes.
 */
@Serializable
data class ResultDto(
    /** The winning side, or `null` when there is none. */
    val winner: SideDto? = null,
    val reason: ReasonDto,
)
