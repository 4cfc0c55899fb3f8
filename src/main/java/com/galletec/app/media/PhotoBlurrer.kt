package com.galletec.app.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import com.galletec.app.core.BlurEffect
import com.galletec.app.core.Detection
import com.galletec.app.core.DetectionMerge
import com.galletec.app.core.PersonDetector
import com.galletec.app.core.ScrfdDetector
import com.galletec.app.core.TrackFilter
import java.io.File
import java.io.FileOutputStream

/**
 * Photo pipeline: decode → detect faces (SCRFD) and/or heads → blur each
 * region → re-encode JPEG.
 */
class PhotoBlurrer(
    private val context: Context,
    /**
     * options.profile selects the SCRFD model asset and input size.
     */
    private val options: Options
) {
    data class Options(
        val confThreshold: Float = 0.30f,
        /** "face" | "head" | "head+persons". "face" keeps raw face boxes, the others turn faces into head boxes; "head+persons" also adds person-detector heads. */
        val headMode: String = "head",
        val margin: Float = 0.25f,
        val tta: Boolean = false,
        val strength: Int = 6,
        val extraBlur: Int = 11,
        val profile: String = "accurate",
        /** Overlapped-tile scan so small/edge faces on a big landscape frame are found. */
        val tileScan: Boolean = true
    )

    /** Detect face/head boxes and return them WITHOUT applying any blur, so the
     *  user can review/edit the overlays before committing. Coordinates are in the
     *  upright bitmap's pixel space ([l,t,r,b]) and already margin-expanded. */
    data class Regions(
        val width: Int,
        val height: Int,
        val boxes: List<List<Int>>
    )

    fun detectRegions(uri: Uri, isCancelled: () -> Boolean = { false }): Regions {
        val bmp = loadBitmap(uri) ?: throw IllegalStateException("cannot decode image")
        try {
            if (isCancelled()) throw CancelledException()
            val boxes = detectBoxes(bmp).map { expandClamped(it, bmp.width, bmp.height) }
            return Regions(bmp.width, bmp.height, boxes)
        } finally {
            bmp.recycle()
        }
    }

    /** Blur the user-confirmed [regions] (each [l,t,r,b] in upright-bitmap pixels) and write the JPEG. */
    fun processWithRegions(
        uri: Uri,
        regions: List<List<Int>>,
        output: File,
        isCancelled: () -> Boolean = { false },
        onProgress: (p: Float, msg: String) -> Unit = { _, _ -> }
    ): File {
        onProgress(0.05f, "loading image")
        var bmp = loadBitmap(uri) ?: throw IllegalStateException("cannot decode image")
        try {
            if (isCancelled()) throw CancelledException()
            onProgress(0.55f, "blurring ${regions.size} region(s)")
            for (r in regions) {
                if (isCancelled()) throw CancelledException()
                // User-edited boxes can lie outside the frame, so each edge is clamped to 0..width or
                // 0..height. The boxes are already margin-expanded and are not expanded again.
                val box = listOf(
                    r[0].coerceIn(0, bmp.width), r[1].coerceIn(0, bmp.height),
                    r[2].coerceIn(0, bmp.width), r[3].coerceIn(0, bmp.height)
                )
                val next = BlurEffect.applyToBitmap(bmp, box, options.strength, options.extraBlur)
                // BlurEffect may return a new bitmap or the same one, and the old one is recycled only
                // when it was replaced.
                if (next !== bmp) { bmp.recycle(); bmp = next }
            }
            onProgress(0.85f, "saving")
            writeJpeg(bmp, output)
        } finally {
            bmp.recycle()
        }
        onProgress(1.0f, "done")
        return output
    }

    /** Run the configured face/head detection pass; returns face or head boxes (pre-margin). */
    private fun detectBoxes(bmp: Bitmap): List<Detection> {
        val faceDet = ScrfdDetector(
            context,
            confThreshold = options.confThreshold,
            tta = options.tta,
            assetName = ScrfdDetector.assetFor(options.profile),
            inputSize = ScrfdDetector.sizeFor(options.profile)
        )
        val boxes = mutableListOf<Detection>()
        val faces = if (options.tileScan) detectTiledWith(bmp) { faceDet.detect(it) } else faceDet.detect(bmp)
        for (f in faces) {
            // "face" mode = raw face boxes; other modes convert faces to head boxes.
            boxes += if (options.headMode == "face") f else TrackFilter.faceToHead(f)
        }

        if (options.headMode == "head+persons") {
            // The person detector uses a fixed 0.30 threshold whatever confThreshold is set to.
            // Its head boxes are added as returned, with no faceToHead conversion.
            val persons = PersonDetector(context, confThreshold = 0.30f)
            boxes += if (options.tileScan) detectTiledWith(bmp) { persons.detectHeads(it) }
                     else persons.detectHeads(bmp)
        }
        return boxes
    }

    private fun expandClamped(b: Detection, w: Int, h: Int): List<Int> {
        val ex = TrackFilter.expand(b, options.margin)
        return listOf(
            ex[0].coerceIn(0, w), ex[1].coerceIn(0, h),
            ex[2].coerceIn(0, w), ex[3].coerceIn(0, h)
        )
    }

    private fun writeJpeg(bmp: Bitmap, output: File) {
        output.parentFile?.mkdirs()
        // Bitmap.compress writes no EXIF. The pixels are already upright, so the JPEG shows
        // correctly without an orientation tag.
        FileOutputStream(output).use { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }
    }

    fun process(
        uri: Uri,
        output: File,
        isCancelled: () -> Boolean = { false },
        onProgress: (p: Float, msg: String) -> Unit = { _, _ -> }
    ): File {
        onProgress(0.05f, "loading image")
        var bmp = loadBitmap(uri) ?: throw IllegalStateException("cannot decode image")
        try {
            if (isCancelled()) throw CancelledException()

            onProgress(0.15f, "detecting faces")
            val boxes = detectBoxes(bmp)
            if (isCancelled()) throw CancelledException()

            onProgress(0.55f, "blurring ${boxes.size} region(s)")
            for (b in boxes) {
                val box = expandClamped(b, bmp.width, bmp.height)
                val next = BlurEffect.applyToBitmap(bmp, box, options.strength, options.extraBlur)
                if (next !== bmp) { bmp.recycle(); bmp = next }
            }
            // Cancellation is checked only after every region is blurred, not per region.
            if (isCancelled()) throw CancelledException()
            if (boxes.isEmpty()) onProgress(0.7f, "no faces found — saving unchanged image")

            onProgress(0.85f, "saving")
            writeJpeg(bmp, output)
        } finally {
            bmp.recycle()
        }
        onProgress(1.0f, "done")
        return output
    }


    /**
     * Overlapped-tile scan: run [detectCrop] on the whole frame and on [tiles] x [tiles]
     * crops (each ~55% of the frame) that overlap, map boxes back to frame coordinates,
     * then de-duplicate by IoU, so small distant faces and edge faces on wide landscape
     * frames are caught, and a close-up face that every tile cuts is still found whole.
     */
    private fun detectTiledWith(
        bmp: Bitmap,
        tiles: Int = 3,
        detectCrop: (Bitmap) -> List<Detection>
    ): List<Detection> {
        val w = bmp.width
        val h = bmp.height
        val tileW = maxOf(48, (w * 0.55).toInt())
        val tileH = maxOf(48, (h * 0.55).toInt())
        val xs = tileOrigins(w, tileW, tiles)
        val ys = tileOrigins(h, tileH, tiles)
        val all = detectCrop(bmp).toMutableList()
        // Origins are spread evenly and the last one equals dimension - tile, so the last tile
        // ends flush with the right or bottom edge. For example, width 4000 gives tileW 2200 and x
        // origins 0, 900 and 1800, so neighbouring tiles overlap by 1300 px.
        for (y in ys) for (x in xs) {
            // The crop is clipped to the frame, and a clip smaller than 48 px is skipped rather
            // than sent to the detector.
            val cw = minOf(tileW, w - x)
            val ch = minOf(tileH, h - y)
            if (cw < 48 || ch < 48) continue
            val crop = Bitmap.createBitmap(bmp, x, y, cw, ch)
            try {
                for (d in detectCrop(crop)) {
                    // Crop-space boxes are shifted by the tile origin to put them back in frame
                    // pixels before merging.
                    all.add(Detection(d.x1 + x, d.y1 + y, d.x2 + x, d.y2 + y, d.score))
                }
            } finally {
                crop.recycle()
            }
        }
        // A face in an overlap area is found by several tiles, and IoU suppression at 0.45
        // collapses those copies into one box.
        return DetectionMerge.nms(all, 0.45f)
    }

    private fun tileOrigins(dimension: Int, tile: Int, tiles: Int): List<Int> {
        // A frame no bigger than one tile gets a single origin at 0, so it is scanned once.
        if (tiles <= 1 || dimension <= tile) return listOf(0)
        val span = dimension - tile
        // Integer division can repeat an origin when span is smaller than tiles - 1. For example,
        // span 1 gives 0, 0, 1, which distinct() reduces to 0 and 1, so the same crop is not
        // scanned twice.
        val starts = (0 until tiles).map { i -> i * span / (tiles - 1) }
        return starts.distinct().sorted()
    }

    companion object {
        /** Decode with EXIF orientation applied (upright). Without this, phone photos
         *  with Orientation 3/6/8 would be detected on a sideways frame. */
        fun decodeUpright(context: Context, uri: Uri, maxDim: Int = 6000): Bitmap? {
            // 1) bounds-only decode to find the size
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, bounds)
            }
            // 2) power-of-two downsample so the longest edge fits (avoid OOM); the
            //    sub-sample keeps the aspect ratio so the EXIF rotation below is exact.
            var sample = 1
            val longest = maxOf(bounds.outWidth, bounds.outHeight)
            // The sample size doubles until the longest edge is at most maxDim. For example, 13000
            // px with maxDim 6000 gives sample 4, which decodes to 3250 px. If the bounds read
            // fails, outWidth is -1 and sample stays 1.
            while (longest / sample > maxDim) sample *= 2
            // 3) actual decode
            val opts = BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            // A fresh stream is opened for each pass because each decode consumes the stream it
            // reads.
            val raw = context.contentResolver.openInputStream(uri)
                ?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return null

            // 4) read EXIF orientation and rotate to upright.
            val degrees = context.contentResolver.openInputStream(uri)?.use { stream ->
                try {
                    // Only the pure rotations are handled. Mirrored orientations and any EXIF read
                    // error fall back to 0, which keeps the frame as decoded.
                    when (ExifInterface(stream).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
                    )) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                        else -> 0f
                    }
                } catch (e: Throwable) { 0f }
            } ?: 0f

            if (degrees == 0f) return raw
            val matrix = Matrix().apply { postRotate(degrees) }
            val rotated = Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, matrix, true)
            // createBitmap may hand back the same object, so raw is recycled only when a new
            // bitmap was made.
            if (rotated !== raw) raw.recycle()
            return rotated
        }
    }

    private fun loadBitmap(uri: Uri): Bitmap? = decodeUpright(context, uri)
}
