package com.galletec.app.media

import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import com.galletec.app.core.BlurEffect
import com.galletec.app.core.IouTracker
import com.galletec.app.core.PersonDetector
import com.galletec.app.core.ScrfdDetector
import com.galletec.app.core.TrackFilter

/**
 * Video pipeline: read frames → detect every detectEvery-th frame → link detections into tracks →
 * per-frame blur boxes → blur each frame → encode H.264 MP4 at the source frame rate.
 */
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
    ) {
        onProgress(0f, "reading video")
        input.open().use { handle ->
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(handle.fd)
                val total = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)?.toIntOrNull()
                    ?: throw IllegalStateException("cannot read video")
                val durationUs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong() * 1000
                // Frame i is shown at i/total of the duration, so the output keeps the source frame rate.
                val timeUs = { i: Int -> i * durationUs / total }
                val frame = { i: Int ->
                    retriever.getFrameAtTime(timeUs(i), MediaMetadataRetriever.OPTION_CLOSEST)
                        ?: throw IllegalStateException("cannot read frame $i")
                }

                // Pass 1: detect on every detectEvery-th frame and link the boxes into tracks.
                val tracker = IouTracker()
                for (i in 0 until total step options.detectEvery) {
                    if (isCancelled()) throw CancelledException()
                    onProgress(0.5f * i / total, "detecting faces: frame ${i + 1} of $total")
                    val bmp = frame(i)
                    tracker.update(i, detector.detect(bmp), "face")
                    personDetector?.let { tracker.update(i, it.detectHeads(bmp), "person") }
                    bmp.recycle()
                }
                val boxes = TrackFilter.process(
                    tracker.finalize(options.detectEvery), total, options.padFrames, options.minTrackFrames,
                    options.margin, options.headMode != "face", options.briefConf, options.briefMinDiagonal,
                )

                // Pass 2: blur each frame's boxes and encode.
                val fps = maxOf(1, ((total * 1_000_000L + durationUs / 2) / durationUs).toInt())
                var encoder: Encoder? = null
                try {
                    for (i in 0 until total) {
                        if (isCancelled()) throw CancelledException()
                        onProgress(0.5f + 0.5f * i / total, "blurring: frame ${i + 1} of $total")
                        var bmp = frame(i)
                        for (b in boxes[i]) {
                            val next = BlurEffect.applyToBitmap(bmp, b.box, options.strength, options.extraBlur)
                            if (next !== bmp) { bmp.recycle(); bmp = next }
                        }
                        (encoder ?: Encoder(outPath, bmp.width, bmp.height, fps).also { encoder = it }).write(bmp, timeUs(i))
                        bmp.recycle()
                    }
                    encoder?.finish(timeUs(total))
                } finally {
                    encoder?.release()
                }
            } finally {
                retriever.release()
            }
        }
        onProgress(1f, "done")
    }

    /** H.264 encoder fed NV12 frames through its input buffers, muxed into an MP4 file. */
    private class Encoder(outPath: String, private val width: Int, private val height: Int, fps: Int) {
        private val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        private val muxer = MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        private val info = MediaCodec.BufferInfo()
        private val px = IntArray(width * height)
        private val yuv = ByteArray(width * height * 3 / 2)
        private var track = -1

        init {
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                setInteger(MediaFormat.KEY_BIT_RATE, width * height * fps / 4)
                setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
        }

        fun write(bmp: Bitmap, timeUs: Long) {
            bmp.getPixels(px, 0, width, 0, 0, width, height)
            // BT.601 limited range: a full Y plane, then interleaved U,V for each 2x2 block.
            var uv = width * height
            for (y in 0 until height) for (x in 0 until width) {
                val c = px[y * width + x]
                val r = c shr 16 and 255; val g = c shr 8 and 255; val b = c and 255
                yuv[y * width + x] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
                if (y % 2 == 0 && x % 2 == 0) {
                    yuv[uv++] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                    yuv[uv++] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
                }
            }
            val index = codec.dequeueInputBuffer(-1)
            codec.getInputBuffer(index)!!.apply { clear(); put(yuv) }
            codec.queueInputBuffer(index, 0, yuv.size, timeUs, 0)
            drain(false)
        }

        fun finish(timeUs: Long) {
            val index = codec.dequeueInputBuffer(-1)
            codec.queueInputBuffer(index, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            drain(true)
            muxer.stop()
        }

        private fun drain(endOfStream: Boolean) {
            while (true) {
                val index = codec.dequeueOutputBuffer(info, 10_000)
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(codec.outputFormat)
                    muxer.start()
                } else if (index >= 0) {
                    if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                        muxer.writeSampleData(track, codec.getOutputBuffer(index)!!, info)
                    }
                    codec.releaseOutputBuffer(index, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                } else if (!endOfStream) {
                    return
                }
            }
        }

        fun release() {
            codec.release()
            muxer.release()
        }
    }
}
