package com.valrifen.checkers.ui.compose

/**
 * Whether the shell's push channel is live.
 */
enum class OnlineConnection {
    Connected,
    /**
     * Every state where the channel is not live; no separate disconnected value exists.
     */
    Reconnecting,
}
