package com.valrifen.checkers.ui.compose.online

/** Why a join can't be used as-is. */
enum class JoinError {
    /** The code isn't a valid invite. */
    CodeUnknown,

    /** Invite exists but its game is already taken. */
    GameTaken,

    /** You minted this invite yourself. */
    OwnInvite,

    /** Couldn't reach the relay. Still tappable. */
    Unreachable,
}
