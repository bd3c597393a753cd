/*
 * Wraps attachment handling in Notifier work items: preview only reads the file locally, while
 * parse also has the interpreter describe it and copies that answer into the preview. Each call
 * ends its item as done, cancelled or failed, and rethrows any exception.
 */
package com.altatix.document

import com.altatix.client.request.MediaAttachment
import com.altatix.client.response.DocumentPreview
import com.altatix.notification.FailureReason
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import java.util.concurrent.CancellationException

/** Separates local document reading from model interpretation. */
class DefaultDocumentManager(
  private val reader: DocumentReader,
  private val interpreter: DocumentInterpreter,
  private val notifier: Notifier = Notifier.NONE
) : DocumentManager {

  override suspend fun preview(file: MediaAttachment): DocumentPreview {
    val work = notifier.begin(Work(
      "document-preview",
      "Preview ${file.name}"))
    try {
      return reader.preview(file).also {
        work.done("Previewed ${file.name}")
      }
    } catch (e: CancellationException) {
      // This catch comes before the one for Exception, which it extends, so cancellation is
      // reported as cancelled, not failed.
      work.cancelled()
      throw e
    } catch (e: Exception) {
      work.failed(FailureReason.of(e, "The file could not be previewed."))
      throw e
    }
  }

  override suspend fun parse(file: MediaAttachment): DocumentPreview {
    val work = notifier.begin(Work(
      "document-parse",
      "Read ${file.name}"))
    try {
      // Reading comes first, so a reader failure skips the model call.
      val preview = reader.preview(file)
      val response = interpreter.interpret(file)
      work.done("Read ${file.name}")
      return preview.copy(response = response)
    } catch (e: CancellationException) {
      work.cancelled()
      throw e
    } catch (e: Exception) {
      work.failed(FailureReason.of(e, "The file could not be read."))
      throw e
    }
  }
}
