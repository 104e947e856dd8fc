package com.valrifen.checkers.ui.compose.online

import com.valrifen.checkers.gameserver.api.Invite

/** Surfaces an invite in platform-specific ways. */
interface InviteSharer {
    val copiesLink: Boolean

    fun share(invite: Invite)

    fun copyCode(invite: Invite)
}
