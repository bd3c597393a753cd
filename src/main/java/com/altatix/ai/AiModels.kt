/*
 * Builds one OpenAI chat model from the settings' endpoint, key and model name when constructed,
 * and every chat call reuses it.
 */
package com.altatix.ai

import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.openai.OpenAiChatModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Sends chat requests to the OpenAI-compatible endpoint the settings name. */
class AiModels(val settings: AiSettings) {
    private val model = OpenAiChatModel.builder()
        .baseUrl(settings.baseUrl)
        .apiKey(settings.apiKey)
        .modelName(settings.model)
        .build()

    /**
     * The blocking chat call runs on the IO dispatcher, and cancelling the coroutine interrupts
     * that thread.
     */
    suspend fun chat(operation: String, request: ChatRequest): ChatResponse =
        runInterruptible(Dispatchers.IO) { model.chat(request) }
}
