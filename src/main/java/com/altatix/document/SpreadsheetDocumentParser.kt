/*
 * Builds a workbook preview with Apache POI. Each cell is formatted as display text, subject to
 * limits on sheets, rows, columns and characters, and the sheets are then joined into
 * tab-separated text. One character budget is shared across all sheets, so later sheets get less.
 * A per-sheet flag and a workbook-wide flag together decide whether the preview is marked
 * truncated. Any exception yields a preview carrying only a note.
 */
package com.altatix.document

import com.altatix.client.response.DocumentPreview
import com.altatix.client.response.DocumentSheet
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.ss.usermodel.WorkbookFactory
import java.io.ByteArrayInputStream

class SpreadsheetDocumentParser : DocumentParser {
    /**
     * Only the extension is checked, case-insensitively, and mediaType is ignored. For example,
     * "Report.XLSX" matches, and so does a name with no dot that is exactly "xls".
     */
    override fun supports(name: String, mediaType: String): Boolean =
        name.substringAfterLast('.').lowercase() in setOf("xls", "xlsx", "xlsm")

    // Previews at most 20 sheets, 200 rows and 40 columns per sheet, 2000 characters per cell and 100000 in total.
    override fun parse(name: String, mediaType: String, bytes: ByteArray): DocumentPreview = try {
        WorkbookFactory.create(ByteArrayInputStream(bytes)).use { workbook ->
            val formatter = DataFormatter().apply {
                // Formula cells show their last cached result instead of being evaluated again.
                setUseCachedValuesForFormulaCells(true)
            }
            var remainingCharacters = DocumentParser.TEXT_LIMIT
            var anyClipped = false
            val sheets = workbook.take(20).map { sheet ->
                var clipped = sheet.lastRowNum >= 200
                // For example, lastRowNum 4 gives 5 rows. A sheet with no physical rows gives
                // none, without depending on lastRowNum.
                val visibleRows = if (sheet.physicalNumberOfRows == 0) 0 else minOf(sheet.lastRowNum + 1, 200)
                val rows = (0 until visibleRows).map { rowIndex ->
                    val row = sheet.getRow(rowIndex)
                    // lastCellNum is one past the last cell index. A missing row gives width 0, so
                    // the row stays in place as an empty list.
                    val width = row?.lastCellNum?.toInt()?.coerceAtLeast(0) ?: 0
                    if (width > 40) clipped = true
                    (0 until minOf(width, 40)).map { index ->
                        val value = formatter.formatCellValue(row?.getCell(index))
                        // Once the budget reaches 0, every later cell becomes "". For example,
                        // with 150 remaining and a 300-character value, 150 characters are kept
                        // and the budget drops to 0.
                        val visible = value.take(minOf(2000, remainingCharacters))
                        remainingCharacters -= visible.length
                        if (visible.length < value.length) {
                            anyClipped = true
                            clipped = true
                        }
                        visible
                    }
                }
                DocumentSheet(sheet.sheetName, rows, clipped)
            }
            // Headers, tabs and newlines add to the cell text, so the joined text can exceed the
            // limit. It is cut again below.
            val text = sheets.joinToString("\n\n") { sheet ->
                "Sheet: ${sheet.name}\n${sheet.rows.joinToString("\n") { row -> row.joinToString("\t") }}"
            }
            // The preview is marked truncated if any cell was cut, if the joined text was too
            // long, if there are more than 20 sheets, or if any sheet is flagged.
            DocumentPreview(
                mediaType,
                text.take(DocumentParser.TEXT_LIMIT),
                sheets,
                anyClipped || text.length > DocumentParser.TEXT_LIMIT || workbook.numberOfSheets > 20 || sheets.any { it.truncated },
            )
        }
    } catch (e: Exception) {
        // Any failure, such as an encrypted or damaged file, gives a note instead of an
        // exception.
        DocumentPreview(mediaType, note = "This spreadsheet could not be previewed. It may be encrypted or damaged; the original is available to download.")
    }
}
