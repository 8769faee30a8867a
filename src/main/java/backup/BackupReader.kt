/*
 * Restores boards, notes and image files from a binary backup stream, replacing every board held
 * in the passed Boards. The stream is parsed in a fixed order: a magic integer, a version from 1
 * to 2, the boards each followed by their notes, then length-prefixed image records until a
 * non-positive length. Board and note data are read in full before the current boards are touched,
 * so a bad header or a short stream in that part leaves them unchanged. The returned BackupWriter
 * wraps the restored boards.
 */
package backup

import android.content.Context

import com.quanevex.postit.board.Board
import com.quanevex.postit.boards.Boards
import com.quanevex.postit.note.Note
import com.quanevex.postit.note.NoteView

import com.google.gson.Gson

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.InputStream

object BackupReader {
    fun readBackup(context: Context, stream: InputStream, currentBoards: Boards, gson: Gson): BackupWriter {
        DataInputStream(stream).use {
            val magic = it.readInt()
            if (magic != 2024743832) {
                throw IllegalArgumentException("Not a backup file")
            }

            val version = it.readInt()
            if (version > 2 || version < 1) {
                throw UnsupportedClassVersionError("Invalid version")
            }

            val boardsCount = it.readInt()
            val boards = Boards(gson)
            for (i in 0 until boardsCount) {
                val board = Board.read(it)
                val notesCount = it.readInt()
                val notes = ArrayList<NoteView>()
                for (j in 0 until notesCount) {
                    // Each note takes the id of the board it follows in the stream; note.read
                    // fills in the rest.
                    val note = Note(board.id, -1)
                    note.read(it)
                    notes.add(NoteView(note))
                }
                board.notes = notes
                boards.add(board)
            }

            val backupWriter = BackupWriter(boards)

            // From here the current boards are replaced: old boards removed, restored notes
            // written, boards added and saved, all before any image is restored.
            currentBoards.removeBoards(context)
            boards.forEach { b -> b.writeNotes(context) }
            currentBoards.addAll(boards)
            currentBoards.save(context)

            // Image records follow until a zero length; a file type of -1 marks a board background
            while (true) {
                val size = it.readInt()
                if (size <= 0) {
                    break
                }
                // A record cut short by the end of the stream ends the restore just as the zero
                // terminator does.
                val byteArray = readRecord(it, size) ?: break

                val fileType = it.readInt()
                val boardId = it.readInt()
                if (fileType != -1) {
                    // The note id is read even when the type is unknown, so only these bytes are
                    // dropped and the next record still starts at the right offset.
                    val noteId = it.readInt()
                    val imageType = Note.ImageType.values().find { i -> i.id == fileType }
                    if (imageType != null) {
                        context.openFileOutput(
                            Note.getImageFileName(
                                boardId,
                                noteId,
                                imageType
                            ),
                            Context.MODE_PRIVATE
                        ).use { outputS ->
                            outputS.write(byteArray)
                        }
                    }
                } else {
                    // Background records are matched against the restored boards; a record whose
                    // board id is absent is skipped.
                    val board = boards.getBoard(boardId)
                    if (board != null) {
                        board.getCustomBgFile(context).outputStream().use { outputS ->
                            outputS.write(byteArray)
                        }
                    }
                }
            }

            return backupWriter
        }
    }

    /**
     * Reads exactly size bytes in chunks of up to 8192, since one read may return fewer; for size
     * 20000 that is at least three reads (8192, 8192, 3616). Returns null if the stream ends
     * first.
     */
    private fun readRecord(stream: DataInputStream, size: Int): ByteArray? {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        var remaining = size
        while (remaining > 0) {
            val n = stream.read(buffer, 0, minOf(buffer.size, remaining))
            if (n < 0) {
                return null
            }
            out.write(buffer, 0, n)
            remaining -= n
        }
        return out.toByteArray()
    }
}
