package com.quanevex.postit.board

import android.graphics.Bitmap

/**
 * Told by the photo overlay (camera.PhotoOverlay) what happens to the open photo note.
 */
interface BoardPhotoListener {
    /**
     * A picture was taken or picked and drawn on the note.
     */
    fun onSetPicture(picture: Bitmap)

    /**
     * The photo note was discarded.
     */
    fun onRemoved()

    /**
     * The gallery was asked for a picture.
     */
    fun pickImage()
}
