/*
 * Body for a create-game request; the secondary constructor converts an api ColourChoice to its
 * DTO.
 */
package com.valrifen.checkers.gameserver.protocol

import com.valrifen.checkers.gameserver.api.ColourChoice
import kotlinx.serialization.Serializable

@Serializable
data class CreateGameRequest(val colour: ColourDto) {
    constructor(colour: ColourChoice) : this(colour.toDto())
}
