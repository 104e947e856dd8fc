package com.valrifen.checkers.gameserver.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Tracks how many streams are currently down, and whether the server has stopped accepting this build.
 *
 * `updateNeeded` is never cleared once set.
 */
public class ConnectionTracker {
    private val mutableStreamsDown = MutableStateFlow(0)
    private val mutableUpdateNeeded = MutableStateFlow(false)

    /** How many streams are down right now; zero is a healthy connection. */
    public val streamsDown: StateFlow<Int> = mutableStreamsDown.asStateFlow()

    /** True once [versionRetired] has been called. */
    public val updateNeeded: StateFlow<Boolean> = mutableUpdateNeeded.asStateFlow()

    /** Records that the server no longer accepts this build. */
    public fun versionRetired() {
        mutableUpdateNeeded.value = true
    }

    /** Starts tracking one stream. */
    public fun newStream(): StreamStatus = StreamStatus()

    /**
     * One stream's view of its state, so a stream that stays down across successive failed attempts
     * counts once and not once per attempt.
     */
    public inner class StreamStatus {
        private var isDown = false

        /** The stream has failed: counts it as down, unless it already counts and has not recovered. */
        public fun down() {
            // update applies the increment atomically against other streams' changes; isDown keeps
            // a repeated down() on this stream from counting it twice.
            if (!isDown) mutableStreamsDown.update { it + 1 }
            isDown = true
        }

        /** The stream is up again: takes it back off the tally if it was down. */
        public fun up() {
            // Only a stream that was counted is subtracted, so up() on a stream that never went
            // down leaves the tally unchanged.
            if (isDown) mutableStreamsDown.update { it - 1 }
            isDown = false
        }

        /** The stream has closed, so it no longer counts as down. */
        public fun closed() {
            // A stream closed while down must give back its count, or streamsDown would stay above
            // zero after it is gone.
            up()
        }
    }
}
