/*
 * Serializable server-to-client event announcing an abandoned game; it carries no fields, so only
 * its "gameAbandoned" tag goes on the wire.
 */
package com.valrifen.checkers.gameserver.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * As a data object, every decoded instance equals this singleton, which lets the event mappers
 * match it without an is-check.
 */
@Serializable @SerialName("gameAbandoned") data object GameAbandonedDto : EventDto
