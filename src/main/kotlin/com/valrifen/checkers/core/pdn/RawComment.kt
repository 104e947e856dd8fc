package com.valrifen.checkers.core.pdn

// afterPly = 0 means a comment before any move.
internal class RawComment(val afterPly: Int, val text: String)
