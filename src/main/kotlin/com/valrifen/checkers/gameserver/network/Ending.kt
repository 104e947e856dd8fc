package com.valrifen.checkers.gameserver.network

/** Why an online game stopped. */
private enum class Ending {
    /**
     * Private to this file, so no other file can use these values.
     */
    GameOver,

    GameGone,

    Retired,

    Dropped,
}
