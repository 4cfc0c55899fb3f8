/*
 * Robolectric tests that run the face and person detectors on synthetic gray bitmaps with one
 * painted rectangle. Each test checks that detections overlap that rectangle and that a plain gray
 * image yields no detections at all.
 */
package com.galletec.app.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DetectorTest {
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Builds a bitmap that is always 640 px tall and 640 px wide by default; a null color skips
     * the rectangle, leaving only the gray background.
     */
    private fun bitmap(color: Int?, l: Int, t: Int, r: Int, b: Int, width: Int = 640): Bitmap =
        Bitmap.createBitmap(width, 640, Bitmap.Config.ARGB_8888).also {
            val canvas = Canvas(it)
            canvas.drawColor(Color.GRAY)
            if (color != null) canvas.drawRect(l.toFloat(), t.toFloat(), r.toFloat(), b.toFloat(), Paint().apply { this.color = color })
        }

    /**
     * Tests overlap, not containment: a box with x1=180 and x2=200 passes against l=192 because
     * 200 > 192.
     */
    private fun inside(d: Detection, l: Int, t: Int, r: Int, b: Int) = d.x2 > l && d.x1 < r && d.y2 > t && d.y1 < b

    @Test
    fun facesFoundOnMarkedSquareOnly() {
        // Both profiles get the same images; only the model asset and input size differ.
        for (profile in listOf("accurate", "fast")) {
            val det = ScrfdDetector(context, assetName = ScrfdDetector.assetFor(profile), inputSize = ScrfdDetector.sizeFor(profile))
            val found = det.detect(bitmap(Color.GREEN, 192, 192, 320, 320))
            assertTrue(profile, found.isNotEmpty() && found.all { inside(it, 192, 192, 320, 320) })
            assertTrue(profile, det.detect(bitmap(null, 0, 0, 0, 0)).isEmpty())
        }
    }

    @Test
    fun mirroredPassMapsBackOnPortraitImage() {
        // 480 x 640 leaves 160 px of padding right of the image in the tensor.
        val found = ScrfdDetector(context, tta = true).detect(bitmap(Color.GREEN, 300, 192, 400, 320, width = 480))
        assertTrue(found.isNotEmpty() && found.all { inside(it, 300, 192, 400, 320) })
    }

    @Test
    fun personHeadsFromTopOfMarkedBody() {
        val det = PersonDetector(context, 0.3f)
        val heads = det.detectHeads(bitmap(Color.RED, 256, 128, 384, 512))
        // Every head must overlap the painted body area.
        assertTrue(heads.isNotEmpty() && heads.all { inside(it, 256, 128, 384, 512) })
        assertTrue(det.detectHeads(bitmap(null, 0, 0, 0, 0)).isEmpty())
    }
}
