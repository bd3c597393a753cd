/*
 * Wires the document stack so that one reader serves both the manager and, through
 * DocumentContents, the AI interpreter, with Notifier.NONE as the default notifier.
 */
package com.altatix.document

import com.altatix.ai.AiModels
import com.altatix.notification.Notifier

object DocumentModule {
    fun create(models: AiModels, notifier: Notifier = Notifier.NONE): DocumentManager {
        val reader = DefaultDocumentReader()
        return DefaultDocumentManager(reader, AiDocumentInterpreter(models, DocumentContents(reader)), notifier)
    }
}
