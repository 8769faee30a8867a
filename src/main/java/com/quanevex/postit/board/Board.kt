package com.quanevex.postit.board

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.quanevex.postit.note.Note
import com.quanevex.postit.note.NoteView
import com.google.gson.annotations.SerializedName
import app.di.setup.Bounds
import app.di.setup.BrushDefaults
import app.di.setup.DisplayHelper
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.ObjectInputStream
import java.util.Date
import kotlin.math.max
import kotlin.math.min

/**
 * Entity class for a Board
 */
class Board(@SerializedName("id") val id: Int, @SerializedName("name") var name: String) {
    @SerializedName("lastChanged")
    var lastChanged: Date? = Date(System.currentTimeMillis())

    @SerializedName("backgroundId")
    var backgroundId: Int = 0

    @Transient
    var notes = ArrayList<NoteView>()

    /**
     * Specifies if the notes of the board were saved in landscape mode.
     */
    @Transient
    var landscape: Boolean = false

    /**
     * Event identifying a changed board
     */
    class ChangedEvent(val id: Int)

    /**
     * Deletes this board and associated resources.
     */
    fun delete(context: Context) {
        // Delete notes
        readNotes(context)
        /**
         * removeNote drops the note from the list each time, so index 0 is always the next one. A
         * for-each over notes would fail because the list changes while it is read.
         */
        while (0 < notes.size) {
            removeNote(notes[0], context)
        }
        /**
         * Rewrites the notes file with a count of zero, so stale notes are not read back.
         */
        writeNotes(context)

        // Snapshots
        File("${context.filesDir.absolutePath}/snaps/", ".note_snap_Grid-$id.png").delete()
        /**
         * Tells app widgets to refresh now that the board snapshot is gone.
         */
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE))

        // Delete custom background image as well
        getCustomBgFile(context).delete()
    }

    /**
     * Retrieves the board's background bitmap
     */
    fun getBackgroundBitmap(context: Context): Bitmap? {
        val displayHelper = DisplayHelper(context)
        val metrics = displayHelper.metrics
        // The longer screen side is the target width. For example, 1080x1920 gives 1920.
        val maxSize = max(metrics.widthPixels, metrics.heightPixels)

        System.gc()

        var bitmap: Bitmap? = null
        // A negative backgroundId (BG_CUSTOM) selects the custom image file.
        if (backgroundId < 0) {
            try {
                val uri = Uri.fromFile(getCustomBgFile(context))
                val resolver = context.contentResolver
                var inputStream = resolver.openInputStream(uri)
                val options = BitmapFactory.Options()
                // The first pass reads only the dimensions and consumes the stream, so the stream
                // is reopened before the real decode.
                options.inJustDecodeBounds = true
                inputStream.use { BitmapFactory.decodeStream(it, null, options) }
                // For example, a 3840x2160 image with maxSize 1920 gives min(2, 1) = 1. Results
                // below 1 mean no subsampling.
                options.inSampleSize = min((options.outWidth / maxSize), (options.outHeight / maxSize))
                options.inScaled = false
                options.inJustDecodeBounds = false
                inputStream = resolver.openInputStream(uri)
                bitmap = inputStream.use { BitmapFactory.decodeStream(it, null, options) }
            } catch (ignore: FileNotFoundException) {
            }
            // A missing or undecodable custom image falls back to stock background 0. The fallback
            // stays in backgroundId.
            if (bitmap == null) {
                backgroundId = 0 // Stock BG
            }
        }
        if (backgroundId >= 0) {
            // Stock ids of 7 or more are reset to 0 before indexing BG_IMAGES.
            if (backgroundId >= 7) backgroundId = 0
            val options = BitmapFactory.Options()
            options.inScaled = false
            bitmap = BitmapFactory.decodeResource(context.resources, BrushDefaults.BG_IMAGES[backgroundId], options)
            // Images over twice the target are halved first, then scaled to exactly maxSize wide
            // with the aspect ratio kept. For example, with 4000x3000 and maxSize 1920: 2000x1500,
            // then 1920x1440.
            if (maxSize < bitmap.width / 2) {
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width / 2, bitmap.height / 2, true)
            }
            if (maxSize != bitmap.width) {
                bitmap = Bitmap.createScaledBitmap(bitmap, maxSize, bitmap.height * maxSize / bitmap.width, true)
            }
        }
        return bitmap
    }

    private fun customImageName(): String {
        // Board 0 gets ".-bg.jpg" and board 5 gets ".5-bg.jpg".
        return ".${if (id != 0) id.toString() else ""}-bg.jpg"
    }

    fun getCustomBgFile(context: Context): File {
        return File(File(context.filesDir, "snaps/"), customImageName())
    }

    /**
     * Retrieves an unused note id.
     */
    fun getNewNoteId(): Int {
        // Returns the smallest non-negative id no note uses, and 0 when there are no notes. The
        // scan restarts after each match. For example, ids {0, 1, 3} give 2.
        var id = 0
        var i = 0
        while (i >= 0) {
            var j = notes.size - 1
            while (j >= 0) {
                if (notes[j].note.id == id) {
                    id++
                    break
                }
                j--
            }
            i = j
        }
        return id
    }

    private fun notesFilename(): String {
        // Board 0 uses "Notes-" and board 5 uses "Notes-_5".
        return "$NOTES_FILENAME${if (id != 0) "_$id" else ""}"
    }

    /**
     * Get the filename for the legacy format notes file.
     */
    private fun notesFilenameLegacy(): String {
        return "$NOTES_FILENAME_LEGACY${if (id != 0) "_$id" else ""}"
    }

    /**
     * Retrieves the note found in the specified position or `null` if there isn't any.
     */
    fun getNote(x: Int, y: Int, size: Bounds): NoteView? {
        // first note (top) is drawn last, so iterate in reverse
        val notesToCheck = if (notes.size > 1) {
            // The last note is drawn on top, so it has to be hit-tested first.
            notes.toList().reversed()
        } else {
            notes.toList()
        }
        for (v in notesToCheck) {
            if (v.isTouching(x, y, size)) {
                return v
            }
        }
        return null
    }

    /**
     * Reads the notes from the Notes storage file.
     * A notes file in the legacy format is read as well, saved in the current format and deleted.
     */
    fun readNotes(context: Context): ArrayList<NoteView> {
        // Starts from a fresh list, so reading again does not duplicate notes.
        notes = ArrayList()

        // Read current format
        try {
            // A missing or unreadable file leaves only the notes read before the error.
            DataInputStream(context.openFileInput(notesFilename())).use { dis -> readNotes(dis) }
        } catch (e: Exception) {
            // Ignore
        }

        // Try reading legacy format to upgrade
        try {
            // Legacy notes are appended after any current-format notes. A missing legacy file
            // throws, which ends the read here.
            val ois = ObjectInputStream(context.openFileInput(notesFilenameLegacy()))
            ois.use { ois ->
                val displayHelper = DisplayHelper.instance ?: DisplayHelper(context).also { DisplayHelper.instance = it }
                val displayMetrics = displayHelper.metrics
                val size = Bounds(
                    displayMetrics.widthPixels,
                    displayMetrics.heightPixels
                )

                // Read legacy notes
                readNotesLegacy(ois, size)

                // Save in new format
                writeNotes(context)
                // The legacy file is deleted after the merged list is written, so it is converted
                // once.
                context.deleteFile(notesFilenameLegacy())
            }
        } catch (e: Exception) {
            return notes
        }
        return notes
    }

    /**
     * Deletes a Note from this Board also deleting its associated storage file.
     */
    fun removeNote(note: NoteView, context: Context) {
        notes.remove(note)
        note.note.remove(context)
    }

    /**
     * Update the last update date for the Board, so it's considered for the next backup.
     */
    fun updateLastChanged() {
        lastChanged = Date(System.currentTimeMillis())
    }

    /**
     * Write the Board data to the provided stream.
     */
    @Throws(IOException::class)
    fun write(dos: DataOutputStream) {
        // The field order must match read(): id, name, lastChanged millis, backgroundId. A null
        // lastChanged is stored as 0.
        dos.writeInt(id)
        dos.writeUTF(name)
        dos.writeLong(lastChanged?.time ?: 0)
        dos.writeInt(backgroundId)
    }

    fun writeNotes(context: Context) {
        try {
            DataOutputStream(
                context.openFileOutput(notesFilename(), Context.MODE_PRIVATE)
            ).use { dos -> writeNotes(dos) }
        } catch (ignore: IOException) {
        }
    }

    @Throws(IOException::class)
    fun writeNotes(dos: DataOutputStream) {
        // Layout: magic, count, landscape flag, then each note. readNotes(dis) reads it in the
        // same order.
        dos.writeInt(NOTES_FILEID2)
        dos.writeInt(notes.size)
        dos.writeBoolean(landscape)
        for (v in notes) {
            v.note.write(dos)
        }
    }

    /**
     * Read the Notes from the file.
     */
    @Throws(IOException::class, IllegalArgumentException::class)
    fun readNotes(dis: DataInputStream) {
        val magic = dis.readInt()
        // Only the current magic is accepted here. Legacy data goes through readNotesLegacy.
        if (magic != NOTES_FILEID2) {
            throw IllegalArgumentException("Unsupported note format")
        }
        val count = dis.readInt()
        landscape = dis.readBoolean()
        for (i in 0 until count) {
            val note = Note.read(id, dis)
            notes.add(NoteView(note))
        }
    }

    /**
     * Read the Notes from an object stream in the legacy format.
     * If the notes file is in an unsupported format, an IllegalArgumentException is thrown.
     */
    @Throws(IOException::class, IllegalArgumentException::class)
    fun readNotesLegacy(ois: ObjectInputStream, size: Bounds) {
        val magic = ois.readInt()
        // The legacy reader accepts both magics and tells Note.readLegacy which one it found.
        if (magic != NOTES_FILEID1 && magic != NOTES_FILEID2) {
            throw IllegalArgumentException("Unsupported note format")
        }
        val count = ois.readInt()
        landscape = ois.readBoolean()
        for (i in 0 until count) {
            val note = Note.readLegacy(id, ois, magic == NOTES_FILEID2, size)
            notes.add(NoteView(note))
        }
    }

    companion object {
        /**
         * Reads a Board from the specified input stream.
         */
        @Throws(IOException::class)
        fun read(dis: DataInputStream): Board {
            val id = dis.readInt()
            val name = dis.readUTF()
            val lastChanged = dis.readLong()
            val backgroundId = dis.readInt()

            return Board(id, name).apply {
                // A stored 0 means unset and is replaced by the current time.
                this.lastChanged = Date(if (lastChanged == 0L) System.currentTimeMillis() else lastChanged)
                this.backgroundId = backgroundId
            }
        }

        // Notes constants
        private const val NOTES_FILEID2 = 0x10200002
        private const val NOTES_FILEID1 = 0x10200001 // legacy format
        private const val NOTES_FILENAME = "Notes-"
        private const val NOTES_FILENAME_LEGACY = "Notes" // legacy format

        var BG_CUSTOM = -1
    }
}
