package com.valrifen.checkers.gameserver.local

import kotlinx.io.buffered
import kotlinx.io.readString
import kotlinx.io.writeString
import kotlinx.io.files.FileSystem
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

/**
 * Writes the unfinished Game to a single file in [directory], atomically: the text goes to a
 * temporary file first, which is then moved over the slot. One slot — there's only ever one
 * unfinished Game.
 */
class FileUnfinishedGameStore(
    private val directory: Path,
    private val fileSystem: FileSystem = SystemFileSystem,
) : UnfinishedGameStore {

    private val slot = Path(directory, SLOT)
    /**
     * The temporary file shares the slot's directory, so the move stays within one file system.
     */
    private val temporary = Path(directory, "$SLOT.tmp")

    override fun read(): String? {
        if (!fileSystem.exists(slot)) return null
        return fileSystem.source(slot).buffered().use { it.readString() }
    }

    override fun write(text: String) {
        fileSystem.createDirectories(directory, mustCreate = false)
        // append = false truncates any temporary file left over from an interrupted write.
        fileSystem.sink(temporary, append = false).buffered().use { it.writeString(text) }
        // Readers see either the previous text or the new text, never a partly written file.
        fileSystem.atomicMove(temporary, slot)
    }

    override fun clear() {
        // mustExist = false makes clearing an empty slot a no-op.
        fileSystem.delete(slot, mustExist = false)
    }

    private companion object {
        const val SLOT = "unfinished-game.pdn"
    }
}
