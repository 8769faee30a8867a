package app.di.setup

import com.quanevex.postit.R

/**
 * Preset colours and sizes of the drawing brushes, the note tints and the stock board
 * backgrounds. Sizes are in units of a 300 px wide note.
 */
object BrushDefaults {
    /**
     * The 6 note tints, multiplied over the white note.
     */
    val colors = intArrayOf(
        0xFFFFF475.toInt(), // yellow
        0xFFFFB3C8.toInt(), // pink
        0xFFAEDDF7.toInt(), // blue
        0xFFC5EFA0.toInt(), // green
        0xFFFFCC80.toInt(), // orange
        0xFFD7B8F2.toInt()  // violet
    )

    val NOTE_COLORS: IntArray
        get() = colors

    val penColors = intArrayOf(
        0xFF000000.toInt(), // black
        0xFF1A3FB4.toInt(), // blue
        0xFFD01B1B.toInt(), // red
        0xFF1E8A2E.toInt(), // green
        0xFF7A3FB0.toInt(), // violet
        0xFF8A5A2B.toInt()  // brown
    )

    /**
     * Highlighter (type 3) colours; DrawBrush draws them at half opacity.
     */
    val highlighterColors = intArrayOf(
        0xFFFF5FA2.toInt(), // pink
        0xFF52E052.toInt(), // green
        0xFFFFF200.toInt(), // yellow
        0xFF4FC3FF.toInt(), // blue
        0xFFFF9A3C.toInt(), // orange
        0xFFB97CFF.toInt()  // violet
    )

    val textColors = intArrayOf(
        0xFF000000.toInt(), // black
        0xFF1A3FB4.toInt(), // blue
        0xFFD01B1B.toInt(), // red
        0xFF1E8A2E.toInt(), // green
        0xFF7A3FB0.toInt(), // violet
        0xFFFFFFFF.toInt()  // white
    )

    val penSizes = floatArrayOf(2f, 5f, 10f)

    val highlighterSizes = floatArrayOf(6f, 10f, 14f)

    val eraserSizes = floatArrayOf(5f, 10f, 15f)

    /**
     * Text sizes; 12 fills the text height of the note (BoardActivity.updateEditText).
     */
    val textSizes = floatArrayOf(6f, 9f, 12f)

    /**
     * The 7 stock backgrounds, in the order of R.array.themes (whose last entry is the custom
     * image).
     */
    val BG_IMAGES = intArrayOf(
        R.drawable.bg_board_0,
        R.drawable.bg_board_1,
        R.drawable.bg_board_2,
        R.drawable.bg_board_3,
        R.drawable.bg_board_4,
        R.drawable.bg_board_5,
        R.drawable.bg_board_6
    )
}
