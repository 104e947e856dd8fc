package com.valrifen.checkers.robot.smart

import kotlin.random.Random
import kotlin.time.Duration

/**
 * The search end of the worker protocol: answers an encoded [SearchRequest] with an encoded [SearchReply] carrying the
 * chosen path, its root score, the depth reached and the nodes searched.
 *
 * The [Search] is cached per settings, time ceiling and evaluator, so consecutive requests with the same configuration
 * reuse it instead of rebuilding it per message.
 */
class SearchWorker(
    /** The worker's extra evaluators. [Evaluation] is always offered as well; each evaluator is found by its name. */
    evaluators: List<WorkerEvaluator> = emptyList(),
) {
    /**
     * Data-class equality over all three fields: a change to any of them rebuilds the search,
     * while equal values reuse it.
     */
    private data class SearchKey(val settings: LevelSettings, val timeCeiling: Duration?, val evaluator: Evaluator)

    /** Keyed by name: a request names the evaluator it wants. */
    private val evaluators = (listOf(Evaluation) + evaluators).associateBy { it.workerName }

    /** The randomness a search spends, reseeded from each request. */
    private val random = Reseedable()

    /** The cached search and the configuration it was built for. */
    private var search: Search? = null
    private var cachedKey: SearchKey? = null

    /** The whole of the protocol: a request in, the search's answer out. Malformed requests and unknown evaluators are
     *  answered with a failure reply instead of an exception. */
    fun answer(request: String): String {
        // Only IllegalArgumentException becomes a Failed reply. The IllegalStateException from
        // error() below propagates to the caller.
        val reply = try {
            val asked = SearchRequest.decode(request)
            // Checked before the lookup so getValue below cannot throw for an unknown name.
            require(asked.evaluator in evaluators) { "This worker has no evaluator '${asked.evaluator}'" }
            // Reseeded before the search runs, so a request's result depends on its own seed and
            // not on earlier requests sharing the cached search.
            random.seed(asked.seed)
            // The stop check always answers false, so choose is expected to return a result. Null
            // is treated as an impossible state.
            val result = searchFor(SearchKey(asked.settings, asked.timeCeiling, evaluators.getValue(asked.evaluator)))
                .choose(asked.position, asked.history) { false }
                ?: error("A search that can't be stopped stopped")
            val move = result.path.toList()
            // The root scores must hold exactly one entry whose path equals the chosen path.
            SearchReply.Chosen(move, result.rootScores.single { it.first.contentEquals(result.path) }.second, result.depth, result.nodes)
        } catch (refused: IllegalArgumentException) {
            SearchReply.Failed(refused.message ?: "Bad request")
        }
        return reply.encode()
    }

    private fun searchFor(key: SearchKey): Search {
        // A first request always builds, since cachedKey starts null and never equals a key.
        if (key != cachedKey) {
            search = Search(key.settings, random, key.timeCeiling, key.evaluator)
            cachedKey = key
        }
        // search and cachedKey are assigned together, so search is non-null whenever a key matched
        // or was just built.
        return checkNotNull(search)
    }

    /** A seedable stream behind a stable identity: the cached search keeps this instance while each request reseeds it. */
    private class Reseedable : Random() {
        /**
         * Used only until the first seed call.
         */
        private var source = Random(0)

        fun seed(seed: Long) {
            source = Random(seed)
        }

        /**
         * Every other Random method is built on nextBits, so swapping source redirects all draws
         * without changing this instance's identity.
         */
        override fun nextBits(bitCount: Int): Int = source.nextBits(bitCount)
    }
}
