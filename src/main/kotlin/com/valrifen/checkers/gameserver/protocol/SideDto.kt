/*
 * Names the two sides, each serialized under its lowercase SerialName rather than its constant
 * name.
 */
package com.valrifen.checkers.gameserver.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SideDto {
    @SerialName("black") Black,
    @SerialName("white") White,
}
