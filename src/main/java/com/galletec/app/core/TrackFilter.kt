package com.galletec.app.core

/**
 * Pure, Android-free post-processing of tracks:
 *  1. Drop tracks that are too short to be a real, stable face (transient false
 *     detections) — but keep very large/confident ones ("brief exposure").
 *  2. Convert face boxes to head boxes (face + hair/neck/ears coverage).
 *  3. Gap-fill each surviving track between its detections and hold the outer
 *     positions across the padding window — so coverage is CONTINUOUS (no gaps).
 *  4. Expand by a margin so blur hides the face edges.
 */
object TrackFilter {

    /**
     * @return per-frame list of blur boxes for locked tracks. A track redacts
     *   frames [first-pad, last+pad] (continuous via linear interpolation + hold).
     */
    fun process(
        tracks: List<Track>,
        totalFrames: Int,
        padFrames: Int = 5,
        minTrackFrames: Int = 3,
        margin: Float = 0.25f,
        headMode: Boolean = true,
        briefConf: Float = 0.8f,
        briefMinDiagonal: Float = 60f,
    ): Array<ArrayList<BlurBox>> {
        // One list per frame, so frames with no tracks still have an empty entry and frame f maps
        // to index f.
        val perFrame = Array(totalFrames) { ArrayList<BlurBox>(2) }
        for (t in tracks) {
            // Drop only fleeting, low-confidence blips. A track with one very large,
            // confident hit survives even with a short span; its gaps are still
            // filled below.
            val briefOk = t.peakScore >= briefConf && t.avgDiagonal >= briefMinDiagonal
            if (t.span >= minTrackFrames || briefOk) {
                val frames = t.boxes.keys.sorted()
                // boxAt calls first()/last() on these keys, which throw on an empty list, so a
                // track with no boxes is skipped.
                if (frames.isEmpty()) continue
                // Padding is clamped to the video, e.g. firstFrame 2 with pad 5 gives lo 0, not
                // -3.
                val lo = maxOf(0, t.firstFrame - padFrames)
                val hi = minOf(totalFrames - 1, t.lastFrame + padFrames)
                for (f in lo..hi) {
                    // Interpolate within the detected range; hold first/last outside it.
                    val raw = boxAt(t, frames, f) ?: continue
                    // Person tracks keep their raw box. Only face tracks are grown to head size.
                    val b = if (headMode && !t.isPerson) faceToHead(raw) else raw
                    perFrame[f].add(BlurBox(expand(b, margin)))
                }
            }
        }
        return perFrame
    }

    /** Interpolated/held box for frame [f] from the sorted detection keys. */
    private fun boxAt(t: Track, frames: List<Int>, f: Int): Detection? {
        // An exact detection wins. Interpolation only runs for frames without a key.
        t.boxes[f]?.let { return it }
        if (f < frames.first() || f > frames.last()) {
            // Outside the detected range the nearest end box is held, so padding frames repeat the
            // first or last detection.
            return t.boxes[if (f < frames.first()) frames.first() else frames.last()]
        }
        // f is not a key here, so binarySearch returns -(insertion)-1. Decoding it gives the index
        // of the next detection.
        val idx = frames.binarySearch(f).let { if (it < 0) -it - 1 else it }
        if (idx <= 0 || idx >= frames.size) return null
        val r0 = frames[idx - 1]
        val r1 = frames[idx]
        // With detections at 10 and 14, frame 11 gets w = 0.25: three quarters b0, one quarter b1.
        val w = (f - r0).toFloat() / (r1 - r0).toFloat()
        val b0 = t.boxes[r0] ?: return null
        val b1 = t.boxes[r1] ?: return null
        // Score is taken from the earlier detection, not blended.
        return Detection(
            b0.x1 * (1 - w) + b1.x1 * w,
            b0.y1 * (1 - w) + b1.y1 * w,
            b0.x2 * (1 - w) + b1.x2 * w,
            b0.y2 * (1 - w) + b1.y2 * w,
            b0.score,
        )
    }

    /** Expand a face box (width w, height h) into a head box (hair/neck/ears). */
    fun faceToHead(b: Detection): Detection {
        // Width grows 17.5% per side. Height grows 55% up and 10% down: a 100x100 face becomes
        // 135x165.
        val w = b.width; val h = b.height
        return Detection(
            b.x1 - w * 0.175f,
            b.y1 - h * 0.55f,
            b.x2 + w * 0.175f,
            b.y2 + h * 0.1f,
            b.score,
        )
    }

    /** Expand a box by [margin] about its center, emitted as a list [x1,y1,x2,y2]. */
    fun expand(b: Detection, margin: Float): List<Int> {
        val w = b.width; val h = b.height
        val cx = (b.x1 + b.x2) / 2f; val cy = (b.y1 + b.y2) / 2f
        // With margin 0.25, a 100x80 box becomes 125x100 about the same center.
        val nw = w * (1 + margin); val nh = h * (1 + margin)
        return listOf(
            maxOf(0, (cx - nw / 2f).toInt()),
            maxOf(0, (cy - nh / 2f).toInt()),
            (cx + nw / 2f).toInt(),
            (cy + nh / 2f).toInt(),
        )
    }
}
