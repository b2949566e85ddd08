package ge.devtool.app.storage

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** Writes a file whole or not at all: a temp file beside it is written, then moved over it. */
object AtomicFiles {
    fun write(file: File, bytes: ByteArray) {
        val dir = file.absoluteFile.parentFile
        dir.mkdirs()
        // The temp file sits in the target's folder, so the move stays on one file system, which
        // an atomic move needs.
        val temp = File.createTempFile(".${file.name}.", ".tmp", dir)
        try {
            temp.writeBytes(bytes)
            // Where the file system can't move atomically, ATOMIC_MOVE throws, and the write fails
            // instead of writing a partial file.
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // After a successful move the temp file is gone and this does nothing; after a failure
            // it removes the leftover.
            temp.delete()
        }
    }

    fun writeText(file: File, text: String) = write(file, text.toByteArray())
}
