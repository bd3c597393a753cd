/*
 * Fallback parser that extracts plain text with Tika's auto-detection, capped at the shared text
 * limit, while declining embedded documents. Parse errors are captured rather than thrown, and
 * whatever text was gathered is still returned. A note is added only when parsing failed and
 * produced no usable text.
 */
package com.altatix.document

import com.altatix.client.response.DocumentPreview
import org.apache.tika.extractor.EmbeddedDocumentExtractor
import org.apache.tika.metadata.Metadata
import org.apache.tika.parser.AutoDetectParser
import org.apache.tika.parser.ParseContext
import org.apache.tika.sax.BodyContentHandler
import java.io.ByteArrayInputStream

/** Fallback parser that accepts any document and extracts its text with Tika. */
class TikaDocumentParser : DocumentParser {
    override fun supports(name: String, mediaType: String): Boolean = true

    override fun parse(name: String, mediaType: String, bytes: ByteArray): DocumentPreview {
        // The resource name gives Tika's type detection the file name as a hint alongside the
        // bytes.
        val metadata = Metadata().also { it.set("resourceName", name) }
        val handler = BodyContentHandler(DocumentParser.TEXT_LIMIT)
        val context = ParseContext().also { it.set(EmbeddedDocumentExtractor::class.java, NoEmbeddedDocuments) }
        // When the write limit is reached, BodyContentHandler throws, and runCatching records that
        // as a failure. The text is not blank then, so no note is added.
        val result = runCatching { AutoDetectParser().parse(ByteArrayInputStream(bytes), handler, metadata, context) }
        val text = handler.toString().take(DocumentParser.TEXT_LIMIT)
        // Text of exactly the limit length counts as truncated.
        return DocumentPreview(
            mediaType = mediaType,
            text = text,
            truncated = text.length >= DocumentParser.TEXT_LIMIT,
            note = if (result.isFailure && text.isBlank()) {
                "No text preview is available. The file may be encrypted, damaged or unsupported; download the original."
            } else null,
        )
    }
}
