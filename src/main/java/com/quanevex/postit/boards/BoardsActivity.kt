/*
 * Shows the saved boards as a grid, where a tap opens a board, a swipe deletes one after
 * confirmation and a drag reorders and saves them. It also creates new boards, takes backgrounds
 * from the gallery, runs backup, restore and remove-all from a manage dialog, and sometimes asks
 * for a store review. Most work is started with startActivityForResult, and onActivityResult
 * routes each answer by request code, then refreshes the empty-state text. mSelectedBoard and
 * mExitOnReturn carry state between opening a board and handling its result. EventBus change
 * events are received only between onStart and onStop.
 */
package com.quanevex.postit.boards

import analytics.Analytics
import app.board.BackgroundImportCallback
import app.board.BackgroundPickerListener
import app.board.BoardNameDialog
import app.board.BoardRenderer
import app.board.CustomBackgroundSaver
import backup.BackupReader
import backup.BackupWriter
import ui.BoardAdapter
import ui.BoardItemListener
import ui.BoardTouchCallback
import ui.OnBoardClickListener
import util.BoardUtils

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.quanevex.postit.AdActivity
import com.quanevex.postit.EditPreferences
import com.quanevex.postit.R
import com.quanevex.postit.board.Board
import com.quanevex.postit.board.BoardActivity
import com.google.android.gms.ads.AdSize
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.android.play.core.review.ReviewManagerFactory

import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.getKoin

class BoardsActivity : AdActivity() {
    /**
     * Created on first use from the Boards singleton with a Gson instance from Koin, so the same
     * collection backs the adapter, the swipe callbacks and the backup code.
     */
    private val mBoards: Boards by lazy { Boards.getInstance(this, getKoin().get<Gson>()) }
    private lateinit var mAdapter: BoardAdapter
    private var mPager: ViewPager? = null
    private var mPagerAdapter: PagerAdapter? = null
    private lateinit var mRecyclerView: RecyclerView
    /**
     * Set only when a board was opened from the launch intent, so that returning from that board
     * closes this screen instead of showing the list.
     */
    private var mExitOnReturn: Boolean = false
    /**
     * Holds a board made by onAddClick until its name dialog completes, so the gallery result
     * under request code 900 can still reach it.
     */
    private var mNewBoard: Board? = null
    private var mSelectedBoard: Board? = null
    /**
     * Marks the board last opened, so onBoardChangedEvent can skip one refresh for it.
     */
    private var mOpenedBoard: Board? = null

    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        setContentView(R.layout.boards_activity)
        // Called after setContentView because update looks up the empty-text view in the inflated
        // layout.
        update()
        mRecyclerView = findViewById(R.id.recycler)
        mAdapter = BoardAdapter(mBoards, null, object : OnBoardClickListener {
            override fun onClicked(view: View) {
                val position = mRecyclerView.getChildAdapterPosition(view)
                showBoard(mBoards[position], view)
            }
        })

        mRecyclerView.setAdapter(mAdapter)
        // rows is the span count, so in landscape the grid scrolls horizontally with rows rows,
        // and otherwise it scrolls vertically with rows columns.
        mRecyclerView.setLayoutManager(GridLayoutManager(this, rows, if(isLandscape) OrientationHelper.HORIZONTAL else OrientationHelper.VERTICAL, false))

        val helper = ItemTouchHelper(
                BoardTouchCallback(mAdapter, object : BoardItemListener {
                    override fun deleteBoard(position: Int) {
                        confirmDeleteBoard(mBoards[position])
                    }

                    override fun moved(from: Int, to: Int) {
                        // Only saves the current order and ignores the two positions.
                        mBoards.save(this@BoardsActivity)
                    }
                })
        )


        helper.attachToRecyclerView(mRecyclerView)

