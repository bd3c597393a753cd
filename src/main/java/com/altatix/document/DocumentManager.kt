/*
 * Contract offering preview and parse for one attachment, both suspending and returning a
 * DocumentPreview.
 */
package com.altatix.document

import com.altatix.client.request.MediaAttachment
import com.altatix.client.response.DocumentPreview

interface DocumentManager { suspend fun preview(file: MediaAttachment): DocumentPreview; suspend fun parse(file: MediaAttachment): DocumentPreview }
