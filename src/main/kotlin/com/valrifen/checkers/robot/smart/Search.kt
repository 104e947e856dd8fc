/*
 * Chooses a checkers move by iterative-deepening alpha-beta negamax. choose resets per-call state,
 * loads the recent reversible positions into the line hash stack, then runs searchRoot once per
 * depth, which recurses through negamax. Repetition checks and table keys both read that one
 * stack, indexed from the oldest reversible position. The table, killers and history carry over
 * between calls until newGame. A stop request yields no result, while a timeout keeps the last
 * finished depth for pick.
 */
package com.valrifen.checkers.robot.smart

import com.valrifen.checkers.core.domain.Position
import com.valrifen.checkers.core.engine.Board
import com.valrifen.checkers.core.engine.toBoard
import kotlin.math.abs
import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.TimeSource

internal class Search(
    private val settings: LevelSettings,
    private val random: Random,
    private val timeCeiling: Duration?,
    private val evaluator: Evaluator = Evaluation,
) {
    private val table = TranspositionTable(TABLE_BITS)
    /**
     * Two killer moves per ply; slot 0 holds the newer one.
     */
    private val killers = Array(MAX_LINE) { arrayOfNulls<IntArray>(2) }
    /**
     * Indexed by from-square * 32 + to-square of a path.
     */
    private val history = IntArray(32 * 32)
    /**
     * Index 0 is the oldest position since the last irreversible move, followed by the game up to
     * the root and then the current search line.
     */
    private val line = LongArray(MAX_LINE)

    private var nodes = 0L
    private var stopRequested: () -> Boolean = { false }
    private var deadline: TimeSource.Monotonic.ValueTimeMark? = null
    private var searchingDepth = 0

    fun newGame() {
        table.clear()
        history.fill(0)
        killers.forEach { it.fill(null) }
    }

    fun choose(
        position: Position,
        history: List<Position>,
        stopRequested: () -> Boolean,
    ): SearchResult? {
        this.stopRequested = stopRequested
        this.deadline = timeCeiling?.let { TimeSource.Monotonic.markNow() + it }
        this.nodes = 0
        // Age the history heuristic so older cutoffs weigh less.
        for (i in this.history.indices) this.history[i] = this.history[i] shr 1
        val root = position.toBoard()
        // baseCounter is both the root's index in line and its count of reversible plies.
        val baseCounter = loadWindow(history.map { it.toBoard() } + root)
        val moves = root.legalMoves()
        require(moves.isNotEmpty()) { "No legal Move to choose from" }
        // A single legal move is returned unsearched, with depth 0 and score 0.
        if (moves.size == 1) return SearchResult(moves[0], 0, listOf(moves[0] to 0))
        var order = moves
        var best = emptyList<Pair<IntArray, Int>>()
        var depthReached = 0
        try {
            // Iterative deepening: each pass reorders moves by the previous pass's scores.
            for (depth in 1..settings.depthCap) {
                searchingDepth = depth
                val ranked = searchRoot(root, order, depth, baseCounter)
                best = ranked
                depthReached = depth
                val promoted = ranked.map { it.first }
                // Moves kept by the last pass come first in score order, and the rest keep their
                // previous order.
                order = promoted + order.filter { it !in promoted.toSet() }
                if (abs(ranked.first().second) >= MATE_BOUND) break
            }
        } catch (e: Stopped) {
            // A stop request discards all work, while a timeout (next catch) keeps the last
            // completed depth.
            return null
        } catch (e: OutOfTime) {
        }
        return SearchResult(pick(best), depthReached, best, nodes)
    }

    private fun pick(scored: List<Pair<IntArray, Int>>): IntArray {
        // Shuffling before the stable sort breaks ties randomly, and the choice is then random
        // among the first topN moves within maxGap of the best.
        val ranked = scored.shuffled(random).sortedByDescending { it.second }
        val best = ranked.first().second
        return ranked.take(settings.topN)
            .filter { best - it.second <= settings.maxGap }
            .random(random).first
    }

    private fun searchRoot(
        root: Board,
        order: List<IntArray>,
        depth: Int,
        baseCounter: Int,
    ): List<Pair<IntArray, Int>> {
        val scored = mutableListOf<Pair<IntArray, Int>>()
        var alpha = -INFINITY
        for (move in order) {
            // Keep every move within maxGap of the best, so the window is widened by that gap.
            val window = if (alpha == -INFINITY) -INFINITY else alpha - settings.maxGap - 1
            val next = root.play(move)
            line[baseCounter + 1] = Zobrist.hash(next)
            val counter = if (isIrreversible(root, move)) 0 else baseCounter + 1
            val score = -negamax(next, depth - 1, -INFINITY, -window, 1, baseCounter + 1, counter)
            if (score > window) {
                scored += move to score
                alpha = maxOf(alpha, score)
            }
        }
        // Moves admitted before alpha rose are checked again against the final alpha.
        return scored.filter { alpha - it.second <= settings.maxGap }
            .sortedByDescending { it.second }
    }

    private fun negamax(
        board: Board,
        depth: Int,
        alpha0: Int,
        beta0: Int,
        ply: Int,
        top: Int,
        counter: Int,
    ): Int {
        tick()
        val moves = board.legalMoves()
        // Adding ply makes quicker wins score higher: no moves at ply 3 gives the parent 99997,
        // while at ply 5 it gives 99995.
        if (moves.isEmpty()) return -MATE + ply
        if (isThirdOccurrence(top, counter) || counter >= PLIES_TO_DRAW) return DRAW
        val tactical = isCapture(moves.first())
        // Captures are forced, so keep searching past the horizon while they are available.
        if (depth <= 0 && !tactical) return evaluator.evaluate(board)
        // Stops line[top + 1] from running past the array during long capture chains.
        if (top + 1 >= MAX_LINE) return evaluator.evaluate(board)

        var alpha = alpha0
        var beta = beta0
        val key = line[top]
        var preferred = -1
        // Nodes past the horizon neither read nor write the table.
        if (depth > 0) {
            val index = table.find(key)
            if (index >= 0) {
                // The stored move is an index into legalMoves, so it orders correctly only if the
                // position lists its moves in the same order.
                preferred = table.bestMove(index)
                if (table.depth(index) >= depth) {
                    val stored = fromTable(table.score(index), ply)
                    when (table.bound(index)) {
                        TranspositionTable.Bound.Exact -> return stored
                        TranspositionTable.Bound.Lower -> alpha = maxOf(alpha, stored)
                        TranspositionTable.Bound.Upper -> beta = minOf(beta, stored)
                    }
                    if (alpha >= beta) return stored
                }
            }
        }

        val scores = IntArray(moves.size) { priority(moves[it], it, preferred, ply) }
        var best = -INFINITY
        var bestIndex = 0
        for (n in moves.indices) {
            // Selection is lazy, so after a cutoff the remaining moves are never sorted.
            val index = nextBest(scores)
            val move = moves[index]
            val next = board.play(move)
            line[top + 1] = Zobrist.hash(next)
            val childCounter = if (isIrreversible(board, move)) 0 else counter + 1
            val score = -negamax(next, depth - 1, -beta, -alpha, ply + 1, top + 1, childCounter)
            if (score > best) {
                best = score
                bestIndex = index
            }
            alpha = maxOf(alpha, best)
            if (alpha >= beta) {
                // Only quiet moves at full-depth nodes update killers and history.
                if (depth > 0 && !tactical) rememberCutoff(move, depth, ply)
                break
            }
        }
        if (depth > 0) {
            val bound = when {
                // Bounds are classed against the caller's window, not the one narrowed by the
                // table.
                best <= alpha0 -> TranspositionTable.Bound.Upper
                best >= beta0 -> TranspositionTable.Bound.Lower
                else -> TranspositionTable.Bound.Exact
            }
            table.store(key, depth, toTable(best, ply), bound, bestIndex)
        }
        return best
    }

    // Table move first, then killer moves, then by history score.
    private fun priority(move: IntArray, index: Int, preferred: Int, ply: Int): Int = when {
        index == preferred -> Int.MAX_VALUE - 1
        killers[ply][0]?.contentEquals(move) == true -> Int.MAX_VALUE - 2
        killers[ply][1]?.contentEquals(move) == true -> Int.MAX_VALUE - 3
        else -> history[move.first() * 32 + move.last()]
    }

    // Returns the index of the highest remaining priority and marks it as used.
    private fun nextBest(scores: IntArray): Int {
        var best = 0
        for (i in 1 until scores.size) if (scores[i] > scores[best]) best = i
        // Int.MIN_VALUE is below every priority, because history entries never go negative.
        scores[best] = Int.MIN_VALUE
        return best
    }

    private fun rememberCutoff(move: IntArray, depth: Int, ply: Int) {
        if (killers[ply][0]?.contentEquals(move) != true) {
            killers[ply][1] = killers[ply][0]
            killers[ply][0] = move
        }
        val slot = move.first() * 32 + move.last()
        // A cutoff at depth 3 adds 9, capped at 2^20, and choose halves every entry on each call.
        history[slot] = minOf(history[slot] + depth * depth, HISTORY_LIMIT)
    }

    // Loads hashes of the trailing reversible positions into the line; returns the reversible ply count.
    private fun loadWindow(boards: List<Board>): Int {
        var start = boards.lastIndex
        // If the last three transitions are reversible and the fourth is not, start ends at
        // lastIndex - 3, line[0..3] is filled and 3 is returned.
        while (start > 0 && boards.lastIndex - start < PLIES_TO_DRAW &&
            isReversible(boards[start - 1], boards[start])
        ) start--
        for (i in start..boards.lastIndex) line[i - start] = Zobrist.hash(boards[i])
        return boards.lastIndex - start
    }

    // Looks back over positions with the same side to move since the last irreversible move.
    private fun isThirdOccurrence(top: Int, counter: Int): Boolean {
        var seen = 0
        // Steps by two so only positions with the same side to move are compared; with top 6 and
        // counter 6 it checks 4, 2 and 0.
        var i = top - 2
        while (i >= top - counter && i >= 0) {
            if (line[i] == line[top] && ++seen == 2) return true
            i -= 2
        }
        return false
    }

    private fun tick() {
        nodes++
        if (nodes and (CHECK_EVERY - 1L) != 0L) return
        if (stopRequested()) throw Stopped()
        // Depth 1 never times out, so choose always has a finished ranking.
        deadline?.let { if (searchingDepth > 1 && it.hasPassedNow()) throw OutOfTime() }
    }

    private class Stopped : RuntimeException()
    private class OutOfTime : RuntimeException()

    companion object {
        const val TABLE_BITS = 18
        const val INFINITY = 1000000
        const val MATE = 100000
        /**
         * Magnitudes above this are treated as mates by the table conversion and by the deepening
         * cutoff.
         */
        const val MATE_BOUND = 99000
        const val DRAW = 0
        const val PLIES_TO_DRAW = 80
        private const val MAX_LINE = 256
        private const val CHECK_EVERY = 1024
        private const val HISTORY_LIMIT = 1 shl 20

        // Mate scores are stored relative to the node rather than the root.
        private fun toTable(score: Int, ply: Int) = when {
            // A win scoring 99990 and stored at ply 4 becomes 99994; read at ply 6 it gives 99988,
            // which keeps the six plies to mate.
            score > MATE_BOUND -> score + ply
            score < -MATE_BOUND -> score - ply
            else -> score
        }

        private fun fromTable(score: Int, ply: Int) = when {
            score > MATE_BOUND -> score - ply
            score < -MATE_BOUND -> score + ply
            else -> score
        }
    }
}

/**
 * With four squares per row, a jump of two rows means a capture, for example from 9 to 18.
 */
internal fun isCapture(path: IntArray) = abs(path[1] / 4 - path[0] / 4) == 2

internal fun isIrreversible(board: Board, path: IntArray): Boolean =
    isCapture(path) || board.kings ushr path[0] and 1 == 0

internal fun isReversible(before: Board, after: Board): Boolean =
    before.blackToMove != after.blackToMove &&
        (before.black or before.white).countOneBits() == (after.black or after.white).countOneBits() &&
        before.black and before.kings.inv() == after.black and after.kings.inv() &&
        before.white and before.kings.inv() == after.white and after.kings.inv()
