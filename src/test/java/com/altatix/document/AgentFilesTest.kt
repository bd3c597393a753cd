/*
 * Tests that AgentAttachments saves non-image files in a per-session folder of
 * FileSystemDocumentFiles and lists their saved paths in the prompt, leaving images out. Each test
 * gets a fresh temporary directory as the files root.
 */
package com.altatix.document

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class AgentFilesTest {
    @TempDir
    lateinit var dir: Path

    private val image = attachment("dot.png", "image/png", png())
    /**
     * Quotes and a space in the name exercise both the escaping in the prompt and the renaming on
     * disk.
     */
    private val notes = attachment("my \"notes\".txt", "text/plain", "alpha".toByteArray())

    @Test
    fun promptSavesAndListsEachFileButImages() = runBlocking {
        val csv = attachment("data.csv", "text/csv", "1,2".toByteArray())
        val prompt = AgentAttachments(FileSystemDocumentFiles(dir)).prompt("s1", "Summarise", listOf(image, notes, csv))
        val saved = dir.resolve("s1").listDirectoryEntries()
        // Only the text and CSV files are saved, so reading every saved file gives exactly their
        // two contents.
        assertEquals(setOf("alpha", "1,2"), saved.map { it.readText() }.toSet())
        val lines = prompt.lines()
        assertEquals("Summarise", lines.first())
        // The listed name keeps its quotes escaped, while the saved name turns the space and both
        // quotes into underscores: my "notes".txt ends as my__notes_.txt.
        assertTrue("\"my \\\"notes\\\".txt\" (text/plain): \"${saved.single { it.name.endsWith("my__notes_.txt") }}\"" in lines)
        assertTrue("\"data.csv\" (text/csv): \"${saved.single { it.name.endsWith("data.csv") }}\"" in lines)
        assertFalse("dot.png" in prompt)
    }

    @Test
    fun onlyImagesLeaveTheTextAndSaveNothingAndUnsafeSessionsAreRefused() = runBlocking {
        val agent = AgentAttachments(FileSystemDocumentFiles(dir))
        assertEquals("Look", agent.prompt("s2", "Look", listOf(image)))
        assertFalse(Files.exists(dir.resolve("s2")))
        // A session id with a slash is refused before anything is written, so no folder named a
        // appears.
        assertFailsWith<IllegalArgumentException> { agent.prompt("a/b", "Read", listOf(notes)) }
        assertFalse(Files.exists(dir.resolve("a")))
    }

    @Test
    fun deleteRemovesOnlyThatSessionsFiles() = runBlocking {
        val files = FileSystemDocumentFiles(dir)
        files.save("s1", listOf(notes))
        files.save("s2", listOf(notes))
        files.delete("s1")
        assertFalse(Files.exists(dir.resolve("s1")))
        assertEquals(1, dir.resolve("s2").listDirectoryEntries().size)
    }
}
