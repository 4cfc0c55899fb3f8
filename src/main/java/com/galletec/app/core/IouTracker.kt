package com.galletec.app.core

/**
 * Links per-frame detections into identity tracks (IoU) so a brief dropped detection
 * can be bridged by interpolation.
 */
class IouTracker(
    private val iouThreshold: Float = 0.3f,
    private val maxGap: Int = 12,
) {
    private val tracks = mutableListOf<Track>()
    private var nextId = 0

    /** Feed detections for a frame; each detection joins the best existing track or starts a new. */
    fun update(frame: Int, detections: List<Detection>, source: String = "face") {
        // Only tracks of the same source, seen within maxGap frames, can be extended.
        val candidates = tracks.filter { frame - it.lastFrame <= maxGap && it.source == source }
        val used = HashSet<Int>()
        for (det in detections) {
            var best: Track? = null
            // A match must beat the threshold strictly. A detection with no match starts a new
            // track.
            var bestIou = iouThreshold
            for (trk in candidates) {
                // Each track takes at most one detection per frame. Detections are handled in list
                // order.
                if (trk.id in used) continue
                val last = trk.boxes[trk.lastFrame] ?: continue
                val v = iou(det, last)
                if (v > bestIou) { bestIou = v; best = trk }
            }
            val t = best ?: Track(nextId++, source).also { tracks.add(it) }
            if (best != null) used.add(best.id)
            t.add(frame, det)
        }
    }

    /** Bridge short gaps with linearly interpolated boxes; returns all tracks. */
    fun finalize(interpolateGap: Int): List<Track> {
        for (t in tracks) {
            // Frames are sorted before any inserts, so interpolated frames are not revisited. A
            // track with one frame has no gaps.
            val frames = t.boxes.keys.sorted()
            for (i in 0 until frames.size - 1) {
                val a = frames[i]; val b = frames[i + 1]
                val gap = b - a
                // A gap of 2 to interpolateGap+1 means 1 to interpolateGap missing frames.
                if (gap in 2..(interpolateGap + 1)) {
                    val ba = t.boxes[a]!!; val bb = t.boxes[b]!!
                    for (f in a + 1 until b) {
                        // For a=10 and b=14, frame 11 gets w=0.25. The score comes from the
                        // earlier box.
                        val w = (f - a).toFloat() / gap
                        t.add(f, Detection(
                            ba.x1 * (1 - w) + bb.x1 * w,
                            ba.y1 * (1 - w) + bb.y1 * w,
                            ba.x2 * (1 - w) + bb.x2 * w,
                            ba.y2 * (1 - w) + bb.y2 * w,
                            ba.score,
                        ))
                    }
                }
            }
        }
        return tracks
    }
}
