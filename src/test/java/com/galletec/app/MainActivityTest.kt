package com.galletec.app

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context get() = RuntimeEnvironment.getApplication()

    /** Starts the activity that the launcher intent resolves to, as the home screen does. */
    private fun launch(): MainActivity {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val info = context.packageManager.resolveActivity(launcher, 0)!!.activityInfo
        assertEquals(MainActivity::class.java.name, info.name)
        return Robolectric.buildActivity(MainActivity::class.java, launcher.setClassName(context, info.name)).setup().get()
    }

    private fun views(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)

    private fun click(activity: Activity, label: String) =
        views(activity.window.decorView).filterIsInstance<Button>().first { it.text == label }.performClick()

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done() && System.currentTimeMillis() < end) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
    }

    /** The user picks [file]; the picker's answer comes back to the activity. */
    private fun pickPhoto(activity: MainActivity, file: File) {
        click(activity, "Pick photo")
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** Start is tapped; the service the activity asked for runs and its end reaches the views. */
    private fun startJob(activity: MainActivity): BlurJob.State {
        click(activity, "Start")
        val state = runJob(shadowOf(activity).nextStartedService)
        shadowOf(Looper.getMainLooper()).idle()
        return state
    }

    private fun shown(activity: MainActivity) = (activity.result.drawable as BitmapDrawable).bitmap

    @Test
    fun pickedPhotoIsBlurredAndShown() {
        val activity = launch()
        val logo = views(activity.window.decorView).filterIsInstance<ImageView>().first()
        assertTrue(logo.isShown && logo.drawable != null)
        val input = photo(100 to 100)
        pickPhoto(activity, input)
        assertEquals("done", startJob(activity).message)
        assertTrue(squareChanged(BitmapFactory.decodeFile(input.path), shown(activity), 100, 100))
    }

    @Test
    fun reviewKeepsOnlyTheBoxesLeft() {
        val activity = launch()
        // The squares lie clear of the tile scan's tile edges, so each gets one box.
        val input = photo(160 to 20, 400 to 280)
        pickPhoto(activity, input)
        click(activity, "Review photo")
        val view = activity.boxes
        idleUntil { view.boxes.isNotEmpty() && view.width > 0 }
        assertEquals(2, view.boxes.size)
        // A tap on the first square removes its box.
        val s = view.width / 640f
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 192 * s, 52 * s, 0))
        }
        assertEquals(1, view.boxes.size)
        assertEquals("done", startJob(activity).message)
        val before = BitmapFactory.decodeFile(input.path)
        assertFalse(squareChanged(before, shown(activity), 160, 20))
        assertTrue(squareChanged(before, shown(activity), 400, 280))
    }
}
