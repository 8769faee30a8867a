/*
 * Writes every board, its notes and their image files to a document Uri in the binary layout that
 * BackupReader reads back. After the magic integer and version 2, each board's data is followed by
 * its note count and notes. Then come image records, each a byte length, the bytes, a type id and
 * the board id, with a note id only for note images. A board background uses type -1, and a final
 * zero length ends the stream.
 */
package backup

import android.net.Uri

import com.quanevex.postit.boards.Boards
import com.quanevex.postit.boards.BoardsActivity
import com.quanevex.postit.note.Note
import com.quanevex.postit.note.Note.ImageType

import util.BoardUtils

import java.io.DataOutputStream
import java.io.FileNotFoundException
import java.io.IOException

class BackupWriter(val boards: Boards) {
    companion object {
        @JvmStatic fun writeNoteImage(
            activity: BoardsActivity,
            note: Note,
            stream: DataOutputStream,
            imageType: ImageType
        ) {
            try {
                // The whole file is read before anything is written, so a missing file skips the
                // record entirely and never leaves a partial one in the stream.
                val byteArray = activity.openFileInput(note.filename(imageType))?.use {
                    BoardUtils.readBytes(it)
                } ?: return
                stream.writeInt(byteArray.size)
                stream.write(byteArray)
                stream.writeInt(imageType.id)
                stream.writeInt(note.boardId)
                stream.writeInt(note.id)
            } catch (e: FileNotFoundException) {
                // Nothing to do here if it doesn't exist. A failed write stops the export.
            }
        }
    }

    @Throws(IOException::class)
    fun export(activity: BoardsActivity, uri: Uri){
        // If the resolver gives no stream, nothing is written and no error is raised.
        activity.contentResolver.openOutputStream(uri)?.use {
            DataOutputStream(it).use { stream ->
                stream.writeInt(2024743832)
                stream.writeInt(2)
                stream.writeInt(boards.size)
                boards.forEach { b ->
                    b.write(stream)
                    val notes = b.readNotes(activity)
                    stream.writeInt(notes.size)
                    notes.forEach { n -> n.note.write(stream) }
                }
                // Images go in a second pass, after all boards, matching the reader, which expects
                // every board before the first image record.
                boards.forEach { b ->
                    b.readNotes(activity).forEach { n ->
                        writeNoteImage(activity, n.note, stream, ImageType.Photo)
                        writeNoteImage(activity, n.note, stream, ImageType.Legacy)
                    }
                    try {
                        val customBgStream =
                            activity.contentResolver.openInputStream(Uri.fromFile(b.getCustomBgFile(activity)))
                        customBgStream?.use {
                            val array = BoardUtils.readBytes(it)
                            stream.writeInt(array.size)
                            stream.write(array)
                            stream.writeInt(-1)
                            stream.writeInt(b.id)
                        }
                    } catch (e: FileNotFoundException) {
                        // Ignore. There may not be a custom background set. A failed write stops the export.
                    }
                }

                // This zero length is the terminator the reader's image loop stops on.
                stream.writeInt(0)
            }
        }
    }
}
