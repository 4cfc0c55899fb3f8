package com.galletec.app.media

/** All knobs for one blur job. [detectEvery]/[padFrames] matter only for video. */
data class JobOptions(
    val photo: Boolean,
    val detectEvery: Int = 2,
    val padFrames: Int = 5,
    val minTrackFrames: Int = 3,
    val headMode: String = "head",
    val margin: Float = 0.25f,
    val confThreshold: Float = 0.30f,
    val tta: Boolean = false,
    val brief: Boolean = false,
    val strength: Int = 6,
    val extraBlur: Int = 11,
    val profile: String = "accurate",  // detector model variant (see ScrfdDetector.assetFor)
    val tileScan: Boolean = true,      // photo-only: recall tiles for small/edge faces
    // Optional user-painted blur regions (pixel [x1,y1,x2,y2] boxes in the original image).
    val regions: List<List<Int>>? = null,
)
