/*
 * Shows one board of notes, picked by the intent's KEY_ID from Boards, with its notes laid out
 * over a background image, and lets the user drag, open, draw on, copy, move, share and remove
 * notes. One touch listener on the board layout turns gestures into actions: it picks a note or
 * one of the two stacks on down, drags or creates notes on move, and opens, drops or recolours the
 * stack on up. A 1200 ms Timer handles long presses. Opening and closing run through animateNote,
 * which steps mScale toward mTargetScale on a 20 ms Timer and posts each step to mHandler;
 * onNoteAnimationEnd then sets up or tears down the open-note state. mSelectedNote, mScale,
 * mTargetScale, mPressedStackId and mFirstX/mFirstY are shared by all of these paths. Brushes and
 * the stack colour are saved to the default shared preferences in onPause and read again in
 * onResume, and the open note's index is kept in the activity's own preferences across the same
 * pause and resume.
 */
package com.quanevex.postit.board

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.ext.SdkExtensions
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.transition.Transition
import android.transition.Transition.TransitionListener
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.Animation.AnimationListener
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.annotation.IdRes
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import com.quanevex.postit.AdActivity
import com.quanevex.postit.R
import com.quanevex.postit.boards.Boards
import com.quanevex.postit.draw.BrushView
import com.quanevex.postit.draw.DrawBrush
import com.quanevex.postit.note.Note
import com.quanevex.postit.note.NoteView
import com.google.android.gms.ads.AdSize
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import app.di.setup.BrushDefaults
import app.di.setup.Bounds
import app.di.setup.DisplayHelper
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.ArrayList
import java.util.Locale
import java.util.Random
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import camera.PhotoOverlay
import analytics.Analytics
import app.board.CustomBackgroundSaver
import app.board.BoardNameDialog
import app.board.BackgroundPickerListener
import app.board.BackgroundImportCallback
import app.board.BoardRenderer
import util.BoardUtils

/**
 * Receives the target board from BoardDialogFragment through onSelectedBoard and a colour index
 * from NoteColorDialogFragment through onSelectedNoteColor. KoinComponent supplies gson and the
 * Gson handed to Boards.getInstance.
 */
