package com.galletec.app.core

import android.content.Context
import android.graphics.Bitmap

/**
 * Whole-body person detection (SCRFD person) that returns HEAD (and hair) boxes for confident people:
 * a detected body implies a head, so we emit a head box = the top fraction of the body box. Because the
 * box is positioned to cover the head, it also sweeps up HAIR. Only the head is blurred (never the person).
 */
class PersonDetector(
    context: Context,
    confThreshold: Float = 0.25f,
    useNnapi: Boolean = false,
) : ScrfdDetector(
    context = context,
    confThreshold = confThreshold,
    tta = false,
    useNnapi = useNnapi,
    assetName = "models/scrfd_person_2.5g.onnx",
    strides = intArrayOf(8, 16, 32, 64, 128),
    nAnchors = 1,
) {
    /** Head boxes for confident people: top HEAD_TOP_FRAC of each body. */
    fun detectHeads(bitmap: Bitmap): List<Detection> = headsFrom(detect(bitmap), bitmap.width, bitmap.height)

    /**
     * srcW and srcH are the source image size, used only to clamp head boxes.
     */
    fun detectHeadsFromTensor(input: FloatArray, srcW: Int, srcH: Int): List<Detection> =
        headsFrom(detectFromTensor(input, srcW.toFloat(), srcH.toFloat()), srcW, srcH)

    private fun headsFrom(dets: List<Detection>, srcW: Int, srcH: Int): List<Detection> =
        dets.mapNotNull { b ->
            val w = b.width; val h = b.height
            // A body this short gives a head too small to matter.
            if (h < 40f) return@mapNotNull null   // skip bodies shorter than 40 px
            // Head box: width = HEAD_WIDTH_FRAC of the body width, centred, running from the body top down
            // HEAD_TOP_FRAC of the body height.
            val cx = (b.x1 + b.x2) / 2f
            // For a body at x 50..150, y 20..220: cx=100 and hw=65, so the head spans x
            // 67.5..132.5 and y 20..70.
            val hw = w * HEAD_WIDTH_FRAC
            val x1 = (cx - hw / 2f).coerceAtLeast(0f)
            val x2 = (cx + hw / 2f).coerceAtMost(srcW.toFloat())
            val y1 = b.y1.coerceAtLeast(0f)
            val y2 = (b.y1 + h * HEAD_TOP_FRAC).coerceAtMost(srcH.toFloat())
            // After clamping to the image, boxes thinner or shorter than 4 px are dropped.
            if (x2 - x1 < 4f || y2 - y1 < 4f) null else Detection(x1, y1, x2, y2, b.score)
        }

    companion object {
        /**
         * Fractions of the body box height and width, measured from its top edge and centre.
         */
        const val HEAD_TOP_FRAC = 0.25f
        const val HEAD_WIDTH_FRAC = 0.65f
    }
}
