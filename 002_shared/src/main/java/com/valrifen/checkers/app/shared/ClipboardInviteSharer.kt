package com.valrifen.checkers.app.shared

import com.valrifen.checkers.ui.compose.online.InviteCode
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
    override fun share(invite: InviteCode) = copy(link(invite))

    override fun copyCode(invite: InviteCode) = copy(displayCode(invite))

    private fun copy(text: String) {
        // No owner: nothing is notified when this text is later replaced.
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
    }
}
