package com.valrifen.checkers.gameserver.protocol

import com.valrifen.checkers.core.domain.Square
import kotlinx.serialization.Serializable

/**
 * Wire form of a request to apply a specific move at a specific ply. The [path] uses 1-based
 * square numbering (1..32).
 */
@Serializable
data class PlayMoveRequest(
    val ply: Int,
    val path: List<Int>,
) {
    /** Builds a request from a [ply] and a square path. */
    constructor(ply: Int, squares: Iterable<Square>) : this(
        ply = ply,
        path = squares.map { it.value },
    )

    /** Returns the move's path converted back to [Square]s, or null if any number is out of range. */
    fun squares(): List<Square>? = if (path.all { it in 1..32 }) {
        // Every number passed the 1..32 check first; an empty path passes too and yields an empty
        // list.
        path.map { Square(it) }
    } else {
        // One out-of-range number rejects the whole path rather than dropping only that square.
        null
    }
}
