package com.galletec.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BlurJobTest {
    @Test
    fun observerSeesStateThatServiceCopies() {
        val seen = mutableListOf<BlurJob.State>()
        val listener: (BlurJob.State) -> Unit = { seen += it }
        BlurJob.reset(photo = true)
        BlurJob.observe(listener)
        BlurJob.update(BlurJob.state.copy(running = false, progress = 1f, message = "done"))
        BlurJob.removeObserver(listener)
        BlurJob.update(BlurJob.state.copy(message = "later"))
        assertEquals(listOf("starting", "done"), seen.map { it.message })
        assertEquals(true, seen.last().photo)
    }
}
