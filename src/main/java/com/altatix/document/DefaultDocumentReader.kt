/*
 * Builds a DocumentPreview for one base64 attachment. It validates the attachment, decodes the
 * bytes and detects the type with Tika from the bytes and file name, not the declared mediaType.
 * Image, audio and video get a bare preview; everything else goes to the first parser whose
 * supports accepts it. A semaphore shared across instances limits parsing to two at a time, and
 * the work runs on the IO dispatcher.
 */
package com.altatix.document

import com.altatix.ai.AiFailure
import com.altatix.client.request.MediaAttachment
import com.altatix.client.response.DocumentKind
import com.altatix.client.response.DocumentPreview
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.apache.tika.Tika

class DefaultDocumentReader(
    private val parsers: List<DocumentParser> = listOf(SpreadsheetDocumentParser(), TikaDocumentParser()),
) : DocumentReader {
    override suspend fun preview(file: MediaAttachment): DocumentPreview = permits.withPermit {
        runInterruptible(Dispatchers.IO) {
            // Validation runs after a permit is taken, so an invalid file still waits for a slot
            // before AiFailure is thrown.
            MediaAttachment.problem(listOf(file))?.let { throw AiFailure("DOCUMENT_INVALID", it) }
            val bytes = Base64.getDecoder().decode(file.data)
            val type = Tika().detect(bytes, file.name)
            val preview = when {
                type.startsWith("image/") || type.startsWith("audio/") || type.startsWith("video/") -> DocumentPreview(type)
                else -> parsers.firstOrNull { it.supports(file.name, type) }?.parse(file.name, type, bytes)
                    ?: DocumentPreview(type, note = "No local parser supports this file. Download the original.")
            }
            // Kind is always recomputed from the detected type and name, replacing whatever kind
            // the parser set.
            preview.copy(kind = DocumentKind.of(type, file.name))
        }
    }

    private companion object {
        // Shared across readers: at most two documents are parsed at once.
        val permits = Semaphore(2)
    }
}
