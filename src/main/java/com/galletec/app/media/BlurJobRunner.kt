/*
 * Sends a blur job to the photo or video pipeline according to its options. Photos go through
 * PhotoBlurrer, which uses painted regions when they are given. Videos get a face detector set up
 * by the profile, a person detector only in one mode, and a VideoBlurrer whose options are mapped
 * from the job.
 */
package com.galletec.app.media

import android.content.Context
import android.net.Uri
import android.util.Log
import com.galletec.app.core.PersonDetector
import com.galletec.app.core.ScrfdDetector
import java.io.File

/**
 * Routes a [JobOptions] to the photo or video pipeline.
 */
object BlurJobRunner {

    /**
     * onProgress and isCancelled go unchanged to whichever pipeline runs; this method adds no
     * progress or cancellation handling of its own.
     */
    fun run(
        context: Context,
        inputUri: Uri,
        outFile: File,
        options: JobOptions,
        onProgress: (Float, String) -> Unit,
        isCancelled: () -> Boolean,
    ) {
        if (options.photo) {
            val blurrer = PhotoBlurrer(context, photoOptions(options))
            val regions = options.regions
            // A non-null regions list, even an empty one, takes the painted-region path instead of
            // the automatic one.
            if (regions != null) blurrer.processWithRegions(inputUri, regions, outFile, isCancelled, onProgress)
            else blurrer.process(inputUri, outFile, isCancelled, onProgress)
        } else {
            // Log the profile-to-asset mapping and the detection settings in use.
            Log.i(
                "GalleTecProfile",
                "profile=${options.profile} asset=${ScrfdDetector.assetFor(options.profile)} " +
                    "size=${ScrfdDetector.sizeFor(options.profile)} every=${options.detectEvery} " +
                    "mode=${options.headMode} tta=${options.tta} brief=${options.brief} " +
                    "conf=${options.confThreshold} margin=${options.margin} pad=${options.padFrames} " +
                    "minTrack=${options.minTrackFrames} strength=${options.strength} " +
                    "extraBlur=${options.extraBlur}",
            )
            // Model asset and input size both come from the same profile string, so they stay
            // paired.
            val detector = ScrfdDetector(context, confThreshold = options.confThreshold, tta = options.tta, assetName = ScrfdDetector.assetFor(options.profile), inputSize = ScrfdDetector.sizeFor(options.profile))
            // Built only when headMode is exactly "head+persons", with a fixed 0.3 threshold; any
            // other mode passes null.
            val personDetector = if (options.headMode == "head+persons") PersonDetector(context, 0.3f) else null
            // brief loosens the rule for keeping short tracks, lowering the confidence from 0.80
            // to 0.40 and the minimum diagonal from 60 to 30.
            VideoBlurrer(detector, personDetector).process(
                input = MediaSource.fromAnyUri(context, inputUri),
                outPath = outFile.absolutePath,
                options = VideoBlurrer.Options(
                    detectEvery = options.detectEvery,
                    padFrames = options.padFrames,
                    minTrackFrames = options.minTrackFrames,
                    margin = options.margin,
                    headMode = options.headMode,
                    briefConf = if (options.brief) 0.40f else 0.80f,
                    briefMinDiagonal = if (options.brief) 30f else 60f,
                    strength = options.strength,
                    extraBlur = options.extraBlur,
                ),
                onProgress = onProgress,
                isCancelled = isCancelled,
            )
        }
    }

    /** The photo pipeline's share of [options]; the review screen detects with the same. */
    fun photoOptions(options: JobOptions) = PhotoBlurrer.Options(
        confThreshold = options.confThreshold,
        headMode = options.headMode,
        margin = options.margin,
        tta = options.tta,
        strength = options.strength,
        extraBlur = options.extraBlur,
        profile = options.profile,
        tileScan = options.tileScan,
    )
}
