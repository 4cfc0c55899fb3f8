package com.galletec.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import com.galletec.app.media.JobOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.math.abs

/** A grey photo with green squares, the stand-in models' face marker. */
fun photo(vararg at: Pair<Int, Int>): File {
    val context = RuntimeEnvironment.getApplication()
    val bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    canvas.drawColor(Color.rgb(128, 128, 128))
    for ((x, y) in at) canvas.drawRect(x.toFloat(), y.toFloat(), x + 64f, y + 64f, Paint().apply { color = Color.GREEN })
    return File(context.cacheDir, "in_${at.size}.jpg").also { f -> f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 100, it) } }
}

fun diff(a: Bitmap, b: Bitmap, x: Int, y: Int): Int {
    val p = a.getPixel(x, y); val q = b.getPixel(x, y)
    return abs(Color.red(p) - Color.red(q)) + abs(Color.green(p) - Color.green(q)) + abs(Color.blue(p) - Color.blue(q))
}

/** Starts BlurService with [intent], as the platform does, and waits for its job to end. */
fun runJob(intent: android.content.Intent): BlurJob.State {
    Robolectric.buildService(BlurService::class.java, intent).create().startCommand(0, 1)
    val end = System.currentTimeMillis() + 60_000
    while (BlurJob.state.running && System.currentTimeMillis() < end) Thread.sleep(50)
    return BlurJob.state
}

/** Whether any pixel of the 64 px square at x,y changed clearly between the photos. */
fun squareChanged(before: Bitmap, after: Bitmap, x: Int, y: Int) =
    (0 until 64).any { dy -> (0 until 64).any { dx -> diff(before, after, x + dx, y + dy) > 120 } }

@RunWith(RobolectricTestRunner::class)
class PhotoJobTest {
    private val context get() = RuntimeEnvironment.getApplication()

    private fun runService(file: File, options: JobOptions) =
        runJob(BlurService.intent(context, Uri.fromFile(file).toString(), options))

    @Test
    fun photoJobBlursMarkedSquaresOnly() {
        val input = photo(100 to 100, 400 to 250)
        val state = runService(input, JobOptions(photo = true))
        assertEquals("done", state.message)
        assertEquals(false, state.running)
        val out = state.result!!
        val before = BitmapFactory.decodeFile(input.path)
        val after = BitmapFactory.decodeFile(out.path)
        for ((x, y) in listOf(100 to 100, 400 to 250)) {
            assertTrue("square at $x,$y blurred", squareChanged(before, after, x, y))
        }
        assertTrue(diff(before, after, 10, 10) < 20 && diff(before, after, 630, 470) < 20)
    }

    @Test
    fun batchKeepsGoingPastABadItem() {
        val junk = File(context.cacheDir, "junk.jpg").apply { writeText("not an image") }
        val uris = listOf(photo(100 to 100), junk, photo(10 to 10, 300 to 300)).map { Uri.fromFile(it).toString() }
        val intent = BlurService.batchIntent(context, uris, listOf("a.jpg"), JobOptions(photo = true))
        val state = runJob(intent)
        val end = System.currentTimeMillis() + 60_000
        assertEquals("done", state.message)
        assertEquals(listOf("a.jpg", "photo_2.jpg", "photo_3.jpg"), state.batch.map { it.name })
        assertEquals(listOf(true, false, true), state.batch.map { it.result?.exists() == true })
        assertEquals("cannot decode image", state.batch[1].error)
        val nm = context.getSystemService(android.app.NotificationManager::class.java)
        // The worker posts the finished notification just after it publishes the final state.
        val posted = { shadowOf(nm).allNotifications.any { it.extras.getString("android.text") == "2 photos ready to review" } }
        while (!posted() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(posted())
    }

    @Test
    fun cancelFromNotificationEndsJob() {
        val input = photo(100 to 100)
        val cancel = android.content.Intent(context, BlurService::class.java).setAction(BlurService.ACTION_CANCEL)
        // The notification's Cancel action reaches the service while its worker runs.
        val service = Robolectric.buildService(BlurService::class.java).create().get()
        val listener: (BlurJob.State) -> Unit = {
            if (it.message == "loading image") service.onStartCommand(cancel, 0, 2)
        }
        BlurJob.observe(listener)
        val state = runService(input, JobOptions(photo = true))
        BlurJob.removeObserver(listener)
        assertEquals("Cancelled", state.message)
        assertEquals(null, state.result)
        assertTrue(context.cacheDir.listFiles()!!.none { it.name.startsWith("result_") })
    }

    @Test
    fun photoJobOnNonImageFails() {
        val junk = File(context.cacheDir, "junk.jpg").apply { writeText("not an image") }
        val state = runService(junk, JobOptions(photo = true))
        assertEquals(false, state.running)
        assertEquals("Failed: cannot decode image", state.message)
        assertEquals("cannot decode image", state.error)
        assertTrue(context.cacheDir.listFiles()!!.none { it.name.startsWith("result_") })
    }
}
