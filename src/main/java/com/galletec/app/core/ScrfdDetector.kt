package com.galletec.app.core

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * SCRFD ONNX face detector on onnxruntime-android. Decodes the
 * anchor-based score and box heads of each stride into detections
 * in the source image's pixel space.
 */
open class ScrfdDetector(
    context: Context,
    private val confThreshold: Float = 0.3f,
    /**
     * Test-time augmentation: run inference twice — once on the
     * letterboxed frame as-is, once on a horizontally-flipped copy —
     * then flip boxes back and NMS together. Off by default.
     */
    private val tta: Boolean = false,
    /**
     * Try to attach the NNAPI execution provider to the session. A failing
     * addNnapi() is logged and the session falls back to the CPU.
     */
    private val useNnapi: Boolean = false,
    private val assetName: String = "models/scrfd_10g_bnkps.onnx",
    private val strides: IntArray = intArrayOf(8, 16, 32),
    private val nAnchors: Int = 2,
    private val nmsIou: Float = 0.4f,
    /**
     * Intra-op thread count. When null, roughly `cores / 2` (at least 1)
     * is used. The chosen value is logged at INFO level.
     */
    numThreadsOverride: Int? = null,
    /** Square letterbox/model input size for THIS detector instance (default 640). */
    private val inputSize: Int = INPUT_SIZE,
) {
    /**
     * Null until letterboxGeometry() runs. Each call overwrites it, so decoding uses the scale of
     * the most recent geometry call on this instance.
     */
    private var tensorScale: Float? = null

    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()

    /** Session shared across instances built with the same asset, input size,
     *  thread count and NNAPI setting. */
    private val session: OrtSession = run {
        // Read the whole model into memory; the session is built from the bytes.
        val modelBytes = context.assets.open(assetName).use { it.readBytes() }
        // Example: 8 cores gives 4 threads. A single core gives max(1, 0) = 1.
        val threads = numThreadsOverride
            ?: max(1, Runtime.getRuntime().availableProcessors() / 2)
        val opts = OrtSession.SessionOptions().apply {
            setIntraOpNumThreads(threads)
            Log.i("GalleTecThreads", "intra_op threads = $threads")
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            if (this@ScrfdDetector.useNnapi) {
                try {
                    addNnapi()
                    Log.i("GalleTecNnapi", "addNnapi() accepted")
                } catch (t: Throwable) {
                    Log.w("GalleTecNnapi", "addNnapi() failed: ${t.message}")
                }
            } else {
                Log.i("GalleTecNnapi", "NNAPI disabled for this session")
            }
        }
        // Instances with identical session parameters share one session.
        // The session keeps what it needs from the options, so they are closed once it exists.
        opts.use {
            SESSION_CACHE.getOrCreate("$assetName|$inputSize|$threads|$useNnapi") {
                env.createSession(modelBytes, opts)
            }
        }
    }

    /** Anchor centers (x, y pairs) per stride. */
    private val anchors: Array<FloatArray> = buildAnchors()

    private val mirrorBuf: FloatArray by lazy { FloatArray(tensorSize()) }

    /**
     * Direct, native-order input buffer reused for every run; each input
     * tensor is copied into it with put(data).
     */
    private val inputBuffer: FloatBuffer =
        ByteBuffer.allocateDirect(tensorSize() * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()

    private fun buildAnchors(): Array<FloatArray> =
        Array(strides.size) { i ->
            val stride = strides[i]
            // Example: 640 / 8 = 80, giving an 80x80 grid. At 384 with stride 32 the grid is
            // 12x12.
            val h = inputSize / stride
            val w = inputSize / stride
            FloatArray(h * w * nAnchors * 2).also { out ->
                var p = 0
                for (y in 0 until h) {
                    for (x in 0 until w) {
                        val cx = (x * stride).toFloat()
                        val cy = (y * stride).toFloat()
                        // Each cell's center is written nAnchors times in a row, so anchor index a
                        // lines up with score index a in decode().
                        repeat(nAnchors) {
                            out[p++] = cx
                            out[p++] = cy
                        }
                    }
                }
            }
        }

    /** Run SCRFD on the provided bitmap. Coordinates are in original
     *  pixel space, clamped to image bounds. */
    fun detect(bitmap: Bitmap): List<Detection> {
        val tensor = letterbox(bitmap)
        return detectFromTensor(tensor, bitmap.width.toFloat(), bitmap.height.toFloat())
    }

    /**
     * Run SCRFD on a letterboxed CHW tensor and return detections in the
     * source pixel space (srcW x srcH), clamped to it. Boxes below the score
     * threshold or smaller than 4 px in either dimension are dropped.
     *
     * REQUIRES [letterboxGeometry] to have been called at least once on THIS
     * instance — it derives the decode scale from [tensorScale].
     */
    fun detectFromTensor(input: FloatArray, srcW: Float, srcH: Float): List<Detection> {
        // Fails fast rather than decoding with a stale or missing scale.
        val scale = checkNotNull(tensorScale) { "call letterboxGeometry() before detectFromTensor()" }
        var merged = decode(runModel(input), scale)
        if (tta) {
            // Flip + run again. Boxes come back in flipped coords; the whole
            // tensor width is flipped, padding included, so map x → flipW - x
            // (flipW = inputSize / scale) and swap x1/x2 so the geometry stays
            // x1 ≤ x2 in the original frame.
            val flipped = mirrorHorizontally(input)
            val flippedDets = decode(runModel(flipped), scale)
            val flipW = inputSize / scale
            // Example: flipW = 100 and a flipped box spanning x 10..30 maps to 70..90.
            val mapped = flippedDets.map { d ->
                Detection(
                    x1 = flipW - d.x2,
                    y1 = d.y1,
                    x2 = flipW - d.x1,
                    y2 = d.y2,
                    score = d.score,
                )
            }
            merged = nms(merged + mapped, nmsIou)
        }
        // Clamping comes before the size filter, so a box pushed mostly off-frame can shrink below
        // 4 px and be dropped.
        return nms(merged, nmsIou)
            .filter { it.score >= confThreshold }
            .map { Detection(
                x1 = max(0f, it.x1), y1 = max(0f, it.y1),
                x2 = min(srcW, it.x2), y2 = min(srcH, it.y2),
                score = it.score,
            )}
            .filter { it.width >= 4 && it.height >= 4 }
    }

    /** Letterbox geometry only: sets [tensorScale] and returns (wNew, hNew,
     *  scale). Use this to learn the scale, then letterbox the region once
     *  into a tensor that [detectFromTensor] can decode. */
    fun letterboxGeometry(w: Int, h: Int): Triple<Int, Int, Float> {
        // Example: 1920x1080 at 640 gives aspect 0.5625, so the frame becomes 640x360 with scale
        // 360 / 1080 ≈ 0.333. A 1080x1920 frame becomes 360x640.
        val aspect = h.toFloat() / w
        val (wNew, hNew) = if (aspect > 1f) {
            // max(1, …) keeps extreme aspect ratios from rounding a side down to 0 px.
            max(1, (inputSize / aspect).roundToInt()) to inputSize
        } else {
            inputSize to max(1, (inputSize * aspect).roundToInt())
        }
        // The scale is taken from heights in both branches. When hNew was rounded it can differ
        // slightly from wNew / w.
        val scale = hNew.toFloat() / h
        tensorScale = scale
        return Triple(wNew, hNew, scale)
    }

    /** Size of a CHW float tensor this detector accepts. */
    fun tensorSize(): Int = 3 * inputSize * inputSize

    /** Returns CHW float32, normalized as (x - 127.5) / 128, with the resized
     *  image in the top-left corner; the padding stays 0. */
    private fun letterbox(bitmap: Bitmap): FloatArray {
        val (wNew, hNew) = letterboxGeometry(bitmap.width, bitmap.height)
        val resized = Bitmap.createScaledBitmap(bitmap, wNew, hNew, true)
        val px = IntArray(wNew * hNew)
        resized.getPixels(px, 0, wNew, 0, 0, wNew, hNew)

        val plane = inputSize * inputSize
        // The array starts zero-filled. Padding right and bottom of the image is therefore 0,
        // which is what a gray value of 127.5 normalizes to.
        val data = FloatArray(3 * plane)
        for (yy in 0 until hNew) {
            for (xx in 0 until wNew) {
                val c = px[yy * wNew + xx]
                // Reads an ARGB int and drops alpha. The planes are written in R, G, B order.
                val r = ((c shr 16) and 0xFF).toFloat()
                val g = ((c shr 8) and 0xFF).toFloat()
                val b = (c and 0xFF).toFloat()
                // Maps 0 to about -0.996 and 255 to about 0.996.
                val rN = (r - 127.5f) / 128f
                val gN = (g - 127.5f) / 128f
                val bN = (b - 127.5f) / 128f
                val idx = yy * inputSize + xx
                data[idx] = rN
                data[plane + idx] = gN
                data[2 * plane + idx] = bN
            }
        }
        return data
    }

    /** Flip each channel row-by-row. The input layout is CHW with
     *  stride = inputSize per row, so we walk row-by-row swapping
     *  x ↔ inputSize-1-x. */
    private fun mirrorHorizontally(data: FloatArray): FloatArray {
        val plane = inputSize * inputSize
        // Reuses one buffer, so the returned array is overwritten by the next call. runModel()
        // copies it into inputBuffer straight away.
        val out = mirrorBuf
        for (c in 0 until 3) {
            val base = c * plane
            for (y in 0 until inputSize) {
                val row = base + y * inputSize
                for (x in 0 until inputSize) {
                    // The whole inputSize width is flipped, padding included, so the top-left
                    // image ends up against the right edge.
                    out[row + x] = data[row + (inputSize - 1 - x)]
                }
            }
        }
        return out
    }

    /**
     * Runs the SCRFD ONNX graph on a CHW float32 input
     * (length == 3*inputSize²). Returns the output tensors as float
     * arrays, in output order.
     */
    @Suppress("UNCHECKED_CAST")
    private fun runModel(data: FloatArray): Array<FloatArray> {
        val shape = longArrayOf(1, 3, inputSize.toLong(), inputSize.toLong())
        // put() advances the position. The reset before it makes the copy start at 0, and the
        // reset after it lets the tensor read from the start.
        inputBuffer.position(0)
        inputBuffer.put(data).position(0)

        // Each output tensor is copied into the reused outArrays
        // (only reallocated when the output count or a size changes).
        return OnnxTensor.createTensor(env, inputBuffer, shape).use { tensor ->
            session.run(mapOf(session.inputNames.first() to tensor)).use { result ->
                val n = result.size()
                // The returned arrays are shared with the next run. decode() must finish with one
                // result before runModel() is called again, and in TTA it does.
                val reuse = outputBuf
                val outArrays: Array<FloatArray> =
                    if (reuse == null || reuse.size != n) {
                        Array(n) { i ->
                            val ot = result[i] as OnnxTensor
                            FloatArray(ot.floatBuffer.remaining())
                        }.also { outputBuf = it }
                    } else reuse

                // Data is copied out because the result and its tensors are closed when the use
                // block ends.
                for (i in 0 until n) {
                    val ot = result[i] as OnnxTensor
                    val fb = ot.floatBuffer
                    val target = outArrays[i]
                    val remaining = fb.remaining()
                    if (target.size == remaining) {
                        fb.get(target)
                    } else {
                        // Size changed — reallocate this slot.
                        val buf = FloatArray(remaining)
                        fb.get(buf)
                        // The slot is replaced inside outputBuf itself, so the new size persists
                        // for later runs.
                        outArrays[i] = buf
                    }
                }
                outArrays
            }
        }
    }

    /** Reusable output buffers — sized on the first run. */
    private var outputBuf: Array<FloatArray>? = null

    /**
     * Decodes one model's output set into raw detections in ORIGINAL
     * bitmap coordinates. Candidates below the score threshold are
     * skipped here, before NMS.
     *
     * Output layout used here: outputs[0 until n] are the scores per
     * stride, outputs[n until 2n] the l,t,r,b box deltas per stride
     * (n = number of strides).
     */
    private fun decode(outputs: Array<FloatArray>, scale: Float): List<Detection> {
        // Outputs beyond index 2n are never read.
        val n = strides.size
        val raw = ArrayList<Detection>(256)
        for (idx in 0 until n) {
            val scores = outputs[idx]
            val bboxes = outputs[n + idx]
            val stride = strides[idx]
            // Skips a stride whose score and box arrays don't match in size, instead of indexing
            // past the box array.
            if (scores.isEmpty() || bboxes.size < scores.size * 4) continue
            for (a in 0 until scores.size) {
                val s = scores[a]
                if (s < confThreshold) continue
                val cx = anchors[idx][a * 2]
                val cy = anchors[idx][a * 2 + 1]
                val o = a * 4
                // outputs in **original bitmap coordinates** so callers
                // don't have to remap again.
                val x1 = (cx - bboxes[o + 0] * stride) / scale
                val y1 = (cy - bboxes[o + 1] * stride) / scale
                val x2 = (cx + bboxes[o + 2] * stride) / scale
                val y2 = (cy + bboxes[o + 3] * stride) / scale
                raw.add(Detection(x1, y1, x2, y2, s))
            }
        }
        return raw
    }

    private fun nms(input: List<Detection>, iouThreshold: Float): List<Detection> =
        DetectionMerge.nms(input, iouThreshold)

    @Suppress("unused")
    private fun iou(a: Detection, b: Detection): Float {
        val ix1 = max(a.x1, b.x1); val iy1 = max(a.y1, b.y1)
        val ix2 = min(a.x2, b.x2); val iy2 = min(a.y2, b.y2)
        val iw = max(0f, ix2 - ix1)
        val ih = max(0f, iy2 - iy1)
        val inter = iw * ih
        if (inter <= 0f) return 0f
        val union = a.width * a.height + b.width * b.height - inter
        return if (union <= 0f) 0f else inter / union
    }

    /** Process-wide [OrtSession] cache. Sessions live for the process and
     *  are closed implicitly at process end. */
    private object SESSION_CACHE {
        private val map = HashMap<String, OrtSession>()
        /**
         * create() runs while holding the lock, so concurrent requests for one key build a single
         * session.
         */
        fun getOrCreate(key: String, create: () -> OrtSession): OrtSession =
            synchronized(map) { map.getOrPut(key) { create() } }
    }

    companion object {
        const val INPUT_SIZE = 640

        // Quality profiles.
        const val PROFILE_ACCURATE = "accurate"   // scrfd_10g_bnkps.onnx, 640
        const val PROFILE_BALANCED = "balanced"   // det_2.5g.onnx, 640
        const val PROFILE_FAST     = "fast"       // det_2.5g.onnx, 384

        /**
         * Model asset for a quality profile: balanced and fast use the 2.5g
         * model, any other profile the 10g one.
         */
        fun assetFor(profile: String): String =
            when (profile) { PROFILE_BALANCED, PROFILE_FAST -> "models/det_2.5g.onnx"; else -> "models/scrfd_10g_bnkps.onnx" }

        /**
         * Per-profile SCRFD input resolution (square). Lower = faster at the cost
         * of small-face recall. fast=384, else 640.
         */
        fun sizeFor(profile: String): Int =
            if (profile == PROFILE_FAST) 384 else INPUT_SIZE
    }
}
