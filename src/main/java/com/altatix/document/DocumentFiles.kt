/*
 * Contract for saving attachments under a session id and deleting by session id.
 */
package com.altatix.document

import com.altatix.client.request.MediaAttachment

interface DocumentFiles { suspend fun save(sessionId: String, files: List<MediaAttachment>): List<StoredDocument>; suspend fun delete(sessionId: String) }
