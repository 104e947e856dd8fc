package com.valrifen.checkers.gameserver.network

/** How the connection currently stands. */
public enum class ConnectionState {
    /** The connection is up. */
    Connected,

    /** The connection is down and being re-established. */
    Reconnecting,
}
