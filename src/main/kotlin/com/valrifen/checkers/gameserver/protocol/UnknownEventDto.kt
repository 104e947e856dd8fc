package com.valrifen.checkers.gameserver.protocol

import kotlinx.serialization.Serializable

/**
 * Stand-in [EventDto] for an event whose type is not recognised.
 */
@Serializable
data object UnknownEventDto : EventDto
