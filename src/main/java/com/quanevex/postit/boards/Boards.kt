/*
 * Keeps one in-memory list of boards and stores it as Gson JSON in private shared preferences.
 * getInstance creates the instance once and loads it. If the JSON is missing or malformed, load
 * seeds the list from the bundled defaults.nbd asset. Seeding renders a snapshot for each board
 * and saves the result. removeBoard writes the list back immediately, as does seeding.
 */
package com.quanevex.postit.boards

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import backup.BackupReader
import app.board.BoardRenderer
import com.quanevex.postit.board.Board
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import util.BoardUtils
import java.io.InputStream

@Suppress("SpellCheckingInspection")
class Boards(
    val gson: Gson
) : ArrayList<Board>() {

    /**
     * Returns the backgroundId of the last board whose id is non-negative, or 0 if there is none.
     * For boards with ids -1, 3 and 5, it returns 5.
     */
    private val defaultBackgroundId: Int
        get() {
            var background = 0
            val iterator: MutableIterator<Board> = this.iterator()

            while (iterator.hasNext()) {
                val board = iterator.next()
                if (board.backgroundId >= 0) {
                    background = board.backgroundId
                }
            }

            return background
        }

    @Synchronized
    private fun load(context: Context) {
        // Clearing first means a reload never duplicates boards.
        this.clear()

        val prefs = context.getSharedPreferences(PREFS_BOARDS, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_BOARDS, null)
        if (json != null) {
            try {
                // The Boards type's ArrayList<Board> supertype gives Gson the element type. The
                // parsed boards are then copied into this instance.
                this.addAll(this.gson.fromJson<List<Board>>(json, TypeToken.get(Boards::class.java).type))
                // Only JsonSyntaxException falls through to seeding the defaults. Any other
                // exception propagates.
                return
            } catch (ex: JsonSyntaxException) {
                ex.printStackTrace()
            }
        }
        this.setDefaultBoards(context)
    }

    private fun setDefaultBoards(context: Context) {
        val inStream: InputStream = context.getAssets().open("defaults.nbd")
        val backup = BackupReader.readBackup(context, inStream, this, this.gson)
        val iterator: Iterator<Board> = backup.boards.iterator()

        while (iterator.hasNext()) {
            val board = iterator.next()
            board.updateLastChanged()
            // A board keeps its current bitmap when no snapshot is produced.
            val snapshot = BoardRenderer.saveSnapshot(context, board.getBackgroundBitmap(context), board)
            if (snapshot != null) {
                BoardUtils.setBoardBitmap(board, snapshot)
            }
        }

        // Saving here means the next load reads the preferences instead of seeding again.
        this.save(context)
    }

    override fun contains(o: Board): Boolean {
        return super.contains(o)
    }

    fun createNew(context: Context): Board {
        var id = 0

        // Picks the lowest unused id. With ids 0, 1 and 3, it picks 2.
        while (this.getBoard(id) != null) {
            ++id
        }

        val board = Board(id, "")
        board.backgroundId = this.defaultBackgroundId
        board.delete(context)
        // The new board is not added to this list or saved here.
        return board
    }

    fun getBoard(id: Int): Board? {
        val iterator: MutableIterator<Board> = this.iterator()

        while (iterator.hasNext()) {
            val board = iterator.next()
            if (board.id == id) {
                return board
            }
        }

        return null
    }

    override val size: Int
        get() = super.size

    override fun indexOf(o: Board): Int {
        return super.indexOf(o)
    }

    override fun lastIndexOf(o: Board): Int {
        return super.lastIndexOf(o)
    }

    override fun removeAt(index: Int): Board {
        return super.removeAt(index)
    }

    @Synchronized
    fun removeBoard(board: Board?, context: Context) {
        if (board == null) return

        // The board is removed and the list saved before board.delete runs.
        this.remove(board)
        this.save(context)
        board.delete(context)
    }

    fun removeBoards(context: Context) {
        // Each removal saves, so removing n boards writes the preferences n times.
        while (this.size > 0) {
            this.removeBoard(this.get(0), context)
        }
    }

    @Synchronized
    fun save(context: Context) {
        val json = this.gson.toJson(this)
        val prefs: SharedPreferences = context.getSharedPreferences(PREFS_BOARDS, Context.MODE_PRIVATE)
        // apply commits the edit asynchronously.
        prefs.edit().putString(KEY_BOARDS, json).apply()
    }

    override fun remove(o: Board): Boolean {
        return super.remove(o)
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var boards: Boards? = null
        private const val PREFS_BOARDS = "prefs_boards"
        private const val KEY_BOARDS = "boards"
        private const val TAG = "Boards"

        @Synchronized
        fun getInstance(context: Context, gson: Gson): Boards {
            // This local shadows the companion field, which is then assigned through
            // Boards.boards. After the first call, the gson argument is ignored.
            var boards: Boards? = boards
            if (boards == null) {
                boards = Boards(gson)
                boards.load(context)
                Boards.boards = boards
            }

            return boards
        }
    }
}