        // Runs only on a fresh start and not when the activity is recreated, so a restored screen
        // does not reopen the board from the intent a second time.
        if (icicle == null) {
            // A missing "id" extra gives -1, which is passed to getBoard like any other id, and a
            // board is opened only if getBoard returns one.
            val boardId = intent.getIntExtra("id", -1)
            var board = mBoards.getBoard(boardId)
            if (board != null) {
                mRecyclerView.scrollToPosition(mBoards.indexOf(board))
                // A null view opens the board without the shared-element transition.
                showBoard(board, null)
                mExitOnReturn = true
            }
        }
    }

    override fun getBannerSize(): AdSize {
        return AdSize.SMART_BANNER
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == REQ_SHOW_BOARD) {
            // The index is taken before any deletion, because once the board is removed indexOf
            // can no longer find it.
            val index = mBoards.indexOf(mSelectedBoard)
            if (resultCode == BoardActivity.RESULT_REMOVED && mSelectedBoard != null) {
                deleteBoard(mSelectedBoard)
            } else if (resultCode == BoardActivity.RESULT_CHANGED) {
                mAdapter.notifyItemChanged(index)
            }

            // For a board opened from the intent, only RESULT_LIST keeps this screen open and
            // switches it back to normal list mode; any other result finishes it.
            if (mExitOnReturn) {
                if (resultCode == BoardActivity.RESULT_LIST) {
                    mExitOnReturn = false
                } else {
                    finish()
                }
            } else {
                val prefs = getSharedPreferences("RatePrefs", MODE_PRIVATE)
                val previousVersion = prefs.getString("RateVersion", "")
                var currentVersion: String? = null
                try {
                    currentVersion = packageManager.getPackageInfo(packageName, 0).versionName
                } catch (e: PackageManager.NameNotFoundException) {
                }

                // The review prompt is considered only while the stored RateVersion differs from
                // the installed versionName.
                if (currentVersion != previousVersion) {
                    val now = System.currentTimeMillis()
                    // FirstTime is read before it is written, so on the very first count the local
                    // firstTime is still 0 and the stored value is used from the next call onward.
                    val firstTime = prefs.getLong("FirstTime", 0)
                    if (firstTime == 0L) {
                        prefs.edit().putLong("FirstTime", now).apply()
                    }
                    val count = prefs.getInt("RateCount", 0) + 1
                    // The stored count is capped at Integer.MAX_VALUE - 1 so adding one on a later
                    // call cannot overflow.
                    prefs.edit().putInt("RateCount", Math.min(count, Integer.MAX_VALUE - 1))
                            .apply()
                    if (count >= 5) {
                        var lastOpen: Long = prefs.getLong("LastDlgOpen", 0L)
                        if (lastOpen == 0L) lastOpen = firstTime
                        // Despite its name, this value is in seconds. It is compared with 3 * 24 *
                        // 60 * 60 = 259200 seconds, so the prompt shows again only after more than
                        // three days since LastDlgOpen, or since FirstTime before any prompt.
                        val daysSinceOpen = (now - lastOpen) / 1000L
                        if (daysSinceOpen > (3L * 24L * 60L * 60L)) {
                            val applicationContext = this.applicationContext
                            val context = applicationContext ?: this
                            val manager = ReviewManagerFactory.create(context)
                            val request = manager.requestReviewFlow()
                            request.addOnCompleteListener { task ->
                                if (task.isSuccessful && previousVersion != null) {
                                    manager.launchReviewFlow(this, task.result)
                                }
                            }

                            // LastDlgOpen is written as soon as the flow is requested, whether or
                            // not the review sheet is actually shown.
                            getSharedPreferences("RatePrefs", MODE_PRIVATE).edit()
                                    .putLong("LastDlgOpen", now).apply()
                        }

                    }
                }
            }

            mSelectedBoard = null
        } else if (requestCode == 900) {
            // Request code 900 is the gallery pick started from onBackgroundSet in onAddClick.
            if (resultCode == RESULT_OK && intent != null) {
                val board = mNewBoard
                if (board != null) {
                    val callback = object : BackgroundImportCallback {
                        override fun completed(succeeded: Boolean) {
                            if (!succeeded) {
                                Toast.makeText(
                                        this@BoardsActivity,
                                        R.string.unable_fetch_image,
                                        Toast.LENGTH_LONG
                                ).show()
                            } else {
                                // The board is switched to the custom background only when saving
                                // the picked image succeeded; on failure it keeps its previous
                                // background and a toast is shown.
                                board.backgroundId = Board.BG_CUSTOM
                            }

                        }
                    }
                    val progress = ProgressDialog.show(
                            this,
                            getString(R.string.saving_image_title),
                            getString(R.string.saving_image),
                            true
                    )
                    // The progress dialog cannot be cancelled, so the user waits while the saver
                    // copies the image on its own thread.
                    progress.setCancelable(false)
                    val saver = CustomBackgroundSaver(
                            this,
                            board,
                            intent,
                            callback,
                            progress
                    )
                    val bgThread = Thread(saver)
                    bgThread.start()
                }
            }
        } else if (requestCode == REQ_PREFERENCES) {
            // Only a result code of 200 from the preferences screen makes every board snapshot be
            // rendered again.
            if (resultCode == 200) {
                for (board in mBoards) {
                    BoardRenderer.saveSnapshot(
                            this, board.getBackgroundBitmap(this), board
                    )
                }
            }
        } else if (resultCode == RESULT_OK) {
            // 5001 is the create-document request from createBackupFile and 5002 is the content
            // pick from openFilePicker.
            when (requestCode) {
                5001 -> saveFile(intent)
                5002 -> loadFile(intent)
            }
        }

        update()
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
        // Rebinds every item, so changes made while this screen was stopped show up when it
        // becomes visible.
        mAdapter.notifyItemRangeChanged(0, mAdapter.mBoards.size)
    }

    override fun onResume() {
        super.onResume()
        // A board's result arrives before onResume, so it still sees the opened board. Clearing
        // this here re-enables showBoard even when the board screen returns without a result.
        // A board opened from the intent is kept: this screen resumes once before it is covered,
        // and its result (which clears the selection or finishes) is still to come.
        if (!mExitOnReturn) mSelectedBoard = null
    }

    override fun onStop() {
        super.onStop()
        // Unregistering in onStop means board change events sent while this screen is hidden are
        // not delivered.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Expects the board to be in mBoards already, since scrollToPosition uses its index.
     */
    private fun addBoard(board: Board) {
        val bitmap =
            BoardRenderer.saveSnapshot(this, board.getBackgroundBitmap(this), board)
        BoardUtils.setBoardBitmap(board, bitmap)
        mAdapter.notifyDataSetChanged()
        mRecyclerView.scrollToPosition(mBoards.indexOf(board))
        update()
        Analytics.trackEvent("Board", "Add")
    }

    /**
     * Two rows, or three when both screen width and screen height are at least 600dp; for example
     * a 800x1280dp screen gives 3.
     */
    private val rows: Int
        get() {
            var rows = 2
            if (resources.configuration.screenWidthDp >= 600
                    && resources.configuration.screenHeightDp >= 600)
                rows++
            return rows
        }

    private val isLandscape: Boolean
        get() {
            return resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        }

    private fun confirmDeleteBoard(board: Board) {
        val title = "${getString(R.string.confirm_delete_board)} ${board.name}"
        AlertDialog.Builder(this).setTitle(title).setMessage(R.string.are_you_sure)
                .setPositiveButton(
                        android.R.string.ok
                ) { dialog, id ->
                    deleteBoardOnConfirm(
                            board,
                            dialog,
                            id
                    )
                }
                .setNegativeButton(android.R.string.cancel, null).show()
    }

    /**
     * The dialog and button id are not used; they only match the click listener's signature.
     */
    private fun deleteBoardOnConfirm(board: Board, dialog: DialogInterface, id: Int) {
        deleteBoard(board)
    }

    private fun deleteBoard(board: Board?) {
        if (board == null) return

        // The board's own delete runs before it leaves the collection, and the index is read
        // before removeBoard for the adapter notification.
        board.delete(this)
        val index = mBoards.indexOf(board)
        mBoards.removeBoard(board, this)
        BoardUtils.setBoardBitmap(board, null)
        mAdapter.notifyItemRemoved(index)
        mAdapter.notifyDataSetChanged()
        // The broadcast is limited to this app's package.
        sendBroadcast(Intent("com.quanevex.postit.UPDATE_BOARD").setPackage(packageName))
        Snackbar.make(findViewById(R.id.boardsActivity), "Board removed", Snackbar.LENGTH_SHORT)
                .show()
        Analytics.trackEvent("Board", "Remove")
    }

    fun onAddClick(v: View) {
        // The new board is not added to mBoards until the name dialog completes, so cancelling the
        // dialog leaves the list unchanged.
        val board = mBoards.createNew(this)
        mNewBoard = board
        BoardNameDialog.show(
                this,
                R.string.title_new_board,
                object : BackgroundPickerListener {
                    override fun onCompleted() {
                        // It is added before addBoard, because addBoard scrolls to the board's
                        // index in mBoards.
                        mBoards.add(board)
                        addBoard(board)
                        mNewBoard = null
                        mBoards.save(this@BoardsActivity)
                        update()
                    }

                    override fun onBackgroundSet(backgroundId: Int) {
                        // A negative id asks for a gallery image, and the actual background is
                        // applied later in onActivityResult under request code 900.
                        if (backgroundId < 0) {
                            val i = Intent(
                                    Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            )
                            startActivityForResult(i, 900)
                        } else {
                            mNewBoard?.backgroundId = backgroundId
                        }
                    }
                },
                board
        )
    }

    private fun doNothing(dialog: DialogInterface, id: Int) {

    }

    private fun createBackupFile(dialog: android.app.AlertDialog, view: View) {
        // Locale.US keeps the digits in the file name in a fixed form on any device. kk gives
        // hours from 1 to 24, so the name is the date followed by hours and minutes.
        val format = SimpleDateFormat("y-MM-dd kkmm", Locale.US)
        val date = format.format(Calendar.getInstance().time)
        val i = Intent(Intent.ACTION_CREATE_DOCUMENT)
        i.setType("application/noteboard")
        i.putExtra(Intent.EXTRA_TITLE, "$date.nbd")
        // The result comes back as request code 5001 and is passed to saveFile with the chosen
        // URI.
        startActivityForResult(i, 5001)
        dialog.dismiss()
    }

    private fun openFilePicker(dialog: android.app.AlertDialog, view: View) {
        val i = Intent(Intent.ACTION_GET_CONTENT)
        // Any MIME type is allowed, so BackupReader decides whether the chosen file can be read.
        i.setType("*/*")
        startActivityForResult(i, 5002)
        dialog.dismiss()
    }

    /**
     * Both buttons of the confirmation also close the manage dialog passed in, so the user returns
     * directly to the list.
     */
    private fun confirmRemoveAll(dialog: android.app.AlertDialog, view: View) {
        val confirm = AlertDialog.Builder(this)
        confirm.setMessage(R.string.are_you_sure)
                .setTitle(R.string.remove_all)
                .setPositiveButton(android.R.string.ok
                ) { di, whichButton -> removeAllBoards(dialog, di, whichButton) }
                .setNegativeButton(android.R.string.cancel
                ) { di, whichButton -> dismissDialog(dialog, di, whichButton) }.show()
    }

    private fun removeAllBoards(dialog: android.app.AlertDialog, di: DialogInterface, whichButton: Int) {
        // This is the same Boards singleton that backs mBoards, so the adapter sees the cleared
        // collection.
        Boards.getInstance(this, getKoin().get<Gson>()).removeBoards(this)
        mAdapter.notifyDataSetChanged()
        update()
        Toast.makeText(this, R.string.all_boards_removed, Toast.LENGTH_SHORT).show()
        dialog.dismiss()
    }

    private fun manageBoards() {
        val li = this.layoutInflater
        val view = li.inflate(R.layout.manage_boards, null)
        // Each button in the inflated view dismisses this dialog itself after starting its action.
        val dialog = android.app.AlertDialog.Builder(this).setTitle(R.string.manage_boards).setView(
                view
        )
                .setPositiveButton(android.R.string.cancel
                ) { dialog, id -> doNothing(dialog, id) }.show()
        val button = view.findViewById<Button>(R.id.backup)
        button.setOnClickListener { v -> createBackupFile(dialog, v) }
        val open = view.findViewById<Button>(R.id.open)
        open.setOnClickListener { v -> openFilePicker(dialog, v) }
        val remove = view.findViewById<Button>(R.id.remove_all)
        remove.setOnClickListener { v -> confirmRemoveAll(dialog, v) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBoardChangedEvent(event: Board.ChangedEvent) {
        // The id from the event is turned back into a list position for the adapter.
        val index = mBoards.indexOf(mBoards.getBoard(event.id))
        val opened = mOpenedBoard
        // The first change event for the board that was just opened is consumed, and mOpenedBoard
        // is cleared so later events for it do refresh the item.
        if (opened != null && mBoards.indexOf(opened) == index) {
            mOpenedBoard = null
            return
        }
        mAdapter.notifyItemChanged(index)
    }

    private fun loadFile(intent: Intent?) {
        if (intent == null) return
        val uri = intent.data ?: return

        // Any Throwable from opening or reading the backup shows the load error toast, and the
        // list is refreshed only after a read that did not throw.
        try {
            val boards = Boards.getInstance(this, getKoin().get<Gson>())
            val resolver = contentResolver
            val stream: InputStream? =
                resolver.openInputStream(uri)
            if (stream != null) {
                BackupReader.readBackup(
                    this, stream, boards, getKoin().get<Gson>()
                )
            }
            Toast.makeText(this, R.string.load_success, Toast.LENGTH_LONG).show()
            mAdapter.notifyDataSetChanged()
            update()
        } catch (t: Throwable) {
            Toast.makeText(this, R.string.load_error, Toast.LENGTH_LONG).show()
        }
    }

    private fun saveFile(intent: Intent?) {
        if (intent == null) return
        val uri = intent.data ?: return
        try {
            val boards = Boards.getInstance(this, getKoin().get<Gson>())
            val writer = BackupWriter(boards)
            writer.export(this, uri)
            Toast.makeText(this, R.string.save_success, Toast.LENGTH_LONG).show()
        } catch (e: IOException) {
            Toast.makeText(this, R.string.save_error, Toast.LENGTH_LONG).show()
            // The document created for the backup is deleted after a failed export so that a
            // broken backup is not left behind.
            contentResolver.delete(uri, null, null)
            e.printStackTrace()
        }

    }

    private fun update() {
        val empty = findViewById<View>(R.id.empty_text)
        // The empty text is shown only when there are no boards.
        empty.visibility = if (mBoards.size > 0) View.GONE else View.VISIBLE
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Manage gets order 5 and both Preferences and About get order 10, so among the last two
        // the order in which they are added decides.
        menu.add(Menu.NONE, MENU_MANAGE_ID, 5, R.string.manage_boards)
        menu.add(Menu.NONE, MENU_PROPERTIES_ID, 10, R.string.menu_preferences)
        if (canPurchase())
            // Order 2 places this item first in the menu
            menu.add(Menu.NONE, MENU_REMOVE_ADS_ID, 2, R.string.remove_ads)
        menu.add(Menu.NONE, MENU_ABOUT_ID, 10, R.string.menu_about)


        return true
    }

    /**
     * Every selection is reported as handled, including item ids that match no branch here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_PROPERTIES_ID -> {
                val i = Intent(this, EditPreferences::class.java)
                startActivityForResult(i, REQ_PREFERENCES)
            }
            MENU_ABOUT_ID -> BoardUtils.showAbout(this)
            MENU_MANAGE_ID -> manageBoards()
            MENU_REMOVE_ADS_ID -> {
                val billing = mBilling
                // A missing billing helper, or a purchase call that returns false, ends in the
                // same toast.
                if (billing == null || !billing.purchase(this, "full"))
                    Toast.makeText(this, "Billing not supported", Toast.LENGTH_LONG).show()

            }
        }
        return true
    }

    private fun showBoard(board: Board, view: View?) {
        // This ignores further taps until a board result arrives or onResume clears mSelectedBoard,
        // so two taps cannot open two boards.
        if (mSelectedBoard != null) return

        mSelectedBoard = board
        mOpenedBoard = board
        // The opened board's id is also stored in this activity's preferences.
        getPreferences(Context.MODE_PRIVATE).edit().putInt("id", board.id).apply()
        val intent = Intent(this, BoardActivity::class.java)

        intent.putExtra("id", board.id)
        if (view != null) {
            val add = findViewById<View>(R.id.add)
            // The transition names include the board id so they match the names the board screen
            // uses for the same board.
            ViewCompat.setTransitionName(add, "add" + board.id)
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                this,
                Pair.create(view.findViewById<View>(R.id.name), "sizeName" + board.id),
                Pair.create(add, "add" + board.id),
                Pair.create(view.findViewById<View>(R.id.anim_thumbnail), "board_anim" + board.id),
                Pair.create(view.findViewById<View>(R.id.board_thumbnail), "board" + board.id)
            )
            ActivityCompat.startActivityForResult(
                this,
                intent,
                REQ_SHOW_BOARD,
                options.toBundle()
            )
        } else {
            // Without a source view there are no shared elements, so the board screen is told to
            // skip its transition.
            intent.putExtra("transition", false)
            startActivityForResult(intent, REQ_SHOW_BOARD)
        }
    }

    companion object {

        /**
         * REQ_SHOW_BOARD and REQ_PREFERENCES are the named request codes, while the gallery,
         * backup and restore requests use 900, 5001 and 5002 directly.
         */
        private const val REQ_SHOW_BOARD = 100
        private const val REQ_PREFERENCES = 101

        /**
         * The menu ids start at Menu.FIRST and are all different, which onOptionsItemSelected
         * relies on to tell them apart.
         */
        private const val MENU_PROPERTIES_ID = Menu.FIRST
        private const val MENU_ABOUT_ID = Menu.FIRST + 1
        private const val MENU_REMOVE_ADS_ID = Menu.FIRST + 2
        private const val MENU_MANAGE_ID = Menu.FIRST + 3

        fun initBoards(activity: BoardsActivity): Boards = Boards.getInstance(activity, activity.getKoin().get<Gson>())

        @JvmStatic
        fun dismissDialog(dialog: android.app.AlertDialog, di: DialogInterface, whichButton: Int) {
            dialog.dismiss()
        }
    }


}
