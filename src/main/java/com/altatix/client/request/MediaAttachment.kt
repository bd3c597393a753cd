/*
 * Checks attachments in list order and reports only the first bad file's message.
 */
package com.altatix.client.request

import java.util.Base64

/** A file sent with a request; data holds its bytes in Base64. */
data class MediaAttachment(val name: String, val mediaType: String, val data: String) {
    companion object {
        /** Returns null when every file is fine, otherwise a message for the user. */
        fun problem(files: List<MediaAttachment>): String? = files.firstNotNullOfOrNull { file ->
            val bytes = runCatching { Base64.getDecoder().decode(file.data) }.getOrNull()
            // The empty case is tested first because an empty string decodes to zero bytes without
            // error.
            when {
                file.data.isEmpty() -> "${file.name} is empty."
                bytes == null -> "${file.name} is not valid Base64 data."
                // The limit is on decoded bytes: 25,000,001 bytes fails and 25,000,000 passes.
                bytes.size > 25_000_000 -> "${file.name} is larger than 25 MB."
                else -> null
            }
        }
    }
}
