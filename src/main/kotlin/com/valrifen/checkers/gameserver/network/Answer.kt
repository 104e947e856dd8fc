package com.valrifen.checkers.gameserver.network

import com.valrifen.checkers.gameserver.protocol.ErrorDto

/**
 * The outcome of a request that expected an answer, with every way it can turn out in one type.
 */
public sealed interface Answer<out Value> {
    /** The request succeeded and produced [value]. */
    public data class Ok<out Value>(val value: Value) : Answer<Value>

    /** The server said no, with the protocol [error] it said it in. */
    public data class Refused(val error: ErrorDto) : Answer<Nothing>

    /**
     * No usable answer came: the request failed on the way, or the server's answer carried no protocol
     * error to act on.
     */
    public data object Unreachable : Answer<Nothing>

    /** The server answered 410 Gone: this build's version is no longer served. */
    public data object Retired : Answer<Nothing>
}
