package com.valrifen.checkers.core.engine

// Promotion rows as square masks: row 7 (squares 28..31) for black, row 0 (squares 0..3) for white.
private const val BLACK_CROWN_ROW = 0xF0000000.toInt()
private const val WHITE_CROWN_ROW = 0xF

/**
 * 32-bit bitboard: bit `n` is square `n` (0-based, four playable squares per row).
 * Black men move toward row 7 and are crowned there; white men move toward row 0.
 *
 * Pure: plays return a new Board and never touch the input.
 */
public data class Board(
    val black: Int,
    val white: Int,
    val kings: Int,
    val blackToMove: Boolean,
) {
    private val own: Int get() = if (blackToMove) black else white
    private val opponent: Int get() = if (blackToMove) white else black
    /**
     * All 32 bits are squares, so the inverse is exactly the set of vacant squares.
     */
    private val empty: Int get() = (black or white).inv()

    /** Legal moves for the side to move: captures if any, otherwise plain moves. */
    fun legalMoves(): List<IntArray> {
        val capturePaths = captures()
        // Captures are compulsory: plain moves are offered only when no piece can jump.
        return if (capturePaths.isEmpty()) plainMoves() else capturePaths
    }

    /** Apply [path] (start, landings..., end). Ending on the promotion row crowns the piece. */
    fun play(path: IntArray): Board {
        val from = path.first()
        val to = path.last()
        var captured = 0
        // Each consecutive pair adds the square it jumped; a plain step adds 0, so a non-capture
        // captures nothing.
        for (i in 1..<path.size) captured = captured or jumpedBy(path[i - 1], path[i])

        val moved = (1 shl from).inv()
        val landed = 1 shl to
        val movedOwn = (own and moved) or landed
        val remainingOpponent = opponent and captured.inv()
        // A king stays a king; a man is crowned only by where the path ends. A black man that
        // reaches row 7 has no forward jump left, so its chain already ends there.
        val crowns = (kings has from) || ((if (blackToMove) BLACK_CROWN_ROW else WHITE_CROWN_ROW) has to)
        // Clears the king bit at the origin and on captured squares, then sets it on the landing
        // square if crowned.
        val newKings = (kings and moved and captured.inv()) or (if (crowns) landed else 0)

        return Board(
            black = if (blackToMove) movedOwn else remainingOpponent,
            white = if (blackToMove) remainingOpponent else movedOwn,
            kings = newKings,
            blackToMove = !blackToMove,
        )
    }

    /** Mask of the square jumped over when moving from [from] to [to]; 0 for a plain step. */
    private fun jumpedBy(from: Int, to: Int): Int {
        // A plain step never equals any jump target, so it falls through to 0.
        for (d in Geometry.ALL_DIRECTIONS) {
            if (Geometry.jump[d][from] == to) return 1 shl Geometry.step[d][from]
        }
        return 0
    }

    private fun captures(): List<IntArray> {
        val moves = mutableListOf<IntArray>()
        // The origin counts as vacant because the piece has left it, so a king's chain may land
        // back on its start square.
        forEachOwnPiece { from ->
            extendCapture(
                path = intArrayOf(from),
                directions = directionsOf(from),
                captured = 0,
                vacant = empty or (1 shl from),
                moves = moves,
            )
        }
        return moves
    }

    // Follows every jump chain from the end of [path]; only chains that cannot continue are recorded.
    private fun extendCapture(
        path: IntArray,
        directions: IntArray,
        captured: Int,
        vacant: Int,
        moves: MutableList<IntArray>,
    ) {
        val at = path.last()
        var extended = false
        for (d in directions) {
            val over = Geometry.step[d][at]
            val to = Geometry.jump[d][at]
            // Captured pieces stay in vacant's complement until the move ends, so they block
            // landings and cannot be jumped twice. The directions of the starting piece hold for
            // the whole chain.
            if (to >= 0 && (opponent has over) && !(captured has over) && (vacant has to)) {
                extended = true
                // `path + to` builds a new array, so sibling branches never share a path.
                extendCapture(path + to, directions, captured or (1 shl over), vacant, moves)
            }
        }
        // Only maximal chains are recorded; size 1 would be the bare start square with no jump.
        if (!extended && path.size > 1) moves += path
    }

    private fun plainMoves(): List<IntArray> {
        val moves = mutableListOf<IntArray>()
        forEachOwnPiece { from ->
            for (d in directionsOf(from)) {
                val to = Geometry.step[d][from]
                // The `to >= 0` test is needed because `has` with -1 would read bit 31.
                if (to >= 0 && (empty has to)) moves += intArrayOf(from, to)
            }
        }
        return moves
    }

    private inline fun forEachOwnPiece(action: (Int) -> Unit) {
        for (square in 0..<Geometry.SQUARES) {
            if (own has square) action(square)
        }
    }

    private fun directionsOf(square: Int) = when {
        kings has square -> Geometry.ALL_DIRECTIONS
        blackToMove -> Geometry.BLACK_FORWARD
        else -> Geometry.WHITE_FORWARD
    }
}

/**
 * `ushr` keeps square 31, the sign bit, from smearing; only the low five bits of the shift count
 * are used.
 */
internal infix fun Int.has(square: Int): Boolean = ushr(square) and 1 == 1
