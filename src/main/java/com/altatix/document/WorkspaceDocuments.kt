/*
 * Validates a workspace path by extension, reads its bytes through the injected reader,
 * Base64-encodes them into an attachment and passes it to DocumentManager for a preview.
 */
package com.altatix.document

import com.altatix.ai.AiFailure
import com.altatix.client.request.MediaAttachment
import com.altatix.client.response.DocumentPreview
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

internal class WorkspaceDocuments(
  private val documents: DocumentManager,
  private val read: suspend (String) -> ByteArray,
) {
  suspend fun preview(path: String): DocumentPreview {
    // Extension is compared case-insensitively, so "Plan.DOCX" gives "docx"; a path without a dot
    // yields an empty string and is rejected.
    val extension = path.substringAfterLast('.', "").lowercase()
    if (extension !in setOf("doc", "docx", "xls", "xlsx", "xlsm")) {
      throw AiFailure(
        "DOCUMENT_UNSUPPORTED",
        "Choose a Word document (.doc, .docx) or Excel workbook (.xls, .xlsx, .xlsm).",
      )
    }
    val content = read(path)
    val attachment = runInterruptible(Dispatchers.IO) {
      // Empty files and those above 25,000,000 bytes fail before encoding.
      if (content.isNotEmpty() && content.size <= 25_000_000) {
        MediaAttachment(
          path.substringAfterLast('/'),
          "application/octet-stream",
          Base64.getEncoder().encodeToString(content),
        )
      } else {
        throw AiFailure(
          "DOCUMENT_INVALID",
          "Documents must contain data and be 25 MB or smaller.",
        )
      }
    }
    return documents.preview(attachment)
  }
}
