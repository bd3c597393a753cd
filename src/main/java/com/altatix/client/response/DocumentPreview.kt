/*
 * Describes a file as read locally: plain text, or sheets of cell rows with truncation flags, plus
 * an optional note and the model's reply.
 */
package com.altatix.client.response

/** What was read from a file locally, with the model's Markdown as response once it is parsed. */
data class DocumentPreview(
    val mediaType: String,
    val text: String = "",
    val sheets: List<DocumentSheet> = emptyList(),
    val truncated: Boolean = false,
    val note: String? = null,
    val response: String? = null,
    val kind: DocumentKind = DocumentKind.OTHER,
)

data class DocumentSheet(val name: String, val rows: List<List<String>>, val truncated: Boolean)

enum class DocumentKind {
    IMAGE, AUDIO, VIDEO, PDF, SPREADSHEET, WORD, TEXT, OTHER;

    companion object {
        fun of(mediaType: String, name: String): DocumentKind {
            val extension = name.substringAfterLast('.', "").lowercase()
            // Image, audio, video and PDF media types win over the extension, but the lowercased
            // extension wins over text/, so text/plain named a.docx is WORD and octet-stream named
            // book.XLSX is SPREADSHEET; a name without a dot gives an empty extension.
            return when {
                mediaType.startsWith("image/") -> IMAGE
                mediaType.startsWith("audio/") -> AUDIO
                mediaType.startsWith("video/") -> VIDEO
                mediaType == "application/pdf" -> PDF
                extension in setOf("xls", "xlsx", "xlsm") -> SPREADSHEET
                extension in setOf("doc", "docx") -> WORD
                mediaType.startsWith("text/") -> TEXT
                else -> OTHER
            }
        }
    }
}
