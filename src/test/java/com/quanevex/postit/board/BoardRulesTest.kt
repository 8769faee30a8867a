/*
 * Exercises how boards and notes are saved, read and edited, under Robolectric. A notes stream
 * written by writeNotes is read back field by field, and a hand-built older stream is parsed by
 * Note.read. A serialized legacy file in app storage is upgraded and then deleted. getNewNoteId,
 * getNote and undo are checked on a small in-memory board. Each test builds its own Board objects,
 * and the after hook stops Koin between tests.
 */
package com.quanevex.postit.board

import android.graphics.Color
import app.di.setup.Bounds
import app.di.setup.BrushDefaults
import app.di.setup.DisplayHelper
import com.quanevex.postit.draw.DrawBrush
import com.quanevex.postit.draw.DrawPath
import com.quanevex.postit.draw.DrawPoint
import com.quanevex.postit.note.Note
import com.quanevex.postit.note.NoteView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.ObjectOutputStream

/** The rules under the board screen: the notes file, its legacy upgrade, note ids, hit-testing and undo. */
@RunWith(RobolectricTestRunner::class)
class BoardRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Stopping the global Koin context after each test keeps one test's context from carrying into
     * the next.
     */
    @After fun after() { stopKoin() }

    /**
     * Fills the given board from the bytes and returns that same board, so callers can read its
     * notes at once.
     */
    private fun read(board: Board, bytes: ByteArray) = board.apply { readNotes(DataInputStream(bytes.inputStream())) }

    @Test
    fun notesFileRoundTrip() {
        val pen = DrawPath(DrawBrush(0, 5f, BrushDefaults.penColors[1]), arrayListOf(DrawPoint(0.1f, 0.2f, 3f), DrawPoint(0.3f, 0.4f, 1f)))
        val note = Note(4, 7).apply {
            x = 0.25f; y = 0.75f; colorIndex = 3; baseAngle = 2f; text = "Call\nBob"
            textBrush = DrawBrush(4, 9f, BrushDefaults.textColors[2])
            // This brush has type 3 and an alpha byte of 0xFF; the read-back check below expects
            // the same RGB with alpha 0x80.
            strokes.add(pen); strokes.add(DrawPath(DrawBrush(3, 10f, 0xFFFFF200.toInt()), arrayListOf(DrawPoint(0.5f, 0.5f, 1f))))
        }
        val board = Board(4, "x").apply { notes.add(NoteView(note)); landscape = true }
        // Serializes the board into memory; the bytes are then read into a fresh Board with the
        // same id, so every value checked must come from the stream.
        val bytes = ByteArrayOutputStream().also { board.writeNotes(DataOutputStream(it)) }.toByteArray()
        val back = read(Board(4, "x"), bytes)
        val n = back.notes.single().note
        assertEquals(true, back.landscape)
        assertEquals(listOf(7, 3), listOf(n.id, n.colorIndex))
        assertEquals(listOf(0.25f, 0.75f, 2f), listOf(n.x, n.y, n.baseAngle))
        assertEquals("Call\nBob", n.text); assertEquals(note.textBrush, n.textBrush)
        assertEquals(pen, n.strokes[0])
        assertEquals(0x80FFF200.toInt(), n.strokes[1].brush.color)   // a highlighter is stored as drawn, half opaque
        // A note written before the format marker starts with its id and has no text
        val old = ByteArrayOutputStream().also { DataOutputStream(it).run { writeInt(5); writeFloat(0.1f); writeFloat(0.2f); writeInt(1); writeFloat(0f); writeInt(0) } }
        // Note.read takes the board id and parses one note; the stream gives id 5, then x 0.1 and
        // y 0.2, and the text must come back empty.
        val o = Note.read(4, DataInputStream(old.toByteArray().inputStream()))
        assertEquals(5, o.id); assertEquals("", o.text); assertEquals(0.2f, o.y)
        // Twelve zero bytes must be rejected with IllegalArgumentException rather than read as an
        // empty board.
        assertThrows(IllegalArgumentException::class.java) { read(Board(4, "x"), ByteArray(12)) }
    }

    @Test
    fun legacyNotesFileIsUpgradedAndDeleted() {
        // Clearing the cached instance makes the next DisplayHelper measure this display, so the
        // pixel values written below match what the upgrade divides by.
        DisplayHelper.instance = null
        val m = DisplayHelper(app).metrics
        val size = Bounds(m.widthPixels, m.heightPixels)
        // The legacy file is Java-serialized under Notes_ plus the board id and holds positions in
        // pixels, not in fractions of the screen.
        app.openFileOutput("Notes_6", 0).use {
            ObjectOutputStream(it).run {
                writeInt(0x10200002); writeInt(1); writeBoolean(false)
                // Note id 3 at a quarter of the width and half the height, colour index 2, angle
                // 1.5; the upgrade must turn the pixels into x 0.25 and y 0.5.
                writeInt(3); writeInt(size.width / 4); writeInt(size.height / 2); writeInt(2); writeFloat(1.5f)
                writeInt(1)                                                  // one stroke
                writeInt(0); writeFloat(size.value / 100); writeInt(Color.RED)   // brush: a width on this screen
                writeInt(1); writeFloat(0.5f); writeFloat(0.25f); writeFloat(2f)
                flush()
            }
        }
        // With a context, readNotes loads the board's notes from app storage; here only the legacy
        // file exists.
        val n = Board(6, "x").readNotes(app).single().note
        assertEquals(listOf(3, 2), listOf(n.id, n.colorIndex))
        assertEquals(0.25f, n.x, 1e-5f); assertEquals(0.5f, n.y, 1e-5f); assertEquals(1.5f, n.baseAngle)
        assertEquals(DrawBrush(0, 3f, Color.RED), n.strokes.single().brush)  // rescaled to a 300 px note
        // The point's y is scaled by height over width: on a 320 by 470 screen, 0.25 becomes 0.25
        // × 470 / 320 ≈ 0.367, while x stays 0.5.
        assertEquals(DrawPoint(0.5f, 0.25f * size.height / size.width, 2f), n.strokes[0].points.single())
        // The legacy file is gone after the upgrade, so the second read must come from a file the
        // upgrade wrote in the new format.
        assertFalse(app.getFileStreamPath("Notes_6").exists())
        assertEquals(3, Board(6, "x").readNotes(app).single().note.id)       // now in the current format
    }

    @Test
    fun newNoteIdsHitTestingAndUndo() {
        val board = Board(0, "x")
        assertEquals(0, board.getNewNoteId())
        listOf(3, 0, 1).forEach { board.notes.add(NoteView(Note(0, it).apply { x = 0.5f; y = 0.5f })) }
        // With ids 3, 0 and 1 in use, the result is 2, the smallest free id, not one past the
        // highest.
        assertEquals(2, board.getNewNoteId())
        val size = Bounds(320, 470)
        assertNull(board.getNote(160, 235, size))                           // not drawn yet: nothing to hit
        // Loading each note's bitmap gives the note the extent that getNote tests against.
        board.notes.forEach { it.loadBitmap(app, false, true, false) }
        // Half the dialog width is a note's half extent: a note centred at 160 is hit up to 160 +
        // half − 1 and missed at 160 + half.
        val half = DisplayHelper.getInstance(app).computeDialogWidth(false) / 2
        assertSame(board.notes.last(), board.getNote(160 + half - 1, 235, size))   // the top note wins
        assertNull(board.getNote(160 + half, 235, size))
        // At x 0.2 the first note's centre sits at 0.2 × 320 = 64 px, and getNote must return it
        // there.
        board.notes[0].note.x = 0.2f
        assertSame(board.notes[0], board.getNote(64, 235, size))
        val view = board.notes[0]
        val first = DrawPath(DrawBrush(0, 5f, 0)); view.note.strokes.add(first); view.note.strokes.add(DrawPath(DrawBrush(2, 5f, 0)))
        // undo(count) drops the last count strokes, so 1 leaves only the first stroke.
        view.undo(app, 1)
        assertEquals(listOf(first), view.note.strokes)
        // Asking for more steps than there are strokes empties the list without failing, and
        // canUndo then reports false.
        view.undo(app, 5)
        assertFalse(view.note.canUndo())
    }
}
