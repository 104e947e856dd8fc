package com.valrifen.checkers.gameserver.protocol

import kotlinx.serialization.Serializable

/** A server → client message body. */
@Serializable sealed interface EventDto
