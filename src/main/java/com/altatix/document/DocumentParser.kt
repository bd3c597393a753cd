/*
 * Contract for format-specific parsers: the reader calls supports with the name and detected type,
 * then parse on the first match. TEXT_LIMIT is a shared 100,000 constant.
 */
package com.altatix.document

import com.altatix.client.response.DocumentPreview

interface DocumentParser {
    fun supports(name: String, mediaType: String): Boolean
    fun parse(name: String, mediaType: String, bytes: ByteArray): DocumentPreview
    companion object { const val TEXT_LIMIT = 100_000 }
}
