/*
 * Contract that turns one attachment into a DocumentPreview; DefaultDocumentReader implements it.
 */
package com.altatix.document

import com.altatix.client.request.MediaAttachment
import com.altatix.client.response.DocumentPreview

interface DocumentReader { suspend fun preview(file: MediaAttachment): DocumentPreview }
