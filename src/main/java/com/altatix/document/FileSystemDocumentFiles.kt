/*
 * Saves base64-encoded attachments as files in a per-session subdirectory of one root directory,
 * and deletes that subdirectory again. The root is the given directory, or a temporary directory
 * created on first use and kept for this instance. save checks the session id and the attachments,
 * then decodes and writes each file under a unique name. delete removes the whole session tree.
 * Both run blocking file calls on the IO dispatcher through runInterruptible, so coroutine
 * cancellation can interrupt them.
 */
package com.altatix.document

import com.altatix.ai.AiFailure
import com.altatix.client.request.MediaAttachment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.Comparator
import java.util.UUID

/** Stores a session's raw document files in a per-session directory under one root directory. */
class FileSystemDocumentFiles(private val directory: Path? = null) : DocumentFiles {
    private val root: Path by lazy { directory ?: Files.createTempDirectory("ems-attachments-") }

    override suspend fun save(sessionId: String, files: List<MediaAttachment>): List<StoredDocument> = runInterruptible(Dispatchers.IO) {
        requireSessionId(sessionId)
        // A non-null description from problem is rethrown as AiFailure with code DOCUMENT_INVALID,
        // before anything is written.
        MediaAttachment.problem(files)?.let { throw AiFailure("DOCUMENT_INVALID", it) }
        // Returning early here means no empty session directory is created.
        if (files.isEmpty()) return@runInterruptible emptyList()
        // createDirectories succeeds if the directory already exists, so repeated saves for one
        // session share it.
        val directory = Files.createDirectories(root.resolve(sessionId))
        files.map { file ->
            val safe = file.name.replace(Regex("[^a-zA-Z0-9._-]"), "_").take(140)
            // The random UUID prefix keeps two attachments with the same cleaned name from
            // overwriting each other.
            val destination = directory.resolve("${UUID.randomUUID()}-$safe")
            // Invalid base64 throws here, and files written earlier in this call stay on disk.
            Files.write(destination, Base64.getDecoder().decode(file.data))
            // The original, uncleaned name is kept for display.
            StoredDocument(file.name, file.mediaType, destination)
        }
    }

    override suspend fun delete(sessionId: String) {
        runInterruptible(Dispatchers.IO) {
            requireSessionId(sessionId)
            val directory = root.resolve(sessionId)
            // Reverse order puts each child before its parent, so every directory is already empty
            // when it is deleted. A missing session directory is a no-op.
            if (Files.exists(directory)) Files.walk(directory).use { paths ->
                paths.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) }
            }
        }
    }

    /** Session ids become directory names, so only a safe character set is accepted. */
    private fun requireSessionId(id: String) {
        // A failed check throws IllegalArgumentException. Because "." and "/" are excluded, the id
        // cannot name a parent directory or contain a path separator.
        require(Regex("[a-zA-Z0-9_-]+").matches(id))
    }
}
