/*
 * Wire form of a colour choice; each constant serializes under its lowercase name, such as
 * "black".
 */
package com.valrifen.checkers.gameserver.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ColourDto {
    @SerialName("black") Black,
    @SerialName("white") White,
    @SerialName("random") Random,
}
