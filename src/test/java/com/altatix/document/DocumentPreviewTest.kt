/*
 * Tests local previews through DocumentModule: spreadsheets become sheets of rows plus
 * tab-separated text, Word and text files become text, images keep only their media type, and bad
 * data fails with DOCUMENT_INVALID. One RecordingNotifier per test collects each preview's
 * outcome, so messages and failures can be checked in order.
 */
package com.altatix.document

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.client.request.MediaAttachment
import com.altatix.client.response.DocumentKind
import com.altatix.notification.FailureReason
import java.io.ByteArrayOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.apache.poi.xwpf.usermodel.XWPFDocument

class DocumentPreviewTest {
    private val notifier = RecordingNotifier()
    /**
     * No endpoint runs in these tests, so everything checked here completes without a model reply.
     */
    private val documents = DocumentModule.create(AiModels(settings()), notifier)

    @Test
    fun previewsSheetsDocumentsAndTextAndOnlyTypesImages() = runBlocking {
        // With an octet-stream media type the kind can only come from the .xlsx extension.
        val book = documents.preview(attachment("book.xlsx", "application/octet-stream", workbook(2, 2)))
        assertEquals(DocumentKind.SPREADSHEET, book.kind)
        assertEquals(listOf(listOf("r0c0", "r0c1"), listOf("r1c0", "r1c1")), book.sheets.single().rows)
        // The text is a Sheet: line with the sheet name, then one line per row with cells joined
        // by tabs.
        assertEquals("Sheet: Data\nr0c0\tr0c1\nr1c0\tr1c1", book.text)
        assertFalse(book.truncated)

        val docx = ByteArrayOutputStream().also { out ->
            XWPFDocument().use { it.createParagraph().createRun().setText("Meeting on Monday"); it.write(out) }
        }.toByteArray()
        val letter = documents.preview(attachment("letter.docx", "application/octet-stream", docx))
        assertEquals(DocumentKind.WORD, letter.kind)
        assertEquals("Meeting on Monday", letter.text.trim())

        val notes = documents.preview(attachment("notes.txt", "text/plain", "plain notes".toByteArray()))
        assertEquals(DocumentKind.TEXT, notes.kind)
        assertEquals("plain notes", notes.text.trim())

        val image = documents.preview(attachment("dot.png", "image/png", png()))
        assertEquals(DocumentKind.IMAGE, image.kind)
        assertEquals("image/png", image.mediaType)
        assertEquals("", image.text)
        // Each successful preview, the image included, reports done with Previewed and the file
        // name, in call order.
        assertEquals<List<Any>>(listOf("book.xlsx", "letter.docx", "notes.txt", "dot.png").map { "Previewed $it" }, notifier.outcomes)
    }

    @Test
    fun clipsSheetsPastFortyColumnsOrTwoHundredRows() = runBlocking {
        val wide = documents.preview(attachment("wide.xlsx", "application/octet-stream", workbook(1, 41)))
        assertTrue(wide.truncated)
        assertEquals(40, wide.sheets.single().rows.single().size)
        val long = documents.preview(attachment("long.xlsx", "application/octet-stream", workbook(201, 1)))
        assertTrue(long.truncated)
        assertEquals(200, long.sheets.single().rows.size)
        assertFalse(documents.preview(attachment("full.xlsx", "application/octet-stream", workbook(200, 40))).truncated)
    }

    @Test
    fun damagedSpreadsheetGivesANote() = runBlocking {
        // Bytes that are not a workbook give a note and empty text instead of an error.
        val preview = documents.preview(attachment("broken.xlsx", "application/octet-stream", "PK not a workbook".toByteArray()))
        assertTrue(preview.note!!.startsWith("This spreadsheet could not be previewed."))
        assertEquals("", preview.text)
    }

    @Test
    fun emptyOrNonBase64DataFailsAsInvalid() = runBlocking {
        for (data in listOf("", "not base64!")) {
            val failure = assertFailsWith<AiFailure> { documents.preview(MediaAttachment("notes.txt", "text/plain", data)) }
            assertEquals("DOCUMENT_INVALID", failure.code)
            // removeLast takes this pass's failure off the list, so each pass checks its own
            // outcome against the thrown code and message.
            assertEquals(FailureReason("DOCUMENT_INVALID", failure.message!!), notifier.outcomes.removeLast())
        }
    }
}
