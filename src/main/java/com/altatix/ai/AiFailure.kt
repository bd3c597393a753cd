package com.altatix.ai

/** A failure with a code for the app, such as DOCUMENT_INVALID, and a message for the user. */
class AiFailure(val code: String, message: String) : Exception(message)
