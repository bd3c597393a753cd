/*
 * Helpers shared by the document tests: they build Base64 attachments, settings, real XLSX and PNG
 * bytes, and a notifier that records outcomes.
 */
package com.altatix.document

import com.altatix.ai.AiSettings
import com.altatix.client.request.MediaAttachment
import com.altatix.notification.FailureReason
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import org.apache.poi.xssf.usermodel.XSSFWorkbook

fun attachment(name: String, mediaType: String, bytes: ByteArray) =
    MediaAttachment(name, mediaType, Base64.getEncoder().encodeToString(bytes))

fun settings(provider: String = "openai", baseUrl: String = "http://localhost:9/v1") =
    AiSettings(provider, "test-model", baseUrl, "test-key")

/** A sheet named Data whose cells read r{row}c{column}. */
fun workbook(rows: Int, columns: Int): ByteArray = ByteArrayOutputStream().also { out ->
    XSSFWorkbook().use { book ->
        val sheet = book.createSheet("Data")
        // Rows and cells count from zero, so workbook(2, 2) holds r0c0, r0c1, r1c0 and r1c1.
        repeat(rows) { r -> sheet.createRow(r).let { row -> repeat(columns) { c -> row.createCell(c).setCellValue("r${r}c$c") } } }
        book.write(out)
    }
}.toByteArray()

fun png(): ByteArray = ByteArrayOutputStream().also {
    // A 1 by 1 RGB image written as PNG, small but valid for the image path.
    ImageIO.write(BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", it)
}.toByteArray()

/** Records each outcome: the done message or the failure reason. */
class RecordingNotifier : Notifier {
    // Holds done messages and the string cancelled as text, and failures as FailureReason objects,
    // in the order they arrive.
    val outcomes = mutableListOf<Any>()

    // Every work's handle appends to this same list.
    override fun begin(work: Work) = object : Notifier.Handle {
        override fun done(message: String) { outcomes += message }
        override fun cancelled() { outcomes += "cancelled" }
        override fun failed(reason: FailureReason) { outcomes += reason }
    }
}
