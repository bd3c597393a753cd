/*
 * Tika embedded-document extractor that declines every embedded resource: shouldParseEmbedded
 * always answers false, and parseEmbedded ignores the stream if it is called anyway.
 */
package com.altatix.document

import org.apache.tika.extractor.EmbeddedDocumentExtractor
import org.apache.tika.metadata.Metadata
import org.xml.sax.ContentHandler
import java.io.InputStream

/** Prevents processing of files embedded in parsed documents. */
object NoEmbeddedDocuments : EmbeddedDocumentExtractor {
    override fun shouldParseEmbedded(metadata: Metadata): Boolean = false

    override fun parseEmbedded(
        stream: InputStream,
        handler: ContentHandler,
        metadata: Metadata,
        outputHtml: Boolean,
    ) = Unit
}