class BoardActivity : AdActivity(), KoinComponent, BoardDialogFragment.Listener, NoteColorDialogFragment.Listener {
    /**
     * Holds StackNone, StackNote or StackCamera for the stack the current gesture started on. It
     * is set only on ACTION_DOWN when no note was hit, and reset to StackNone once the gesture
     * drags or ends.
     */
    private var mPressedStackId = 0
    private var mActionBar: ActionBar? = null
    /**
     * Read from the "animation" preference. When false, animateNote jumps straight to the target
     * scale and ends at once.
     */
    private var mAnimationsEnabled = false
    /**
     * Non-null only while an open or close animation is stepping. animateNote starts no second
     * timer while this one runs.
     */
    var mAnimTimer: Timer? = null
    /**
     * Step added to or taken from mScale on each 20 ms tick, e.g. 0.1 opens a note from 0 to 1 in
     * ten ticks, about 200 ms.
     */
    var mAnimSpeed = 0f
    /**
     * End value of the current animation. 1 means open, 0 means resting on the board, and 0.1 is
     * the small lift while dragging. isNoteOpen reads this value, not mScale, so a note counts as
     * open from the moment opening starts.
     */
    var mTargetScale = 0f
    /**
     * Current animation progress from 0 to 1, passed through mAnimInterpolator before it reaches
     * NoteView.updateLocation.
     */
    var mScale = 0f
    var mSelectedNote: NoteView? = null
    /**
     * Long-press timer, created on ACTION_DOWN and cancelled on a real move or on ACTION_UP.
     */
    var mTimer: Timer? = null
    /**
     * Position of the last ACTION_DOWN in layout pixels. It is set to -1 once the finger has moved
     * more than MIN_MOVE, and that value is what marks the gesture as a drag rather than a tap.
     */
    private var mFirstX = 0f
    private var mFirstY = 0f
    /**
     * Visible window size from updateScreenSize. Note x and y are stored as fractions of these, so
     * every conversion between pixels and note coordinates goes through them.
     */
    private var mScreenWidth = 0
    private var mScreenHeight = 0
    /**
     * Index into mBrushes. In portrait it also equals the position of the brush view in
     * mToolsBottomView; getToolIndex mirrors it in landscape.
     */
    private var mSelectedBrushIndex = 0
    private var mBrushes: MutableList<DrawBrush> = ArrayList()
    /**
     * Colour of the next note taken from the note stack. It always stays in 0..5: readPreferences
     * clamps it and a tap on the stack cycles it with % 6.
     */
    private var mNoteColorIndex = 0
    private var mBoards: Boards? = null
    private var mBoard: Board? = null
    private var mBg: Bitmap? = null
    var mBoardLayout: FrameLayout? = null
    private var mBgView: ImageView? = null
    private var mBgAnimView: ImageView? = null
    private var mToolsRoot: FrameLayout? = null
    private var mToolsBottomView: LinearLayout? = null
    private var mToolsTopView: LinearLayout? = null
    private var mStackFrame: ViewGroup? = null
    private var mEditText: AppCompatEditText? = null
    private var mStack: ImageView? = null
    private var mPhotoStack: ImageView? = null
    private var mPhoto: PhotoOverlay? = null
    private var mActionsView: View? = null
    /**
     * Distance from the grab point to the note's own position at ACTION_DOWN. Subtracting it while
     * dragging keeps the note under the finger where it was grabbed, and it is zero for notes just
     * pulled from a stack.
     */
    private var mNoteOffsetX = 0f
    private var mNoteOffsetY = 0f
    /**
     * Main-thread handler. Timer callbacks post their view work here, and createNote also locks on
     * it.
     */
    val mHandler = Handler()
    /**
     * Board-level gesture handler. It returns true to keep receiving the rest of a gesture;
     * returning false on ACTION_DOWN lets the gesture go.
     */
    private val mTouchListener = View.OnTouchListener { v, event ->
        val x = event.x
        val y = event.y
        // While a note is open the board only watches for a tap: a down-up with no move past
        // MIN_MOVE closes the note, and every event is consumed.
        if (isNoteOpen) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    mFirstX = x
                    mFirstY = y
                    return@OnTouchListener true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Compares squared distance against MIN_MOVE squared, which avoids a square
                    // root. With MIN_MOVE 10 the limit is 100, so a move of (6, 8) gives 36 + 64 =
                    // 100 and still counts as a tap, while (8, 8) gives 128 and counts as a drag.
                    if (mFirstX < 0 || abs(
                            (mFirstX - x) * (mFirstX - x) + (mFirstY - y) * (mFirstY - y)) > MIN_MOVE * MIN_MOVE) {
                        mFirstX = -1f
                    }
                    return@OnTouchListener true
                }
                // ACTION_UP then falls through to the shared return true below.
                MotionEvent.ACTION_UP -> if (mFirstX >= 0) closeNote()
            }
            return@OnTouchListener true
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Any new touch on the board dismisses a visible actions menu first.
                closeActionsMenu()
                // The hit test runs only when no note is already held, for example one still
                // animating back down after a drop.
                if (mSelectedNote == null) {
                    val rawX = event.rawX.toInt()
                    val rawY = event.rawY.toInt()
                    val rect = Rect()
                    mBoardLayout!!.getGlobalVisibleRect(rect)
                    val screenBounds = Bounds(mScreenWidth, mScreenHeight)
                    // Hit test in layout coordinates, while the stack checks below use raw screen
                    // coordinates against the global rectangles of the stack views.
                    mSelectedNote = mBoard!!.getNote(x.toInt(), y.toInt(), screenBounds)
                    if (mSelectedNote != null) {
                        // Grab offset, e.g. a touch at (420, 630) on a note positioned at (400,
                        // 600) gives offsets (20, 30).
                        val p = mSelectedNote!!.note.pos(screenBounds)
                        mNoteOffsetX = x - p.x
                        mNoteOffsetY = y - p.y
                    }
                    // The stacks are only candidates when the touch missed every note, so a note
                    // lying over a stack wins.
                    if (mSelectedNote == null) {
                        val r = Rect()
                        if (!isNoteOpen) {
                            if (mStack!!.getGlobalVisibleRect(r) && r.contains(rawX, rawY)) {
                                mPressedStackId = StackNote
                            } else if (mPhotoStack!!.getGlobalVisibleRect(r) && r.contains(rawX, rawY)) {
                                mPressedStackId = StackCamera
                            }
                        }
                    }
                }
                // Kept both as the tap-or-drag origin and as the spot where a long-pressed stack
                // places its new note.
                mFirstX = x
                mFirstY = y
                // When neither a note nor a stack was hit, this branch ends without consuming the
                // down, and the listener returns false, so no move or up of this gesture reaches
                // it.
                if (mSelectedNote != null || mPressedStackId != StackNone) {
                    // Guards against starting a second long-press timer while one is pending.
                    if (mTimer == null) {
                        mTimer = Timer()
                        // Long press: open the actions menu of a note or take a note from the stack
                        mTimer!!.schedule(object : TimerTask() {
                            // Runs on the Timer's own thread, so all view changes are posted to
                            // mHandler. mTimer is cleared here so the next down can schedule
                            // again.
                            override fun run() {
                                if (mSelectedNote != null) {
                                    if (mActionsView?.visibility != View.VISIBLE) {
                                        mHandler.post { openActionsMenu() }
                                    }
                                } else if (mPressedStackId != StackNone) {
                                    // Copied before posting, because an ACTION_UP may reset
                                    // mPressedStackId before the posted block runs.
                                    val stackId = mPressedStackId
                                    mHandler.post {
                                        // A drag that began as the timer fired has already taken
                                        // the note from the stack.
                                        if (mSelectedNote != null) return@post
                                        // Creates the note at the down position, not at the
                                        // current finger position.
                                        mSelectedNote =
                                            createNote(mFirstX.toInt(), mFirstY.toInt(), stackId)
                                        // Tells the following ACTION_UP to open this note instead
                                        // of dropping it.
                                        mNoteAdded = true
                                        mNoteOffsetX = 0f
                                        mNoteOffsetY = 0f
                                        Analytics.trackEvent("Note", "Add")
                                    }
                                }
                                mTimer = null
                            }
                        }, 1200)
                    }
                    return@OnTouchListener true
                }
            }
            // Once past MIN_MOVE, or already dragging with mFirstX at -1, every move cancels the
            // long press and moves or creates a note. Smaller moves are swallowed.
            MotionEvent.ACTION_MOVE -> if (mFirstX < 0 || abs((mFirstX - x) * (mFirstX - x) + (mFirstY - y) * (mFirstY - y)) > MIN_MOVE * MIN_MOVE) {
                mTimer?.cancel()
                mTimer = null
                if (mSelectedNote != null) {
                    val note = mSelectedNote!!
                    // Clamps the note's pixel position to the screen before turning it into a
                    // fraction. For example, with width 1080, x 1200 and offset 50, min(1150,
                    // 1080) gives 1080, so x becomes 1.0; a negative result clamps to 0.
                    note.note.x =
                        max(min(x - mNoteOffsetX, mScreenWidth.toFloat()), 0f) / mScreenWidth
                    note.note.y =
                        max(min(y - mNoteOffsetY, mScreenHeight.toFloat()), 0f) / mScreenHeight
                    // Passes the eased current scale so a note that is lifting or settling keeps
                    // its in-between size while it moves.
                    note.updateLocation(this@BoardActivity, mBoardLayout!!,
                            mAnimInterpolator.getInterpolation(mScale))
                    // Keeps the dragged note drawn above the others.
                    note.bringToTop(mBoardLayout!!)
                } else if (mPressedStackId != StackNone) {
                    // Dragging off a stack creates the note under the finger without waiting for
                    // the long press. The zero offsets put the note's position on the finger.
                    mSelectedNote = createNote(x.toInt(), y.toInt(), mPressedStackId)
                    mNoteAdded = true
                    mNoteOffsetX = 0f
                    mNoteOffsetY = 0f
                    Analytics.trackEvent("Note", "Add")
                }
                // Lifts the held note to scale 0.1 at 0.02 per tick, which takes five 20 ms steps
                // from rest.
                animateNote(0.1f, 0.02f)
                // From here on the gesture is a drag: there is no pending stack and no tap origin.
                mPressedStackId = StackNone
                mFirstX = -1f
                return@OnTouchListener true
            } else {
                // Small jitter under MIN_MOVE is consumed without effect.
                return@OnTouchListener true
            }
            MotionEvent.ACTION_UP -> {
                // Any up cancels a long press that has not fired yet.
                mTimer?.cancel()
                mTimer = null
                val selectedNote = mSelectedNote
                // A tap is a gesture that never passed MIN_MOVE and lasted under 300 ms, which is
                // well before the 1200 ms long press.
                if (mFirstX >= 0 && event.eventTime - event.downTime < 300) {
                    if (selectedNote != null) {
                        if (mActionsView != null &&
                            mActionsView!!.visibility == View.GONE) openNote(selectedNote)
                    } else if (mPressedStackId == StackNote) {
                        // Cycles the stack colour, e.g. 5 becomes 0, and retints the stack image.
                        mNoteColorIndex = (mNoteColorIndex + 1) % 6
                        updateStack()
                    }
                } else if (selectedNote != null) {
                    // After a drag or a long press, a note just pulled from a stack opens at once,
                    // and the camera stack hidden by createNote is shown again.
                    if (mNoteAdded) {
                        openNote(selectedNote)
                        // Shows the camera stack again; createNote hides it while a camera note is
                        // being made.
                        mPhotoStack!!.visibility = View.VISIBLE
                        mNoteAdded = false
                    } else {
                        // Dropping an existing note: closeNote does nothing unless a note is open,
                        // addNote moves the note to the end of the list and on top of the layout,
                        // and the scale settles back to 0.
                        closeNote()
                        addNote(selectedNote)
                        animateNote(0f, 0.02f)
                    }
                    // Marks the board snapshot stale without touching the board's last-changed
                    // time, because only positions changed.
                    setChanged(false)
                }
                // Clears the stack for every up, tap or not.
                mPressedStackId = StackNone
                return@OnTouchListener true
            }
        }
        // Reached only for ACTION_DOWN with nothing hit and for actions not handled above.
        false
    }

    /**
     * Removing before adding keeps each NoteView in mBoard.notes once and puts it last, whether or
     * not it was already there.
     */
    private fun addNote(note: NoteView) {
        // Removing first also makes this safe to call for a note that is not yet in the list.
        mBoard!!.notes.remove(note)
        note.addToLayout(mBoardLayout!!, createNoteTouchListener(note))
        note.updateLocation(this@BoardActivity, mBoardLayout!!, mAnimInterpolator.getInterpolation(mScale))
        // Callers that need the change stored follow this with writeNotes; this method only
        // changes memory and views.
        mBoard!!.notes.add(note)
    }

    /**
     * Sets the target and the speed, then takes one of three paths: an instant jump when
     * animations are off, a new 20 ms step timer when none is running and the scale must change,
     * or the release below. When a timer is already running it picks up the new target and speed
     * on its next tick.
     */
    private fun animateNote(scale: Float, speed: Float) {
        mTargetScale = scale
        mAnimSpeed = speed
        // Without animations the note is placed at its final scale right away, and
        // onNoteAnimationEnd runs synchronously inside this call.
        if (!mAnimationsEnabled) {
            mScale = scale
            if (mSelectedNote != null) {
                mSelectedNote!!.updateLocation(this@BoardActivity, mBoardLayout!!, mAnimInterpolator.getInterpolation(scale))
            }
            onNoteAnimationEnd()
        } else if (mAnimTimer == null && mScale != mTargetScale) {
            mAnimTimer = Timer()
            mAnimTimer!!.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    mHandler.post {
                        // Each step is clamped to the target, so mScale lands exactly on it. The
                        // equality test below depends on that.
                        mScale = if (mScale < mTargetScale) min(mScale + mAnimSpeed, mTargetScale)
                        else max(mScale - mAnimSpeed, mTargetScale)
                        mSelectedNote?.updateLocation(this@BoardActivity, mBoardLayout!!,
                                mAnimInterpolator.getInterpolation(mScale))
                        // Only the final tick stops the timer and reports the end. An end at 0.1
                        // after a drag lift matches neither case in onNoteAnimationEnd.
                        if (mScale == mTargetScale) {
                            mAnimTimer?.cancel()
                            mAnimTimer = null
                            onNoteAnimationEnd()
                        }
                    }
                }
            }, 0, 20)
        } else if (mAnimTimer == null && scale == 0f) {
            // Already down, as after a long press that never moved, so no animation ends to release
            // the note: it is released here. The options menu isn't rebuilt, so the note's actions
            // menu stays open.
            mSelectedNote = null
        }
    }

    /**
     * isClickable serves as the menu's open flag: openActionsMenu sets it, and only the end of the
     * out animation clears it and sets GONE. The tap-to-open test on ACTION_UP waits for that
     * GONE.
     */
    private fun closeActionsMenu() {
        val mainView = mActionsView ?: return
        if (mainView.isClickable) {
            val anim = AnimationUtils.loadAnimation(this@BoardActivity, R.anim.anim_actions_out)
            anim.setAnimationListener(object : AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationRepeat(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    mainView.visibility = View.GONE
                    mainView.isClickable = false
                }
            })
            mainView.startAnimation(anim)
        }
    }

    private fun closeNote() {
        // Only acts on a note that is open or opening. A dragged note that is merely lifted is
        // left alone.
        if (mSelectedNote == null || !isNoteOpen) return
        val selectedNote = mSelectedNote
        val photo = mPhoto!!
        val parent = mBoardLayout!!
        // Takes the photo overlay's views off the board and drops the references, so the next
        // photo note builds them again.
        parent.removeView(photo.photoLayout)
        photo.photoLayout = null
        parent.removeView(photo.cameraButton)
        photo.cameraButton = null
        parent.removeView(photo.galleryButton)
        photo.galleryButton = null
        mEditText!!.visibility = View.GONE
        showKeyboard(false)
        // Color index -1 marks a photo note
        if (selectedNote!!.note.colorIndex == Note.EMPTY_POLAROID_COLOR_INDEX) {
            // A photo note that never got a picture is discarded instead of being kept on the
            // board.
            removeNote(selectedNote)
        } else {
            // Otherwise the note's bitmap is reloaded in its board form before it shrinks back.
            selectedNote.loadBitmap(this@BoardActivity, false, true, false)
        }
        // Slides the stacks back in and fades the tools out. The tools become GONE only when their
        // animation ends.
        mStackFrame!!.startAnimation(AnimationUtils.loadAnimation(this@BoardActivity, R.anim.anim_in))
        val anim = AnimationUtils.loadAnimation(this@BoardActivity, R.anim.anim_out)
        anim.setAnimationListener(object : AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                mToolsRoot!!.visibility = View.GONE
                mToolsRoot!!.clearAnimation()
            }
        })
        mToolsRoot!!.startAnimation(anim)
        // Shows the ad again, matching the hideAd call in openNote.
        showAd()
        // mSelectedNote stays set until this animation reaches 0, where onNoteAnimationEnd clears
        // it and rebuilds the options menu.
        animateNote(0f, 0.1f)
    }

    private fun confirmDeleteBoard() {
        // Cancel just dismisses the dialog. OK is routed through a DialogClickDispatcher built
        // with code 0.
        AlertDialog.Builder(this@BoardActivity)
                .setTitle(R.string.delete_board)
                .setMessage(R.string.delete_board_question)
                .setPositiveButton(android.R.string.ok, DialogClickDispatcher(this@BoardActivity, 0))
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }

    /**
     * Builds one entry for the bottom row. index is the brush's position in mBrushes, and its
     * click selects that brush.
     */
    private fun createBrushView(brush: DrawBrush, index: Int): View {
        val inflater = LayoutInflater.from(this@BoardActivity)
        val frameLayout = inflater.inflate(R.layout.action_board_brush, null) as FrameLayout
        val brushView = frameLayout.findViewById<BrushView>(R.id.action_board_brush_view)
        // Draws the brush rotated in landscape, where the row is laid out reversed.
        brushView.rotated = isLandscape
        brushView.brush = brush
        brushView.setOnClickListener { if (brushView.brush != null) selectBrush(index) }
        return frameLayout
    }

    /**
     * Holds both the activity monitor (the same lock savePhoto uses) and mHandler's monitor while
     * the note is built and written.
     */
    @Synchronized
    private fun createNote(x: Int, y: Int, stackId: Int): NoteView {
        synchronized(mHandler) {
            val note: NoteView
            // Any stack other than StackNote yields a camera note.
            if (stackId == StackNote) {
                note = getNewNote(StackNote)
            } else {
                note = getNewNote(StackCamera)
                // Hides the camera stack until ACTION_UP shows it again.
                mPhotoStack!!.visibility = View.GONE
            }
            // Converts pixels to fractions, e.g. x 540 on a 1080-pixel-wide screen gives 0.5.
            note.note.x = x.toFloat() / mScreenWidth
            note.note.y = y.toFloat() / mScreenHeight
            addNote(note)
            // Writes the notes right away, so the new note is already stored before the gesture
            // ends.
            mBoard!!.writeNotes(this@BoardActivity)
            return note
        }
    }

    /**
     * Per-note listener that routes strokes to the note only when it is the selected note, fully
     * open (mScale exactly 1), and the tools are visible. Every other event returns false and
     * stays unconsumed here.
     */
    private fun createNoteTouchListener(note: NoteView): View.OnTouchListener {
        return View.OnTouchListener { v, event ->
            if (isNoteOpen && mScale == 1f && isDrawing() && mSelectedNote == note) {
                // With no valid brush index the touch is not consumed.
                val brush = getSelectedBrush() ?: return@OnTouchListener false
                // Text brush: touches go to the edit text
                if (brush.type == DrawBrush.TYPE_TEXT) return@OnTouchListener true
                if (mSelectedNote != null) {
                    // setChanged(true) runs only when NoteView.onTouch reports a change, which
                    // also updates the board's last-changed time.
                    if (mSelectedNote!!.onTouch(event, brush)) setChanged(true)
                    // Refreshes the revert button and the options menu on every event, so the undo
                    // state follows each stroke.
                    updateUndo()
                    return@OnTouchListener true
                }
            }
            false
        }
    }

    /**
     * Builds one top-row button. Indexes below colors.size are colour swatches tinted from the
     * circle drawable; higher indexes are size buttons showing a scaled dot, or a text glyph for
     * the text brush.
     */
    private fun createToolButton(brush: DrawBrush, index: Int, root: ViewGroup): View {
        val inflater = LayoutInflater.from(this@BoardActivity)
        // The frame's id is set to index below, and both the click handler and updateToolButtons
        // read it back to find the colour or size.
        val colorFrame = inflater.inflate(R.layout.action_board_color, null) as FrameLayout
        val colorView = ImageView(this@BoardActivity)
        val bmp = BitmapFactory.decodeResource(this.resources, R.drawable.circle)
        val tintedBmp = bmp.copy(Bitmap.Config.ARGB_8888, true)
        colorView.scaleType = ImageView.ScaleType.FIT_XY
        val canvas: Canvas
        // The circle is copied to a mutable ARGB_8888 bitmap first, because a Canvas needs a
        // mutable bitmap.
        if (index < brush.colors.size) {
            val color = brush.colors[index]
            canvas = Canvas(tintedBmp)
            canvas.drawColor(color, PorterDuff.Mode.MULTIPLY)
        } else {
            val width = tintedBmp.width
            canvas = Canvas(tintedBmp)
            // Scales the size glyph to the button, e.g. a 100-pixel circle and a size value of 10
            // give 10 * 100 / 25 * 1.5 = 60 pixels, drawn in the centred square from 20 to 80.
            val size = (brush.sizes[index - brush.colors.size] * width / 25.0 * 1.5).toInt()
            val offset = (width - size) / 2
            canvas.drawBitmap(
                    if (brush.type == DrawBrush.TYPE_TEXT) sizeTextBmp else sizePointBmp,
                    null,
                    Rect(offset, offset, (width + size) / 2, (width + size) / 2),
                    Paint())
        }
        colorView.setImageBitmap(tintedBmp)
        colorFrame.addView(colorView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val checkView = ImageView(this@BoardActivity)
        checkView.setImageResource(R.drawable.colorpicker_check_mark)
        checkView.id = SELECTED_BUTTON_ID
        checkView.scaleType = ImageView.ScaleType.FIT_XY
        colorFrame.addView(checkView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Ids 0 to colors.size + sizes.size - 1, which never reach SELECTED_BUTTON_ID.
        colorFrame.id = index
        // The click is dispatched through BoardClickListener with code 0 and this brush and row.
        colorFrame.setOnClickListener(BoardClickListener(0, root, this@BoardActivity, brush))
        return colorFrame
    }

    /**
     * Applies a top-row click to the selected brush: ids below its colors.size set the colour,
     * higher ids set the width from the clicked row's sizes. The check marks, the brush icon and
     * the text field's style are then refreshed.
     */
    private fun onToolButtonClick(brush: DrawBrush, root: ViewGroup, v: View) {
            val id = v.id
            val selectedBrush = getSelectedBrush()
            if (selectedBrush != null) {
                // Compares against the selected brush's colour count, but takes sizes from the
                // brush the row was built for.
                if (id < selectedBrush.colors.size) {
                    selectedBrush.color = selectedBrush.colors[id]
                } else {
                    selectedBrush.width = brush.sizes[id - brush.colors.size]
                }
                // Moves the check mark to the new choice.
                updateToolButtons(root)
                updateBrushView(selectedBrush, mSelectedBrushIndex)
                if (isTypeBrush()) updateEditText()
            }
    }

    /**
     * Rebuilds the bottom brush row from mBrushes and then restores the earlier selection if it
     * still has a view.
     */
    private fun createTools() {
        mToolsBottomView!!.removeAllViews()
        // Hides the tools until a note open or close animation shows or hides them.
        mToolsRoot!!.visibility = View.GONE
        val brushIndex = mSelectedBrushIndex
        for (brush in mBrushes) {
            // No text brush on photo notes
            if (brush.type == DrawBrush.TYPE_TEXT && mSelectedNote?.note?.isPhoto == true) {
                // The defaults list in readPreferences puts the text brush last, so skipping it
                // still leaves the earlier view positions equal to their mBrushes indexes.
                continue
            }

            // The current child count is the brush's index, given the skip rule above.
            val brushView = createBrushView(brush, mToolsBottomView!!.childCount)
            // In landscape each new view goes in front, so the row is reversed; getToolIndex
            // undoes that mirror.
            mToolsBottomView!!.addView(brushView, if (isLandscape) 0 else mToolsBottomView!!.childCount, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Selecting each brush as it is added builds the top row for it. The loop ends with
            // the last brush selected.
            selectBrush(mToolsBottomView!!.childCount - 1)
        }
        // Restores the earlier brush when it has a view. For example, with the text brush selected
        // (index 4) on a photo note the row has only 4 views, so the last brush shown stays
        // selected.
        if (brushIndex < mToolsBottomView!!.childCount) selectBrush(brushIndex)
        mToolsBottomView!!.setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Fills the top row with the brush's colours followed by its sizes. The eraser gets an empty
     * row.
     */
    private fun createToolsTop(brush: DrawBrush) {
        mToolsTopView!!.removeAllViews()
        // The eraser has no colour or size buttons.
        if (brush.type == DrawBrush.TYPE_ERASER) return
        if (mSelectedNote != null) {
            // Swaps the open note's own text brush into mBrushes, so colour and size changes made
            // here apply to that note and are saved with the brushes.
            val index = mBrushes.indexOfFirst { b -> b.type == DrawBrush.TYPE_TEXT }
            if (index >= 0 && mSelectedNote!!.note.textBrush.type == DrawBrush.TYPE_TEXT) {
                mBrushes[index] = mSelectedNote!!.note.textBrush
            }
        }
        // Buttons are 40 dp square whatever the screen density.
        val buttonSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, this@BoardActivity.resources.displayMetrics).toInt()
        // E.g. 6 colours and 3 sizes give 9 buttons with ids 0 to 8.
        val length = brush.colors.size + brush.sizes.size
        for (index in 0 until length) {
            val button = createToolButton(brush, index, mToolsTopView!!)
            mToolsTopView!!.addView(button, if (isLandscape) 0 else mToolsTopView!!.childCount,
                    ViewGroup.LayoutParams(buttonSize, buttonSize))
        }
        updateToolButtons(mToolsTopView!!)
    }

    /**
     * Turns a note's fractional position by a quarter turn when the orientation has changed.
     * board.landscape still holds the old orientation here, and the two branches undo each other.
     */
    private fun flipNoteCoordinates(note: NoteView) {
        val oldX = note.note.x
        // Landscape to portrait: (x, y) becomes (1 - y, x), e.g. (0.2, 0.7) gives (0.3, 0.2).
        if (mBoard!!.landscape) {
            note.note.x = 1 - note.note.y
            note.note.y = oldX
        } else {
            // Portrait to landscape: (x, y) becomes (y, 1 - x), e.g. (0.2, 0.7) gives (0.7, 0.8),
            // which the other branch turns back into (0.2, 0.7).
            note.note.x = note.note.y
            note.note.y = 1 - oldX
        }
    }

    /**
     * Maps a brush index to its view through the landscape mirror. It returns null when the index
     * is out of range, for example during readPreferences before any tools exist.
     */
    private fun getBrushView(index: Int): BrushView? {
        val toolIndex = getToolIndex(index, mToolsBottomView!!.childCount)
        return if (toolIndex >= 0 && toolIndex < mToolsBottomView!!.childCount) mToolsBottomView!!.getChildAt(toolIndex).
        findViewById<BrushView>(R.id.action_board_brush_view) else null
    }

    /**
     * Builds an unplaced note with the board's next note id. Note stacks use the current stack
     * colour, and the camera stack uses the empty-photo colour index.
     */
    private fun getNewNote(stackId: Int): NoteView {
        System.gc()
        val note = Note(mBoard!!.id, mBoard!!.getNewNoteId())
        val noteView = NoteView(note)
        val color = if (stackId == StackNote) mNoteColorIndex else Note.EMPTY_POLAROID_COLOR_INDEX
        // Random tilt in the range -5 to 5 degrees.
        noteView.note.baseAngle = mRandom.nextFloat() * 10 - 5
        noteView.note.colorIndex = color
        noteView.loadBitmap(this@BoardActivity, false, true, false)
        return noteView
    }

    /**
     * Injected lazily by Koin and used only for the brush JSON.
     */
    private val gson: Gson by inject()

    /**
     * Decoded once on first use by the size buttons.
     */
    private val sizePointBmp by lazy { BitmapFactory.decodeResource(resources, R.drawable.size_point) }

    private val sizeTextBmp by lazy { BitmapFactory.decodeResource(resources, R.drawable.size_text) }

    /**
     * Set in onCreate. Its computeDialogWidth values size the actions menu and the stack images.
     */
    private var mSizeProvider: DisplayHelper? = null

    /**
     * Untinted stack image scaled in onCreate. updateStack tints a fresh copy of it each time.
     */
    private var mStackBitmap: Bitmap? = null

    /**
     * Seeded with the current time. It supplies the tilt of new notes.
     */
    private var mRandom = Random(System.currentTimeMillis())

    /**
     * Set when a stack note is created in the current gesture and cleared by the ACTION_UP that
     * opens it.
     */
    var mNoteAdded = false

    /**
     * Eases the linear mScale. It maps 0 to 0 and 1 to 1, so the end states are exact.
     */
    val mAnimInterpolator = AccelerateDecelerateInterpolator()

    /**
     * Dirty flag for the board snapshot. setChanged sets it; updateSnapshots clears it and returns
     * a new snapshot.
     */
    private var mSaveSnapshot = false

    private var mPlaceholderNoteBitmap: Bitmap? = null

    /**
     * Returns null for an index outside mBrushes instead of throwing.
     */
    private fun getSelectedBrush(): DrawBrush? {
        return if (mSelectedBrushIndex >= 0 && mSelectedBrushIndex < mBrushes.size) mBrushes[mSelectedBrushIndex] else null
    }

    /**
     * Mirrors an index in landscape, e.g. index 1 of 5 becomes view 3.
     */
    private fun getToolIndex(index: Int, length: Int): Int {
        return if (isLandscape) length - index - 1 else index
    }

    /**
     * True while the tools are shown, including during their fade-out, which only sets GONE when
     * it ends.
     */
    private fun isDrawing(): Boolean {
        return mToolsRoot!!.visibility == View.VISIBLE
    }

    /**
     * A square window counts as portrait.
     */
    private val isLandscape: Boolean
        get() = mScreenWidth > mScreenHeight
    /**
     * True from the start of openNote's animation until closeNote sets the target back to 0. A
     * dragged note lifted to 0.1 is not open.
     */
    private val isNoteOpen: Boolean
        get() = mTargetScale == 1f

    /**
     * The system photo picker is used on API 33 and up, and on API 30 to 32 when the R SDK
     * extension is version 2 or later. Anything older falls back to ACTION_PICK.
     */
    private fun isPhotoPickerAvailable(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            true
        }       else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2
        }       else {
            false
        }
    }

    private fun isTypeBrush(): Boolean {
        val b = getSelectedBrush()
        return b != null && b.type == DrawBrush.TYPE_TEXT
    }

    /**
     * Reopens the note whose index onPause stored. Both -1 and an index beyond the current list
     * are ignored.
     */
    private fun loadOpenNote() {
        val preferences = getPreferences(MODE_PRIVATE)
        val noteIndex = preferences.getInt(KEY_OPEN_NOTE_INDEX, -1)
        if (noteIndex >= 0 && noteIndex < mBoard!!.notes.size) openNote(mBoard!!.notes[noteIndex])
    }

    /**
     * Opens the board chooser for the current board. The choice comes back through
     * onSelectedBoard, which works on mSelectedNote or on the note tagged by the actions menu.
     */
    private fun moveNote(note: NoteView) {
        BoardDialogFragment.newInstance(mBoard!!)
                .show(supportFragmentManager.beginTransaction(), "dialog")
    }

    /**
     * Decodes the picked image, turns it upright from its EXIF orientation, and hands it to the
     * photo overlay for the selected note. With no URI or no decodable image it shows an error
     * that stays until dismissed and re-runs onNoteOpened.
     */
    private fun onImagePicked(uri: Uri?) {
        var bm: Bitmap? = null
        if (uri != null) {
            try {
                // The stream is closed by use. A missing file leaves bm null.
                bm = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            } catch (e: FileNotFoundException) {
            }
            if (bm != null) {
                // Looks up the file path only to read EXIF data, which holds the camera's
                // rotation.
                val filePathColumn = arrayOf<String?>(MediaStore.Images.Media.DATA)
                val cursor = contentResolver.query(uri, filePathColumn, null, null, null)
                cursor!!.moveToFirst()
                val exifFileName: String? = cursor.getString(cursor.getColumnIndex(filePathColumn[0]))
                cursor.close()
                var exifOrientation = ExifInterface.ORIENTATION_NORMAL
                if (exifFileName != null) {
                    try {
                        val exifFile = File(exifFileName)
                        val exif = ExifInterface(exifFile.absolutePath)
                        exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL)
                    } catch (e: IOException) {
                    }
                }
                // Only the three rotations are handled; NORMAL, flips and unknown values leave the
                // bitmap unchanged.
                when (exifOrientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> bm = BoardUtils.rotateBitmap(bm, 90)
                    ExifInterface.ORIENTATION_ROTATE_180 -> bm = BoardUtils.rotateBitmap(bm, 180)
                    ExifInterface.ORIENTATION_ROTATE_270 -> bm = BoardUtils.rotateBitmap(bm, 270)
                }
            }
            // Runs whenever a URI was given, even when decoding failed.
            mPhoto!!.applyPhoto(this@BoardActivity, bm, mSelectedNote)
        }
        if (bm == null) {
            Snackbar.make(mBoardLayout!!, R.string.photo_load_error, Snackbar.LENGTH_INDEFINITE).show()
            onNoteOpened()
        }
    }

    /**
     * Called when an open or close animation lands. At 0 it puts the note back on the board and
     * releases it; at 1 it prepares editing. Any other end value, such as the 0.1 drag lift, does
     * nothing.
     */
    fun onNoteAnimationEnd() {
        if (mSelectedNote == null) return else if (mScale == 0f) {
            mSelectedNote!!.updateLocation(this@BoardActivity, mBoardLayout!!, 0f)
            mSelectedNote = null
            // With no note selected, the menu is rebuilt with the board items.
            invalidateOptionsMenu()
        } else if (mScale == 1f) {
            // Places the note at full size before the editing state is prepared.
            mSelectedNote!!.updateLocation(this@BoardActivity, mBoardLayout!!, 1f)
            onNoteOpened()
            updateEditTextState()
        }
    }

    /**
     * Sets up editing for the open note according to its colour index: photo notes get the photo
     * overlay, notes still waiting for an album image start the picker, and all others get the
     * text field and the tools.
     */
    private fun onNoteOpened() {
        if (mSelectedNote == null) return
        if (isTypeBrush()) {
            // A note with text is redrawn with the same loadBitmap flags selectBrush uses when
            // switching to the text brush.
            if (mSelectedNote!!.note.text.length > 0) {
                mSelectedNote!!.loadBitmap(this@BoardActivity, true, false, true)
            }
            updateEditText()
        }
        // -1: photo note, -3: photo note still waiting for an image
        if (mSelectedNote!!.note.colorIndex == Note.EMPTY_POLAROID_COLOR_INDEX) {
            // The photo overlay replaces the drawing tools until a picture is set.
            mPhoto!!.attachPhoto(mSelectedNote!!)
            mToolsRoot!!.visibility = View.GONE
        } else if (mSelectedNote!!.note.colorIndex == Note.EMPTY_ALBUM_PHOTO_COLOR_INDEX) {
            // onImagePicked or the picker's cancel result calls onNoteOpened again afterwards.
            pickImage()
        } else {
            // setText also runs the TextWatcher registered in onCreate, which copies the text back
            // into the note and calls setChanged(true).
            mEditText!!.setText(mSelectedNote!!.note.text)
            mToolsRoot!!.visibility = View.VISIBLE
        }
    }

    /**
     * Places the actions menu just above the held note and tags the menu with that note, so the
     * move, remove and share click handlers know which note to act on.
     */
    fun openActionsMenu() {
        if (mSelectedNote == null) return
        // With a button size of 200 and a note at (400, 600), the menu's margins are 340 from the
        // left and 400 from the top.
        val buttonSize = mSizeProvider!!.computeDialogWidth(false)
        val note = mSelectedNote!!.note
        val p = note.pos(Bounds(mScreenWidth, mScreenHeight))
        val x = p.x
        val y = p.y - (buttonSize * 1f).toInt()
        val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.setMargins(x - (buttonSize * 0.3f).toInt(), y, 0, 0)
        val view = mActionsView
        if (view != null) {
            view.tag = mSelectedNote
            view.layoutParams = lp
            val anim = AnimationUtils.loadAnimation(this@BoardActivity, R.anim.anim_actions_in)
            view.startAnimation(anim)
            view.visibility = View.VISIBLE
            view.isClickable = true

            val moveButton = view.findViewById<View>(R.id.action_board_button_move)
            // Moving needs a second board to move to.
            moveButton.isEnabled = mBoards!!.size > 1
        }
    }

    /**
     * Registered while the activity is being constructed, since result launchers must exist before
     * the activity starts.
     */
    private val pickMedia =
        registerForActivityResult(PickVisualMedia()) { uri: Uri? ->
            onImagePicked(uri)
        }

    fun pickImage() {
        // The fallback ACTION_PICK result arrives in onActivityResult under REQ_PICK_IMAGE.
        if (isPhotoPickerAvailable()) {
            pickMedia.launch(PickVisualMediaRequest(PickVisualMedia.ImageOnly))
        } else {
            val photoPickerIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            photoPickerIntent.type = "image/*"
            startActivityForResult(photoPickerIntent, REQ_PICK_IMAGE)
        }
    }

    private fun pickNoteColor(note: Note) {
        NoteColorDialogFragment.newInstance(note).show(supportFragmentManager.beginTransaction(), "dialog")
    }

    /**
     * Landscape gets the smaller banner.
     */
    override fun getBannerSize(): AdSize {
        return if (isLandscape) AdSize.BANNER else AdSize.FULL_BANNER
    }

    /**
     * Loads the stored notes and adds each one to the layout.
     */
    private fun readNotes() {
        mBoard!!.readNotes(this@BoardActivity)
        // Iterates over a copy, because addNote removes each note from mBoard.notes and appends it
        // again.
        val notes: List<NoteView> = ArrayList(mBoard!!.notes)
        for (note in notes) {
            note.loadBitmap(this@BoardActivity, false, true, false)
            addNote(note)
        }
    }

    /**
     * Rebuilds mBrushes from the stored JSON. The result always holds five brushes in the default
     * order, each replaced by a saved brush of the same type when one exists.
     */
    private fun readPreferences() {
        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Clamps the stored colour to 0..5, e.g. 9 becomes 5 and -2 becomes 0.
        mNoteColorIndex = min(max(prefs.getInt(KEY_NOTE_COLOR, 0), 0), 5)
        mAnimationsEnabled = prefs.getBoolean("animation", true)
        mBrushes.clear()
        val json = prefs.getString(KEY_BRUSHES, "")
        // When nothing usable is stored, fromJson yields null and the saved list counts as empty.
        val savedArray = gson.fromJson(json, Array<DrawBrush>::class.java)
        val savedBrushes = savedArray ?: arrayOf<DrawBrush>()
        val typedBrushes = mutableListOf<Pair<Int, DrawBrush>>()
        for (item in savedBrushes) {
            val entry = Pair(item.type, item)
            typedBrushes.add(entry)
        }
        // toMap keeps the last brush for a type that appears more than once.
        val savedByType = typedBrushes.toMap()
        // Default brushes; saved brushes of the same type replace them
        val defaults = listOf(
                DrawBrush(DrawBrush.TYPE_ERASER, BrushDefaults.eraserSizes[0], -1),
                DrawBrush(DrawBrush.TYPE_PEN, BrushDefaults.penSizes[1], BrushDefaults.penColors[0]),
                DrawBrush(DrawBrush.TYPE_MARKER, BrushDefaults.penSizes[1], BrushDefaults.penColors[1]),
                DrawBrush(DrawBrush.TYPE_HIGHLIGHTER, BrushDefaults.highlighterSizes[1], BrushDefaults.highlighterColors[2]),
                DrawBrush(DrawBrush.TYPE_TEXT, BrushDefaults.textSizes[2], BrushDefaults.textColors[0])
        )
        for (brush in defaults) {
            mBrushes.add(savedByType[brush.type] ?: brush)
        }
        // The default choice is index 1, the pen. The stored index is clamped into 0..size - 1.
        if (mBrushes.size > 0) selectBrush(max(0,
                min(mBrushes.size - 1, prefs.getInt(KEY_SELECTED_BRUSH, 1))))
    }

    /**
     * Takes a note off the layout and the board and stores the board at once. It clears the
     * selection when the removed note was selected.
     */
    private fun removeNote(note: NoteView) {
        note.removeFromLayout(mBoardLayout!!)
        mBoard!!.removeNote(note, this@BoardActivity)
        mBoard!!.writeNotes(this@BoardActivity)
        setChanged(true)
        if (note == mSelectedNote) mSelectedNote = null
        Analytics.trackEvent("Note", "Remove")
    }

    /**
     * Closes the note if it is open, removes it, and offers an undo snackbar. The note's base
     * bitmap is taken before removal and set back on the NoteView, so an undo can restore it.
     */
    private fun removeUserNote(note: NoteView) {
        closeNote()
        val bitmap = note.getBaseBitmap(this@BoardActivity, true, true, false)
        removeNote(note)
        note.setBitmap(null, bitmap)
        Snackbar.make(mBoardLayout!!, R.string.note_removed, Snackbar.LENGTH_LONG)
            .setAction(R.string.note_undo) { undoRemoveNote(note) }.show()
    }

    /**
     * Prepares shared-element transitions: the live board is rendered into mBgView, the saved
     * snapshot image is loaded into mBgAnimView, and transition names are built from the board id.
     * When the transition ends or is cancelled, the real background is put back.
     */
    private fun replaceBgWithSnapshot() {
        val transition: Transition = window.sharedElementEnterTransition
        // Renders the current board at window size with full alpha and scale 1, over the current
        // background.
        val bitmap = BoardRenderer.createBoardSnapshot(this@BoardActivity, mBoard!!, mScreenWidth, mScreenHeight, mBg, 255, 1f, 1f)
        if (bitmap != null) mBgView!!.setImageBitmap(bitmap)
        val uri = BoardRenderer.getSnapUri(this@BoardActivity, mBoard!!.id)
        // Loads the stored snapshot image of this board.
        mBgAnimView!!.setImageURI(uri)
        val addView = findViewById<View>(R.id.action_board_stack_frame)
        // These names end in the board id, so each one pairs with the element of the same name and
        // id on the screen at the other end of the transition.
        ViewCompat.setTransitionName(addView, "add" + mBoard!!.id)
        ViewCompat.setTransitionName(mBgView!!, "board" + mBoard!!.id)
        ViewCompat.setTransitionName(mBgAnimView!!, "board_anim" + mBoard!!.id)
        val nameView = findViewById<View>(R.id.action_board_name)
        ViewCompat.setTransitionName(nameView, "name" + mBoard!!.id)
        transition.addListener(object : TransitionListener {
            override fun onTransitionStart(transition: Transition) {}
            override fun onTransitionPause(transition: Transition) {}
            override fun onTransitionEnd(transition: Transition) {
                updateBackground(false)
            }

            override fun onTransitionCancel(transition: Transition) {
                updateBackground(false)
            }

            override fun onTransitionResume(transition: Transition) {}
        })
    }

    /**
     * Stores the selected note's position in the list only while it is open; otherwise -1, which
     * loadOpenNote ignores.
     */
    private fun saveOpenNote() {
        val selectedNote = mSelectedNote
        val index = if (selectedNote != null && isNoteOpen) mBoard!!.notes.indexOf(selectedNote) else -1
        val preferences = getPreferences(MODE_PRIVATE)
        preferences.edit().putInt(KEY_OPEN_NOTE_INDEX, index).apply()
    }

    private fun savePhoto(note: NoteView, bitmap: Bitmap) {
        synchronized(this) { note.note.savePhoto(this@BoardActivity, bitmap) }
    }

    /**
     * Changes the selected brush and plays the out and in animations on the two brush views. The
     * top row is rebuilt for the new brush, and the open note is redrawn when the switch crosses
     * between text and non-text brushes.
     */
    private fun selectBrush(index: Int) {
        // Reselecting the current brush does nothing. createTools depends on this when it restores
        // the earlier index.
        if (mSelectedBrushIndex == index) return
        val isType = isTypeBrush()
        val lastBrushView = getBrushView(mSelectedBrushIndex)
        lastBrushView?.startAnimation(AnimationUtils.loadAnimation(this@BoardActivity,
            if (isLandscape) R.anim.anim_brush_out_port else R.anim.anim_brush_out_land))
        mSelectedBrushIndex = index
        val brushView = getBrushView(index)
        brushView?.startAnimation(AnimationUtils.loadAnimation(this@BoardActivity,
            if (isLandscape) R.anim.anim_brush_in_port else R.anim.anim_brush_in_land))
        val selectedBrush = getSelectedBrush()
        if (selectedBrush != null) {
            // The top row always follows the selected brush.
            createToolsTop(selectedBrush)
            // Compares text-brush state before and after the switch. Only crossing that line
            // redraws the note.
            if (isType != isTypeBrush()) {
                if (mSelectedNote != null) mSelectedNote!!.loadBitmap(this@BoardActivity, true, !isTypeBrush(), true)
            }
        }
        // The text field is shown or hidden only while a note is fully open.
        if (mScale == 1f) updateEditTextState()
    }

    /**
     * Stores the new background on the board list and reloads it from storage. The snapshot is
     * marked stale but the board's last-changed time is not updated.
     */
    private fun setBackgroundId(id: Int) {
        mBoard!!.backgroundId = id
        mBoards!!.save(this@BoardActivity)
        updateBackground(true)
        setChanged(false)
    }

    /**
     * metadata is true for content edits (strokes, text, removals, copies), which also update the
     * board's last-changed time. It is false for position or background changes.
     */
    private fun setChanged(metadata: Boolean) {
        mSaveSnapshot = true
        if (metadata) mBoard!!.updateLastChanged()
    }

    /**
     * The soft keyboard targets the text field; hiding it uses the field's window token.
     */
    private fun showKeyboard(show: Boolean) {
        val inputManager = this@BoardActivity.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager?
        if (show) {
            mEditText!!.requestFocus()
            inputManager!!.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED)
        } else {
            inputManager!!.hideSoftInputFromWindow(mEditText!!.windowToken, 0)
        }
    }

    /**
     * Removes the given number of strokes from the selected note, then refreshes the revert button
     * and the menu.
     */
    private fun undoDraw(strokeCount: Int) {
        if (mSelectedNote != null) mSelectedNote!!.undo(this@BoardActivity, strokeCount)
        updateUndo()
    }

    /**
     * Restores a removed note in memory and on the layout. It is written to storage with the next
     * writeNotes, such as the one in onPause.
     */
    private fun undoRemoveNote(note: NoteView) {
        note.loadBitmap(this@BoardActivity, false, true, false)
        addNote(note)
    }

    /**
     * Reloads the background only when none is cached or force is set. The notes are always placed
     * again afterwards.
     */
    private fun updateBackground(force: Boolean) {
        if (mBg == null || force) mBg = mBoard!!.getBackgroundBitmap(this@BoardActivity)
        if (mBg != null) mBgView!!.setImageBitmap(mBg)
        updateNoteLocations()
    }

    /**
     * Replaces the brush view at its mirrored position with a new one, so the icon shows the
     * brush's new colour or width.
     */
    private fun updateBrushView(brush: DrawBrush, index: Int) {
        val toolIndex = getToolIndex(index, mToolsBottomView!!.childCount)
        mToolsBottomView!!.removeViewAt(toolIndex)
        mToolsBottomView!!.addView(createBrushView(brush, index), toolIndex,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Styles the text field from the open note's text brush. The text size scales with the field's
     * height: maxSize = height / 10.5, so a 630-pixel field gives 60, and a brush width of 12
     * gives 60 px text while a width of 6 gives 30 px.
     */
    private fun updateEditText() {
        if (mSelectedNote == null) return
        val note = mSelectedNote!!.note
        val brush = note?.textBrush
        brush ?: return
        mEditText?.setTextColor(brush.color)
        // The cursor drawable can only be set from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) mEditText?.textCursorDrawable = ColorDrawable(brush.color)
        val maxSize = mEditText!!.height / 10.5f
        mEditText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, brush.width * maxSize / 12f)
    }

    /**
     * Shows the text field for the text brush and hides it, with the keyboard, for any other
     * brush.
     */
    private fun updateEditTextState() {
        if (isTypeBrush()) {
            mEditText!!.visibility = View.VISIBLE
            // Posted, because the field's height is only known after layout, and updateEditText
            // divides that height.
            mEditText!!.post { updateEditText() }
        } else {
            mEditText!!.visibility = View.GONE
            showKeyboard(false)
        }
    }

    private fun updateName() {
        val nameTextView = findViewById<TextView>(R.id.action_board_name)
        nameTextView.text = mBoard!!.name
    }

    /**
     * Only the selected note uses the current animation scale; all others are placed at rest.
     */
    private fun updateNoteLocations() {
        for (note in mBoard!!.notes) {
            note.updateLocation(this@BoardActivity, mBoardLayout!!,
                    mAnimInterpolator.getInterpolation(if (mSelectedNote == note) mScale else 0f))
        }
    }

    /**
     * Enabled only when a note is selected and can undo.
     */
    private fun updateRevert() {
        val revertView = findViewById<View>(R.id.action_board_button_revert)
        revertView.isEnabled = mSelectedNote?.note?.canUndo() ?: false
    }

    /**
     * Uses the decor view's visible frame, which leaves out areas such as the status bar, so note
     * fractions map onto the area actually shown.
     */
    private fun updateScreenSize() {
        val window = this@BoardActivity.window
        val rect = Rect()
        window.decorView.getWindowVisibleDisplayFrame(rect)
        mScreenWidth = rect.width()
        mScreenHeight = rect.height()
    }

    /**
     * Saves and returns a snapshot only when one is due, and clears the flag. With no pending
     * change it returns null.
     */
    private fun updateSnapshots(): Bitmap? {
        val board = mBoard!!
        val bg = mBg
        return if (mSaveSnapshot) {
            mSaveSnapshot = false
            BoardRenderer.saveSnapshot(this@BoardActivity, bg, board)
        } else null
    }

    /**
     * Tints the note stack with the current note colour. It needs the mStackBitmap set in
     * onCreate.
     */
    private fun updateStack() {
        // Copies before drawing, so the stored untinted image is never changed.
        val bitmap = mStackBitmap!!.copy(Bitmap.Config.ARGB_8888, true)
        val color = BrushDefaults.NOTE_COLORS[mNoteColorIndex]
        val canvas = Canvas(bitmap)
        canvas.drawColor(color, PorterDuff.Mode.MULTIPLY)
        mStack!!.setImageBitmap(bitmap)
    }

    /**
     * Shows the check mark on the buttons that match the selected brush's current colour or width.
     * Each button's id gives its index, read the same way as in createToolButton.
     */
    private fun updateToolButtons(layout: ViewGroup) {
        val curBrush = getSelectedBrush() ?: return
        for (i in 0 until layout.childCount) {
            val frame = layout.getChildAt(i)
            val buttonIndex = frame.id
            val checkView = frame.findViewById<View>(SELECTED_BUTTON_ID)
            if (checkView != null) {
                // Both a colour and a size button can be checked at once, one in each group.
                val visible: Boolean = if (buttonIndex < curBrush.colors.size) {
                    curBrush.colors[buttonIndex] == curBrush.color
                } else {
                    curBrush.sizes[buttonIndex - curBrush.colors.size] == curBrush.width
                }
                checkView.visibility = if (visible) View.VISIBLE else View.GONE
            }
        }
    }

    private fun updateUndo() {
        updateRevert()
        invalidateOptionsMenu()
    }

    /**
     * Counterpart of readPreferences. The brush list may include the open note's text brush that
     * createToolsTop swapped in.
     */
    private fun writePreferences() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this@BoardActivity)
        val editor = prefs.edit()
        editor.putInt(KEY_NOTE_COLOR, mNoteColorIndex)
        // The whole brush list is stored as one JSON array.
        editor.putString(KEY_BRUSHES, gson.toJson(mBrushes))
        editor.putInt(KEY_SELECTED_BRUSH, mSelectedBrushIndex)
        editor.apply()
    }

    /**
     * Handles three results: preferences that changed the background, a custom background image
     * (request 900), and the fallback image picker.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the result code 200 reloads the background.
        if (requestCode == REQ_PREFERENCES && resultCode == 200) {
            updateBackground(true)
            setChanged(false)
        } else if (requestCode == 900) {
            // A cancelled pick or one with no data leaves the background as it is.
            if (resultCode == RESULT_OK && data != null) {
                val board = mBoard!!
                val listener = object : BackgroundImportCallback {
                    override fun completed(success: Boolean) {
                        if (!success) {
                            Toast.makeText(this@BoardActivity, R.string.bg_load_error,
                                    Toast.LENGTH_LONG).show()
                        } else {
                            setBackgroundId(Board.BG_CUSTOM)
                        }
                    }
                }
                // A progress dialog that cannot be dismissed stays up while the background is
                // imported on its own thread.
                val dialog = ProgressDialog.show(this@BoardActivity, getString(R.string.app_name),
                        getString(R.string.bg_loading), true)
                dialog.setCancelable(false)
                // Leaves the import and the dialog to CustomBackgroundSaver; the result arrives
                // through completed.
                Thread(CustomBackgroundSaver(this@BoardActivity, board, data, listener, dialog)).start()
            }
        } else if (requestCode == REQ_PICK_IMAGE) {
            // Any result other than OK, or no data, re-runs onNoteOpened instead of applying a
            // photo.
            if (resultCode == RESULT_OK) onImagePicked(data?.data)
            else {
                onNoteOpened()
            }
        }
    }

    /**
     * Back closes an open note first. On the board it saves a fresh snapshot if one is due, then
     * finishes through the shared-element return transition.
     */
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        if (isNoteOpen) {
            closeNote()
            return
        }
        // A snapshot is due after any setChanged call, including one made before an earlier
        // onPause.
        val bitmap = updateSnapshots()
        if (bitmap != null) {
            // Overrides a RESULT_LIST set by the home item just before, so callers learn of
            // changes.
            setResult(RESULT_CHANGED)
            BoardUtils.setBoardBitmap(mBoard!!, bitmap)
            mBgAnimView!!.setImageBitmap(bitmap)
        }
        // The return transition is prepared only when the activity was started with transitions;
        // KEY_TRANSITION defaults to true.
        val startTransition = intent.getBooleanExtra(KEY_TRANSITION, true)
        if (startTransition) replaceBgWithSnapshot()
        supportFinishAfterTransition()
    }

    /**
     * Binds the views, loads the board named by KEY_ID and its notes, scales the stack images, and
     * prepares the enter transition on first start. The views must be found before readPreferences
     * and readNotes, which reach the tool rows and the board layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fr_board)
        mSizeProvider = DisplayHelper(this@BoardActivity)
        mStack = findViewById(R.id.action_board_stack)
        mActionsView = findViewById(R.id.action_board_actions_menu)
        mToolsRoot = findViewById(R.id.action_board_tools_root)
        // The tool rows are looked up before readPreferences, whose selectBrush call reads them.
        mToolsBottomView = findViewById(R.id.action_board_tools_bottom)
        mToolsTopView = findViewById(R.id.action_board_tools_top)
        mStackFrame = findViewById(R.id.action_board_stack_frame)
        mEditText = findViewById(R.id.action_board_edit_text)
        mEditText!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                if (mSelectedNote != null) {
                    val note = mSelectedNote!!.note
                    note?.text = editable.toString()
                }
                setChanged(true)
            }

            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        mEditText!!.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    showKeyboard(false)
                    return true
                }
                return false
            }
        })
        // The screen size must be known before notes are placed.
        updateScreenSize()
        mBoards = Boards.getInstance(this@BoardActivity, get<Gson>())
        // A missing or unknown id finds no board and the activity finishes at once.
        val boardId = intent.getIntExtra(KEY_ID, -1)
        val board = mBoards!!.getBoard(boardId)
        if (board == null) {
            finish()
            return
        } else {
            mBoard = board
        }
        // Must run after the tool rows are found and before any note is opened.
        readPreferences()
        mBgView = findViewById(R.id.action_board_bg_image_view)
        mBgAnimView = findViewById(R.id.action_board_bg_anim_image_view)
        mBoardLayout = findViewById(R.id.action_board_layout)
        // Needs mBoardLayout, which is set just above.
        readNotes()
        updateBackground(false)
        // Callbacks from the photo overlay: a taken picture is stored on the selected note and the
        // tools are shown; a removal deletes the note and sets the target scale to 0 without
        // animating.
        val listener: BoardPhotoListener = object : BoardPhotoListener {
            override fun onSetPicture(picture: Bitmap) {
                if (mSelectedNote != null) {
                    savePhoto(mSelectedNote!!, picture)
                    mSelectedNote!!.loadBitmap(this@BoardActivity, true, true, false)
                    mToolsRoot!!.visibility = View.VISIBLE
                }
            }

            override fun onRemoved() {
                if (mSelectedNote != null) removeNote(mSelectedNote!!)
                // Sets the target directly, so isNoteOpen turns false at once.
                mTargetScale = 0f
            }

            override fun pickImage() {
                this@BoardActivity.pickImage()
            }
        }
        mPhoto = PhotoOverlay(this@BoardActivity, mBoardLayout!!, listener)
        val toolbar = findViewById<Toolbar>(R.id.action_board_toolbar)
        setSupportActionBar(toolbar)
        mActionBar = supportActionBar!!
        mActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME or ActionBar.DISPLAY_HOME_AS_UP)
        updateName()
        // All board gestures go through mTouchListener.
        mBoardLayout!!.setOnTouchListener(mTouchListener)
        var placeholder = BitmapFactory.decodeResource(this.resources, R.drawable.board_image_note)
        mPlaceholderNoteBitmap = placeholder
        if (placeholder != null) {
            val buttonSize = mSizeProvider!!.computeDialogWidth(false)
            if (buttonSize < placeholder.width / 2) placeholder = Bitmap.createScaledBitmap(placeholder, placeholder.width / 2,
                    placeholder.height / 2, true)
            if (buttonSize != placeholder.width)
                Bitmap.createScaledBitmap(placeholder, buttonSize,
                    placeholder.height * buttonSize / placeholder.width, true)
        }
        var bitmap = BitmapFactory.decodeResource(this.resources, R.drawable.stack)
        // Stack images are scaled by computeDialogWidth(false) / computeDialogWidth(true). Multiplying before
        // the integer division keeps precision. For example, 200 * 150 / 300 gives 100 px.
        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width * mSizeProvider!!.computeDialogWidth(false) / mSizeProvider!!.computeDialogWidth(true),
            bitmap.height * mSizeProvider!!.computeDialogWidth(false) / mSizeProvider!!.computeDialogWidth(true), true)
        mStackBitmap = bitmap
        // The shadow and camera images are scaled by the same ratio as the stack.
        bitmap = BitmapFactory.decodeResource(this.resources, R.drawable.board_camera_shadow)
        bitmap = Bitmap.createScaledBitmap(bitmap,
                bitmap.width * mSizeProvider!!.computeDialogWidth(false) / mSizeProvider!!.computeDialogWidth(true),
                bitmap.height * mSizeProvider!!.computeDialogWidth(false) / mSizeProvider!!.computeDialogWidth(true), true)
        val shadowView = findViewById<ImageView>(R.id.action_board_stack_shadow)
        shadowView.setImageBitmap(bitmap)
        mPhotoStack = findViewById(R.id.action_board_stack_camera)
        bitmap = BitmapFactory.decodeResource(this.resources, R.drawable.camera)
        bitmap = Bitmap.createScaledBitmap(bitmap,
                bitmap.width * mSizeProvider!!.computeDialogWidth(false) / mSizeProvider!!.computeDialogWidth(true),
                bitmap.height * mSizeProvider!!.computeDialogWidth(false) / mSizeProvider!!.computeDialogWidth(true), true)
        mPhotoStack!!.setImageBitmap(bitmap)
        // Runs the enter preparation only on the first create for this intent with transitions on.
        val startPostponedTransition = (intent.getBooleanExtra(KEY_TRANSITION, true) && !intent.getBooleanExtra(KEY_TRANSITION_FINISHED, false))
        if (startPostponedTransition) {
            // Marks the intent, so a later onCreate that sees the same intent skips the
            // transition.
            intent.putExtra(KEY_TRANSITION_FINISHED, true)
            replaceBgWithSnapshot()
        }
    }

    /**
     * Acts on the note tagged by openActionsMenu, not on mSelectedNote.
     */
    fun onMoveClick(v: View) {
        val note = mActionsView!!.tag as NoteView
        moveNote(note)
        closeActionsMenu()
    }

    /**
     * Note items act on mSelectedNote and do nothing without one. super is called for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Set before onBackPressed, which may replace it with RESULT_CHANGED.
                setResult(RESULT_LIST)
                onBackPressed()
            }
            MENU_EDIT_ID -> BoardNameDialog.show(
                    this@BoardActivity,
                    R.string.background,
                    object : BackgroundPickerListener {
                override fun onCompleted() {
                    mBoards!!.save(this@BoardActivity)
                    updateName()
                    setChanged(false)
                }

                override fun onBackgroundSet(backgroundId: Int) {
                    // A negative id asks for a gallery image as the custom background; the result
                    // comes back as request 900.
                    if (backgroundId < 0) {
                        startActivityForResult(Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                                900)
                    } else {
                        setBackgroundId(backgroundId)
                    }
                }
            }, mBoard!!)
            MENU_NOTE_COLOR_ID -> if (mSelectedNote != null) {
                pickNoteColor(mSelectedNote!!.note)
            }
            MENU_REMOVE_ADS_ID -> if (mBilling != null) {
                if (!mBilling!!.purchase(this@BoardActivity, "full")) {
                    Toast.makeText(this@BoardActivity, "Billing not supported", Toast.LENGTH_LONG).show()
                }
            } else {
                Toast.makeText(this@BoardActivity, "Billing not supported", Toast.LENGTH_LONG).show()
            }
            // The copy gets a new id from the board and is placed near the original; closeNote
            // then shrinks the open original.
            MENU_COPY_NOTE_ID -> if (mSelectedNote != null) {
                val note = mSelectedNote!!
                val newNote = NoteView(
                        Note(mBoard!!.id, mBoard!!.getNewNoteId()))
                newNote.set(this@BoardActivity, note)
                val copy = newNote.note
                // The copy is shifted 0.03 of the screen toward the interior: right unless copy.x
                // is within 0.06 of the right edge, and up unless copy.y is within 0.06 of the
                // top.
                copy.x = (note.note.x + if (copy.x < 1 - 0.03f * 2) 0.03f else -0.03f)
                copy.y = (note.note.y + if (copy.y > 0.03f * 2) -0.03f else 0.03f)
                // The copy is added to memory and the layout; it is written with the next
                // writeNotes.
                newNote.loadBitmap(this@BoardActivity, false, true, false)
                addNote(newNote)
                setChanged(true)
                Snackbar.make(mBoardLayout!!, R.string.note_copied, Snackbar.LENGTH_LONG).show()
                closeNote()
            }
            MENU_SHARE_NOTE_ID -> if (mSelectedNote != null) BoardUtils.shareNote(this@BoardActivity, mBoard!!, mSelectedNote!!)
            MENU_ABOUT_ID -> BoardUtils.showAbout(this@BoardActivity)
            MENU_DELETE_BOARD_ID -> confirmDeleteBoard()
            // Renders the board at the full display size and shares it as a PNG named from the id,
            // e.g. id 7 gives board07.png.
            MENU_SHARE_BOARD_ID -> {
                val board = mBoard!!
                val displayHelper = DisplayHelper(this@BoardActivity)
                val metrics = displayHelper.metrics
                val bg = board.getBackgroundBitmap(this@BoardActivity)
                val bitmap = BoardRenderer.createBoardSnapshot(this@BoardActivity, board, metrics.widthPixels, metrics.heightPixels, bg, 255, 1f, 1f)
                BoardUtils.shareBitmap(this@BoardActivity, bitmap, String.format(Locale.US, "board%02d.png", board.id), "Share board")
            }
            // The undo item removes one stroke, like the revert button.
            MENU_UNDO_ID -> undoDraw(1)
            MENU_DELETE_NOTE_ID -> if (mSelectedNote != null) {
                removeUserNote(mSelectedNote!!)
            }
            MENU_NOTE_TRANSFER_ID -> if (mSelectedNote != null) {
                moveNote(mSelectedNote!!)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Saves brushes, notes, a pending snapshot and the open note's index. The photo layout is
     * taken off the board so it is built again on return.
     */
    override fun onPause() {
        super.onPause()
        writePreferences()
        mBoard!!.writeNotes(this@BoardActivity)
        // The changed flag stays set, so going back still reports the board as changed.
        if (mSaveSnapshot) BoardRenderer.saveSnapshot(this@BoardActivity, mBg, mBoard!!)
        val photo = mPhoto!!
        mBoardLayout!!.removeView(photo.photoLayout)
        photo.photoLayout = null
        // Runs while mSelectedNote and mTargetScale still show the open note.
        saveOpenNote()
    }

    /**
     * Rebuilt from scratch each time the menu is invalidated: note items while a note is open,
     * board items otherwise. Any open actions menu is dismissed.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        closeActionsMenu()
        menu.clear()
        val note = mSelectedNote?.note
        if (mSelectedNote != null && note != null && isNoteOpen) {
            var addItem = menu.add(0, MENU_NOTE_COLOR_ID, 2, R.string.note_color)
            // Negative colour indexes, used for photo notes, cannot be recoloured.
            addItem.isEnabled = note.colorIndex >= 0
            addItem = menu.add(0, MENU_NOTE_TRANSFER_ID, 2, R.string.note_move)
            // Moving needs another board.
            addItem.isEnabled = mBoards!!.size > 1
            addItem = menu.add(0, MENU_COPY_NOTE_ID, 2, R.string.note_copy)
            addItem = menu.add(0, MENU_SHARE_NOTE_ID, 2, R.string.note_share)
            addItem = menu.add(0, MENU_UNDO_ID, 2, R.string.note_undo)
            addItem.setIcon(R.drawable.ic_undo).isEnabled = note.canUndo()
            addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            addItem = menu.add(0, MENU_DELETE_NOTE_ID, 2, R.string.note_remove)
            addItem.setIcon(R.drawable.ic_lock_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        } else {
            var addItem = menu.add(0, MENU_EDIT_ID, 2, R.string.background)
            addItem = menu.add(0, MENU_SHARE_BOARD_ID, 2, R.string.board_share)
            addItem = menu.add(0, MENU_DELETE_BOARD_ID, 2,
                    R.string.delete_board)
            addItem.setIcon(android.R.drawable.ic_menu_delete)
            // The remove-ads item is offered only when canPurchase allows it.
            if (canPurchase())
                addItem = menu.add(0, MENU_REMOVE_ADS_ID, 2, R.string.menu_remove_ads)
            addItem = menu.add(0, MENU_ABOUT_ID, 20, R.string.about)
            addItem.setIcon(android.R.drawable.ic_menu_help)
        }
        updateRevert()
        return true
    }

    /**
     * Removes the note tagged by the actions menu, with the undo snackbar.
     */
    fun onRemoveClick(v: View) {
        val note = mActionsView!!.tag as NoteView
        removeUserNote(note)
        closeActionsMenu()
    }

    /**
     * When the camera permission is granted, the photo overlay is attached to the selected note.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                       permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // An empty grant array, as after a cancelled request, counts as denied.
            REQ_CAMERA_PERMISSIONS -> if ((grantResults.size > 0 &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED) && mSelectedNote != null) mPhoto!!.attachPhoto(mSelectedNote!!)
        }
    }

    /**
     * Re-reads size and preferences, retints the stack, turns note positions when the orientation
     * differs from the board's stored one, and finally reopens the note saved in onPause.
     */
    override fun onResume() {
        super.onResume()
        // Must come before the orientation test, which reads the new size.
        updateScreenSize()
        // Reloads the brushes, so changes made elsewhere take effect here.
        readPreferences()
        updateStack()
        val isLandscape = this.isLandscape
        if (isLandscape != mBoard!!.landscape) {
            for (note in mBoard!!.notes) {
                flipNoteCoordinates(note)
                note.updateLocation(this@BoardActivity, mBoardLayout!!, 0f)
            }
            // The board now records the current orientation, so the next resume only turns notes
            // again after a real change.
            mBoard!!.landscape = isLandscape
        }
        updateAdsState()
        // Runs last, after positions are corrected, so the reopened note starts from its right
        // spot.
        loadOpenNote()
    }

    fun onRevertClick(v: View) {
        undoDraw(1)
    }

    /**
     * Copies the note onto the chosen board under a new id from that board, writes that board and
     * refreshes its snapshot, then closes and removes the original here.
     */
    override fun onSelectedBoard(board: Board) {
        // From the actions menu no note stays selected: the note is the one the menu was opened on.
        val selectedNote = mSelectedNote ?: mActionsView?.tag as? NoteView ?: return
        // Loads the target's stored notes first, so writing it keeps the notes already there.
        board.readNotes(this@BoardActivity)
        val note = NoteView(Note(board.id, board.getNewNoteId()))
        note.set(this@BoardActivity, selectedNote)
        board.notes.add(note)
        board.writeNotes(this@BoardActivity)
        closeNote()
        // Removal here also writes this board and marks it changed.
        removeNote(selectedNote)
        Snackbar.make(mBoardLayout!!, R.string.note_moved, Snackbar.LENGTH_LONG).show()
        BoardRenderer.saveSnapshot(this@BoardActivity, board.getBackgroundBitmap(this@BoardActivity), board)
    }

    /**
     * Sets the new colour index, then clears the cached bitmap and reloads it, so the note is
     * drawn in that colour.
     */
    override fun onSelectedNoteColor(colorIndex: Int) {
        if (mSelectedNote == null) return
        mSelectedNote!!.note.colorIndex = colorIndex
        mSelectedNote!!.clearBitmap()
        mSelectedNote!!.loadBitmap(this@BoardActivity, true, true, false)
    }

    /**
     * Shares the note tagged by the actions menu.
     */
    fun onShareClick(v: View) {
        val note = mActionsView!!.tag as NoteView
        BoardUtils.shareNote(this@BoardActivity, mBoard!!, note)
        closeActionsMenu()
    }

    /**
     * Places the notes again once the window has focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        updateNoteLocations()
    }

    /**
     * Makes the note the selection and, unless a note is already open, hides the stacks and the
     * ad, shows the tools and animates the note to full size. The tools are set up when the
     * animation ends.
     */
    fun openNote(note: NoteView) {
        mSelectedNote = note
        // When a note is already open, only mSelectedNote changes.
        if (!isNoteOpen) {
            if (mActionsView != null) mActionsView!!.tag = note
            note.loadBitmap(this@BoardActivity, true, true, true)
            note.bringToTop(mBoardLayout!!)
            note.onNoteAnimation()
            // The bottom row is built once, on the first open.
            if (mToolsBottomView!!.childCount == 0) createTools()
            val selectedBrush = getSelectedBrush()
            if (selectedBrush != null) createToolsTop(selectedBrush)
            mStackFrame!!.startAnimation(AnimationUtils.loadAnimation(this@BoardActivity, R.anim.anim_out))
            mToolsRoot!!.startAnimation(AnimationUtils.loadAnimation(this@BoardActivity, R.anim.anim_in))
            hideAd()
            // Opens at 0.1 per tick, about 200 ms with animations on.
            animateNote(1f, 0.1f)
            val moveButton = findViewById<View>(R.id.action_board_button_move)
            moveButton.isEnabled = mBoards!!.size > 1
            updateUndo()
        }
    }

    /**
     * Gives other code access to the photo-picker launcher registered above.
     */
    fun getPickMedia(): ActivityResultLauncher<PickVisualMediaRequest> {
        return pickMedia
    }

    /**
     * Looks up a brush's view by comparing each view's brush with ==, so DrawBrush equality
     * decides the match.
     */
    private fun getBrushView(brush: DrawBrush): BrushView? {
        for (index in 0 until mToolsBottomView!!.childCount) {
            val brushView = getBrushView(index)
            if (brushView?.brush == brush) return brushView
        }
        return null
    }

    companion object {
        /**
         * Key in the activity's own preferences for the open note's index. The other KEY_
         * constants are preference keys or intent extras.
         */
        const val KEY_OPEN_NOTE_INDEX = "open_note_index"
        private const val KEY_NOTE_COLOR = "NoteColor"
        private const val KEY_BRUSHES = "Brushes-1"
        private const val KEY_SELECTED_BRUSH = "SelectedBrush"
        private const val REQ_PREFERENCES = 300
        const val REQ_CAMERA_PERMISSIONS = 302
        const val KEY_TRANSITION = "transition"
        private const val KEY_TRANSITION_FINISHED = "transition_finished"
        const val KEY_ID = "id"
        /**
         * Result codes returned to the caller: RESULT_REMOVED after the delete confirmation,
         * RESULT_CHANGED when a snapshot was saved, RESULT_LIST from the home item.
         */
        const val RESULT_REMOVED = 500
        const val RESULT_CHANGED = 501
        const val RESULT_LIST = 502
        private const val REQ_PICK_IMAGE = 301
        /**
         * Option menu ids. Each must differ from the others, since onOptionsItemSelected
         * dispatches on them.
         */
        private const val MENU_EDIT_ID = 4
        private const val MENU_ABOUT_ID = 2
        private const val MENU_DELETE_NOTE_ID = 3
        private const val MENU_DELETE_BOARD_ID = 5
        private const val MENU_REMOVE_ADS_ID = 6
        private const val MENU_SHARE_BOARD_ID = 9
        private const val MENU_COPY_NOTE_ID = 8
        private const val MENU_SHARE_NOTE_ID = 7
        private const val MENU_NOTE_COLOR_ID = 10
        private const val MENU_UNDO_ID = 11
        private const val MENU_NOTE_TRANSFER_ID = 12
        /**
         * Move threshold in touch pixels; it is compared squared against squared distances.
         */
        private const val MIN_MOVE = 10.0f
        /**
         * Values for mPressedStackId.
         */
        private const val StackNone = 0
        private const val StackNote = 1
        private const val StackCamera = 2
        /**
         * Id of the check mark inside each tool button. It lies above the button ids, which start
         * at 0.
         */
        @SuppressLint("ResourceType")
        @IdRes
        private const val SELECTED_BUTTON_ID = 10000

        /**
         * Static entry points that forward to the activity's members.
         */
        @JvmStatic
        fun invokeUpdateEditTextState(activity: BoardActivity) = activity.updateEditTextState()

        @JvmStatic
        fun createSizePointBitmap(activity: BoardActivity): Bitmap = BitmapFactory.decodeResource(activity.resources, R.drawable.size_point)

        @JvmStatic
        fun createSizeTextBitmap(activity: BoardActivity): Bitmap = BitmapFactory.decodeResource(activity.resources, R.drawable.size_text)

        /**
         * Confirms the board deletion by finishing with RESULT_REMOVED through the return
         * transition.
         */
        @JvmStatic
        fun invokeConfirmDeleteBoard(activity: BoardActivity, dialog: DialogInterface, which: Int) {
            activity.setResult(RESULT_REMOVED)
            activity.supportFinishAfterTransition()
        }

        /**
         * Undo action for a removed note: puts the note back on the board.
         */
        @JvmStatic
        fun invokeRemoveUserNoteClick(activity: BoardActivity, note: NoteView, v: View) = activity.undoRemoveNote(note)

        /**
         * Forwards a top-row click to onToolButtonClick.
         */
        @JvmStatic
        fun invokeCreateToolButtonClick(activity: BoardActivity, brush: DrawBrush, root: ViewGroup, v: View) = activity.onToolButtonClick(brush, root, v)
    }
}
