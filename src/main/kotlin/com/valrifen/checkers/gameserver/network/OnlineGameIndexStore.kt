package com.valrifen.checkers.gameserver.network

/**
 * The persistence boundary for the online game index: the serialized text is read
 * and written whole.
 */
interface OnlineGameIndexStore {
    /**
     * Null means there is no stored text.
     */
    fun read(): String?

    fun write(text: String)
}
