/*
 * Carries the provider, model name, endpoint and key; AiModels builds its chat model from the last
 * three.
 */
package com.altatix.ai

data class AiSettings(val provider: String, val model: String, val baseUrl: String, val apiKey: String) {
    companion object {
        /** The providers that are command-line agents. */
        val CLIS = setOf("claude-code", "codex", "gemini-cli")
    }
}
