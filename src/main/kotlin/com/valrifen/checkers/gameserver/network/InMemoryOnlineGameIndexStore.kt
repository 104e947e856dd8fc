package com.valrifen.checkers.gameserver.network

/** A store that keeps the index in memory only. */
public class InMemoryOnlineGameIndexStore(private var text: String? = null) : OnlineGameIndexStore {
    /**
     * Nothing outlives this instance; it starts from the constructor's text.
     */
    public override fun read(): String? = text

    public override fun write(text: String) {
        this.text = text
    }
}
