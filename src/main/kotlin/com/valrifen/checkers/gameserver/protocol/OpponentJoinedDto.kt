package com.valrifen.checkers.gameserver.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire form of an "the opponent has joined" event.
 */
@Serializable
@SerialName("opponentJoined")
data object OpponentJoinedDto : EventDto
