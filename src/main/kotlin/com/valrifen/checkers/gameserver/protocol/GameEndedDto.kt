/*
 * Carries a finished game's result as an event.
 */
package com.valrifen.checkers.gameserver.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Polymorphic encoding tags this event with the name gameEnded.
 */
@Serializable
@SerialName("gameEnded")
data class GameEndedDto(val result: ResultDto) : EventDto
