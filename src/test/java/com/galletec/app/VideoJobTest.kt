package com.galletec.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.galletec.app.media.JobOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File

/**
 * The device's codecs are the host here: Robolectric's retriever hands out the made frames, its
 * codec passes NV12 input straight through and its muxer writes the samples back to back.
 */
@RunWith(RobolectricTestRunner::class)
class VideoJobTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val w = 320
    private val h = 240
    private val size = w * h * 3 / 2

    /** 8 black frames over 800 ms; frames 2..5 carry a green square (the stand-in face marker). */
    @Before
    fun madeVideo() {
        DataSource.setFileDescriptorTransform { _, _ -> "video" }
        ShadowMediaMetadataRetriever.addMetadata("video", MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, "8")
        ShadowMediaMetadataRetriever.addMetadata("video", MediaMetadataRetriever.METADATA_KEY_DURATION, "800")
        for (i in 0 until 8) {
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            Canvas(bmp).drawColor(Color.BLACK)
            if (i in 2..5) Canvas(bmp).drawRect(120f, 80f, 184f, 144f, Paint().apply { color = Color.GREEN })
            ShadowMediaMetadataRetriever.addFrame("video", i * 100_000L, bmp)
        }
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(size, size) { input, output -> output.put(input) })
    }

    private fun runService(): BlurJob.State {
        val input = File(context.cacheDir, "in.mp4").apply { writeText("made video") }
        val intent = BlurService.intent(context, Uri.fromFile(input).toString(), JobOptions(photo = false))
        return runJob(intent)
    }

    @Test
    fun videoJobBlursFramesWithTheSquare() {
        val state = runService()
        assertEquals("done", state.message)
        val out = state.result!!.readBytes()
        assertEquals(8 * size, out.size)
        for (i in 2..5) {
            // The made frames hold only black (Y 16) and green (Y 144); pixelation mixes them.
            val y = (80 until 144).flatMap { row -> (120 until 184).map { out[i * size + row * w + it].toInt() and 255 } }
            assertTrue("frame $i blurred", y.count { it in 30..130 } > 100)
        }
    }

    @Test
    fun cancelDuringDetectionLeavesNoOutput() {
        val service = Robolectric.buildService(BlurService::class.java).create().get()
        val cancel = Intent(context, BlurService::class.java).setAction(BlurService.ACTION_CANCEL)
        val listener: (BlurJob.State) -> Unit = {
            if (it.message.startsWith("detecting faces")) service.onStartCommand(cancel, 0, 2)
        }
        BlurJob.observe(listener)
        val state = runService()
        BlurJob.removeObserver(listener)
        assertEquals("Cancelled", state.message)
        assertEquals(null, state.result)
        assertTrue(context.cacheDir.listFiles()!!.none { it.name.startsWith("result_") })
    }
}
