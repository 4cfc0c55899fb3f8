package com.galletec.app.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect

/**
 * Classic pixelation: shrink the box into a small buffer, then stretch it back to full size.
 * [strength] = width of the small block buffer in px (bigger = more, smaller blocks). [extraBlur]=0
 * (toggle off) -> hard edges AND no pre-blurring (pure pixelation); > 0 -> filtered (blocks smoothed).
 */
object BlurEffect {
    fun applyToBitmap(
        source: Bitmap,
        box: List<Int>,
        strength: Int = 6,
        extraBlur: Int = 11,
    ): Bitmap {
        // An immutable source is copied so it can be drawn into. If the copy fails, the source
        // comes back untouched and unblurred.
        val bitmap = if (source.isMutable) source else (source.copy(Bitmap.Config.ARGB_8888, true) ?: return source)
        val (w, h) = bitmap.width to bitmap.height
        val x1 = box[0].coerceIn(0, w); val y1 = box[1].coerceIn(0, h)
        val x2 = box[2].coerceIn(0, w); val y2 = box[3].coerceIn(0, h)
        val rw = x2 - x1; val rh = y2 - y1
        // The box is clamped to the bitmap first. A region narrower or shorter than 2 px after
        // clamping is left as is.
        if (rw < 2 || rh < 2) return bitmap
        val sw = strength.coerceAtLeast(1)
        // Block height follows the box aspect. For example, strength 6 on a 120x60 box gives a 6x3
        // buffer.
        val sh = (strength.toFloat() * rh / rw).toInt().coerceAtLeast(1)
        val small = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888)
        val filterBits = extraBlur > 0
        // With filtering off, both draws are nearest-neighbour, so the blocks keep hard edges.
        val p = Paint().apply { isFilterBitmap = filterBits; isAntiAlias = filterBits }
        Canvas(small).drawBitmap(bitmap, Rect(x1, y1, x2, y2), Rect(0, 0, sw, sh), p) // shrink +
        Canvas(bitmap).drawBitmap(small, Rect(0, 0, sw, sh), Rect(x1, y1, x2, y2), p) // enlarge = pixels
        small.recycle()
        return bitmap
    }
}
