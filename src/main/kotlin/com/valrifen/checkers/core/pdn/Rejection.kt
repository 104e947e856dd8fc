package com.valrifen.checkers.core.pdn

/**
 * Why the decoder rejected a game.
 */
sealed interface Rejection {
    /** The game type is not one the importer reads. */
    data class WrongGameType(val gameType: String) : Rejection

    /** The record version is not one the importer knows. */
    data class UnknownRecordVersion(val version: String) : Rejection

    /** A token the importer cannot read. */
    data class Unreadable(val token: String) : Rejection

    /** A move token that no piece on the board can make. */
    data class IllegalMove(val ply: Int, val move: String) : Rejection

    /** A move token two pieces on the board could both make. */
    data class AmbiguousMove(val ply: Int, val move: String) : Rejection

    /** A required header tag is absent. */
    data class MissingTag(val name: String) : Rejection

    /** A header tag that is present but unreadable. */
    data class BadTag(val name: String, val value: String) : Rejection

    /** A move comment that could not be read. */
    data class BadMoveComment(val ply: Int, val comment: String) : Rejection
}
