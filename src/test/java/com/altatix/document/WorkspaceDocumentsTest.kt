/*
 * Tests WorkspaceDocuments with a reader that records each requested path and reads files under a
 * temporary root, except big.xls, which it fakes.
 */
package com.altatix.document

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.client.response.DocumentKind
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class WorkspaceDocumentsTest {
    @TempDir
    lateinit var root: Path

    private val reads = mutableListOf<String>()
    /**
     * Built on first use, after JUnit has injected root.
     */
    private val workspace by lazy {
        WorkspaceDocuments(DocumentModule.create(AiModels(settings()))) { path ->
            reads += path
            // big.xls yields 25,000,001 zero bytes, one past the 25,000,000-byte limit, with no
            // file on disk.
            if (path == "big.xls") ByteArray(25_000_001) else Files.readAllBytes(root.resolve(path))
        }
    }

    @Test
    fun previewsAWorkbookByPath() = runBlocking {
        Files.write(root.resolve("book.xlsx"), workbook(1, 2))
        val preview = workspace.preview("book.xlsx")
        assertEquals(DocumentKind.SPREADSHEET, preview.kind)
        assertEquals(listOf(listOf("r0c0", "r0c1")), preview.sheets.single().rows)
    }

    @Test
    fun refusesOtherExtensionsBeforeReadingAndEmptyOrLargeFiles() = runBlocking {
        Files.writeString(root.resolve("notes.txt"), "notes")
        assertEquals("DOCUMENT_UNSUPPORTED", assertFailsWith<AiFailure> { workspace.preview("notes.txt") }.code)
        // The list is still empty, so the extension was refused before the reader was called.
        assertEquals(emptyList(), reads)
        Files.createFile(root.resolve("empty.docx"))
        // A zero-byte .docx and the oversized .xls both fail as DOCUMENT_INVALID.
        for (path in listOf("empty.docx", "big.xls")) {
            assertEquals("DOCUMENT_INVALID", assertFailsWith<AiFailure> { workspace.preview(path) }.code)
        }
    }
}
