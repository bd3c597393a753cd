/*
 * Reads the endpoint settings from environment variables, builds the document module with a
 * notifier that logs to stderr, and runs one subcommand chosen by the first argument. Each FILE
 * argument is read whole, Base64-encoded and wrapped as an attachment before the module sees it.
 * An AiFailure prints its code and message and ends the process with status 1, while an unknown
 * subcommand prints usage and exits with 2.
 */
package com.altatix.example

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.client.request.MediaAttachment
import com.altatix.client.response.DocumentPreview
import com.altatix.document.AgentAttachments
import com.altatix.document.DocumentModule
import com.altatix.document.FileSystemDocumentFiles
import com.altatix.document.WorkspaceDocuments
import com.altatix.notification.FailureReason
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/** Runs each job of the document module from the command line, as the app joins its classes. */
fun main(args: Array<String>): Unit = runBlocking {
    val env = System.getenv()
    val models = AiModels(AiSettings(
        env["AI_PROVIDER"] ?: "openai",
        env["AI_MODEL"] ?: "stand-in",
        env["AI_BASE_URL"] ?: "http://localhost:8089/v1",
        env["AI_API_KEY"] ?: "none",
    ))
    val documents = DocumentModule.create(models, StderrNotifier)
    // When DOCUMENT_FILES is unset, null is passed as the directory.
    val files = FileSystemDocumentFiles(env["DOCUMENT_FILES"]?.let { Path.of(it) })
    try {
        // Only AiFailure is caught below, so any other exception, such as an absent argument,
        // propagates out of main.
        when (args.firstOrNull()) {
            "preview" -> args.drop(1).forEach { show(documents.preview(attachment(it))) }
            "parse" -> documents.parse(attachment(args[1])).let { show(it); println("response:\n${it.response}") }
            "prompt" -> println(AgentAttachments(files).prompt(args[1], args[2], args.drop(3).map(::attachment)))
            "delete" -> files.delete(args[1])
            "workspace" -> {
                val root = Path.of(args[1])
                // Workspace paths are resolved against ROOT and read whole whenever the module
                // asks for a file.
                show(WorkspaceDocuments(documents) { Files.readAllBytes(root.resolve(it)) }.preview(args[2]))
            }
            else -> {
                System.err.println("usage: preview FILE... | parse FILE | prompt SESSION TEXT FILE... | delete SESSION | workspace ROOT PATH")
                exitProcess(2)
            }
        }
    } catch (e: AiFailure) {
        System.err.println("${e.code}: ${e.message}")
        exitProcess(1)
    }
}

private fun attachment(file: String): MediaAttachment {
    val path = Path.of(file)
    // probeContentType may return null, so octet-stream is used and the kind then rests on the
    // file name's extension.
    val type = Files.probeContentType(path) ?: "application/octet-stream"
    return MediaAttachment(path.fileName.toString(), type, Base64.getEncoder().encodeToString(Files.readAllBytes(path)))
}

private fun show(preview: DocumentPreview) {
    println("kind: ${preview.kind}\nmedia type: ${preview.mediaType}\ntruncated: ${preview.truncated}\nnote: ${preview.note}")
    preview.sheets.forEach { sheet ->
        println("sheet: ${sheet.name}${if (sheet.truncated) " (truncated)" else ""}")
        sheet.rows.forEach { println("  ${it.joinToString(" | ")}") }
    }
    println("text:\n${preview.text}")
}

/** Prints each work's start and outcome to stderr. */
private object StderrNotifier : Notifier {
    /**
     * Each begin prints the title and returns a handle that tags every outcome with the work's
     * type.
     */
    override fun begin(work: Work): Notifier.Handle {
        System.err.println("[${work.type}] ${work.title}")
        return object : Notifier.Handle {
            override fun done(message: String) = System.err.println("[${work.type}] done: $message")
            override fun cancelled() = System.err.println("[${work.type}] cancelled")
            // A null code prints as an empty string before the message.
            override fun failed(reason: FailureReason) = System.err.println("[${work.type}] failed: ${reason.code ?: ""} ${reason.message}")
        }
    }
}
