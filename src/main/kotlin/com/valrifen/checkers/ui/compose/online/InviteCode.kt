package com.valrifen.checkers.ui.compose.online

import com.valrifen.checkers.gameserver.api.Invite

/**
 * Two groups of four make the 8-character code; displayCode output parses back because hyphens are
 * stripped.
 */
private const val CODE_GROUP = 4

/**
 * Validates and normalises a user-typed invite code. Hyphens and whitespace are
 * ignored and letters are upper-cased; the result must be 8 characters from the
 * ambiguity-free alphabet. Returns the invite, or null if it can't be one.
 */
fun parseInviteCode(typed: String): Invite? {
    // Separators go before the length check, so "ab2k-7p9q" and "AB2K 7P9Q" both reduce to
    // "AB2K7P9Q".
    val clean = typed.filterNot { it == '-' || it.isWhitespace() }.uppercase()
    // Lowercase input has already been upper-cased here, so only the upper-case alphabet needs
    // listing.
    if (clean.length != Invite.LENGTH || clean.any { it !in Invite.ALPHABET }) return null
    return Invite(clean)
}

/** Renders a bare 8-character code for display as two hyphen-grouped blocks (`AB2K-7P9Q`). */
fun Invite.displayCode(): String = code.uppercase().chunked(CODE_GROUP).joinToString("-")

/** The URL that joins the game. */
fun Invite.link(): String = "https://play.checkers.example/join#${displayCode()}"

/** The message shared alongside the link, carrying the code so it can be typed manually. */
fun Invite.shareText(): String =
    "Play checkers with me: ${link()}. Or enter the code ${displayCode()} in the app."
