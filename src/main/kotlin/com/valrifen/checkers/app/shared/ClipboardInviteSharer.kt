package com.valrifen.checkers.app.shared

import com.valrifen.checkers.gameserver.api.Invite
import com.valrifen.checkers.ui.compose.online.InviteSharer
import com.valrifen.checkers.ui.compose.online.displayCode
import com.valrifen.checkers.ui.compose.online.link
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/** Shares invites by copying them to the system clipboard. */
internal object ClipboardInviteSharer : InviteSharer {
    /**
     * True because share only places the link on the clipboard.
     */
    override val copiesLink: Boolean = true

    // Copying is the share: put the link on the clipboard.
    override fun share(invite: Invite) = copy(invite.link())

    override fun copyCode(invite: Invite) = copy(invite.displayCode())

    private fun copy(text: String) {
        // No owner: nothing is notified when this text is later replaced.
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
    }
}
