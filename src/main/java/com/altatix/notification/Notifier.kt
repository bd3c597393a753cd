/*
 * A caller starts a work with begin and reports how it ended on the returned Handle; NONE discards
 * everything, and FailureReason turns a thrown error into the code and message a handle receives.
 */
package com.altatix.notification

import com.altatix.ai.AiFailure

data class Work(val type: String, val title: String)

/** Hears when a work begins and how it ends. */
interface Notifier {
    fun begin(work: Work): Handle

    interface Handle {
        fun done(message: String)
        fun cancelled()
        fun failed(reason: FailureReason)
    }

    companion object {
        val NONE: Notifier = object : Notifier {
            override fun begin(work: Work): Handle = object : Handle {
                override fun done(message: String) = Unit
                override fun cancelled() = Unit
                override fun failed(reason: FailureReason) = Unit
            }
        }
    }
}

data class FailureReason(val code: String?, val message: String) {
    companion object {
        /** Keeps an AiFailure's code and message; any other error gives the fallback text. */
        fun of(error: Throwable, fallback: String): FailureReason =
            if (error is AiFailure) FailureReason(error.code, error.message ?: fallback) else FailureReason(null, fallback)
    }
}
