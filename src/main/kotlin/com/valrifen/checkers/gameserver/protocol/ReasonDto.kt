/*
 * Serializable enum of reasons, each written in JSON as the camelCase string given by its
 * @SerialName.
 */
package com.valrifen.checkers.gameserver.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ReasonDto {
    @SerialName("opponentHasNoLegalMove") OpponentHasNoLegalMove,
    @SerialName("opponentResigned") OpponentResigned,
    @SerialName("threefoldRepetition") ThreefoldRepetition,
    @SerialName("fortyMoveRule") FortyMoveRule,
}
