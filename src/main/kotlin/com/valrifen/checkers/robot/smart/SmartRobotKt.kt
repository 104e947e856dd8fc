package com.valrifen.checkers.robot.smart

import com.valrifen.checkers.robot.core.SearchNote

/** The [SearchNote] for a result: the chosen path's root score and the depth reached, or null when nothing was searched. */
internal fun SearchResult.note(): SearchNote? =
    if (depth == 0) null else SearchNote(
        score = rootScores.single { it.first.contentEquals(path) }.second,
        depth = depth,
    )
