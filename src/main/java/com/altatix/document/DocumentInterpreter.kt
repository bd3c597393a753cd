/*
 * Contract that turns one attachment into a text interpretation, suspending while it works.
 */
package com.altatix.document

import com.altatix.client.request.MediaAttachment

interface DocumentInterpreter { suspend fun interpret(file: MediaAttachment): String }
