package com.galletec.app.media

import com.galletec.app.core.PersonDetector
import com.galletec.app.core.ScrfdDetector

/** Video pipeline: not written yet, so a video job fails with a clear message. */
class VideoBlurrer(private val detector: ScrfdDetector, private val personDetector: PersonDetector?) {
    data class Options(
        val detectEvery: Int, val padFrames: Int, val minTrackFrames: Int, val margin: Float,
        val headMode: String, val briefConf: Float, val briefMinDiagonal: Float,
        val strength: Int, val extraBlur: Int,
    )

    fun process(
        input: MediaSource,
        outPath: String,
        options: Options,
        onProgress: (Float, String) -> Unit,
        isCancelled: () -> Boolean,
    ): Unit = throw UnsupportedOperationException("video blurring is not available yet")
}
