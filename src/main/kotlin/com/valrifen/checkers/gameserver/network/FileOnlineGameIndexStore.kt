package com.valrifen.checkers.gameserver.network

import kotlinx.io.buffered
import kotlinx.io.files.FileSystem
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.readString
import kotlinx.io.writeString

/**
 * The hosted-games index in one small file.
 *
 * The file replaces itself atomically (written fresh, then moved over) rather than being mutated in
 * place: a crash between the two leaves the previous index intact.
 */
public class FileOnlineGameIndexStore(
    private val directory: Path,
    private val fileSystem: FileSystem = SystemFileSystem,
) : OnlineGameIndexStore {
    private val slot = Path(directory, SLOT)
    /**
     * Kept beside the slot in the same directory, so atomicMove stays within one directory.
     */
    private val temporary = Path(directory, "$SLOT.tmp")

    public override fun read(): String? {
        // No file yet means no index, reported as null rather than an error.
        if (!fileSystem.exists(slot)) return null
        return fileSystem.source(slot).buffered().use { it.readString() }
    }

    public override fun write(text: String) {
        // Creates the directory on first write; read needs none, since a missing slot returns
        // null.
        fileSystem.createDirectories(directory)
        fileSystem.sink(temporary).buffered().use { it.writeString(text) }
        // Runs only after the temporary file is fully written and closed, so the slot never holds
        // a partial index.
        fileSystem.atomicMove(temporary, slot)
    }

    private companion object {
        const val SLOT: String = "online-games.json"
    }
}
