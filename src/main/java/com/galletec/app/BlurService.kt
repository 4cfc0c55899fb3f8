/*
 * Runs blur jobs, either a single input or a batch, inside a foreground service and mirrors their
 * progress to a notification and to the shared BlurJob state. Callers build the start intent with
 * intent() or batchIntent(), which pack a JobOptions into extras. onStartCommand unpacks those
 * extras through optionsFrom and hands off to startJob or startBatch. Each job runs on its own
 * plain thread that calls BlurJobRunner.run with a progress callback and a cancel check that polls
 * BlurJob.cancelRequested, the flag the notification's Cancel action sets. Whatever the outcome,
 * the thread then removes the foreground notification and stops the service.
 */
package com.galletec.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import com.galletec.app.media.BlurJobRunner
import com.galletec.app.media.CancelledException
import com.galletec.app.media.JobOptions
import java.io.File

/**
 * Runs a blur job as a foreground service with a progress notification. Publishes
 * progress to BlurJob. The user can cancel via the notification's Cancel action
 * (service intent ACTION_CANCEL).
 *
 * A job is either a single input (extra "uri") or a batch (extras "uris" + "names").
 */
class BlurService : Service() {

    /**
     * The service is only started, never bound, so binding yields no interface.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Cancel request from the notification action.
        if (intent?.action == ACTION_CANCEL) {
            // The flag is read by the running job's cancel lambda, so cancellation takes effect at
            // the next point where BlurJobRunner polls it, not immediately.
            BlurJob.cancelRequested = true
            // This returns before the null check and before any options are read, so a cancel
            // intent never starts a job.
            return START_NOT_STICKY
        }
        if (intent == null) return START_NOT_STICKY

        // Single input or batch (flat URI list).
        val opts = optionsFrom(intent)
        val uriList = intent.getStringArrayListExtra(EXTRA_URIS)
        // A batch needs more than one URI. For a one-element list, batchIntent has already stored
        // that same URI under EXTRA_URI, so the else branch runs it as an ordinary single job.
        if (uriList != null && uriList.size > 1) {
            // Missing names are tolerated; startBatch falls back to generated names per index.
            val nameList = intent.getStringArrayListExtra(EXTRA_NAMES) ?: arrayListOf()
            val uris = uriList.map { Uri.parse(it) }
            startBatch(uris, nameList, opts)
        } else {
            // If there is neither a batch list nor a single URI, nothing is started.
            val uriStr = intent.getStringExtra(EXTRA_URI) ?: return START_NOT_STICKY
            val uri = Uri.parse(uriStr)
            startJob(uri, opts)
        }
        return START_NOT_STICKY
    }

    private fun optionsFrom(intent: Intent): JobOptions {
        // Any profile other than the three recognised values, including a missing one, becomes
        // "accurate". For example, "turbo" maps to "accurate".
        val profile = (intent.getStringExtra(EXTRA_PROFILE) ?: "accurate").let {
            if (it == "fast" || it == "balanced" || it == "accurate") it else "accurate"
        }
        // Each default here applies only when the extra is absent. Intents from intent() always
        // carry every key except regions when it is null.
        return JobOptions(
            photo = intent.getBooleanExtra(EXTRA_PHOTO, false),
            detectEvery = intent.getIntExtra(EXTRA_DETECT_EVERY, 2),
            padFrames = intent.getIntExtra(EXTRA_PAD, 5),
            minTrackFrames = intent.getIntExtra(EXTRA_MIN_TRACK, 3),
            headMode = intent.getStringExtra(EXTRA_MODE) ?: "head",
            margin = intent.getFloatExtra(EXTRA_MARGIN, 0.25f),
            confThreshold = intent.getFloatExtra(EXTRA_CONF, 0.3f),
            tta = intent.getBooleanExtra(EXTRA_TTA, false),
            brief = intent.getBooleanExtra(EXTRA_BRIEF, false),
            strength = intent.getIntExtra(EXTRA_STRENGTH, 6),
            extraBlur = intent.getIntExtra(EXTRA_EXTRA_BLUR, 11),
            profile = profile,
            regions = unflattenRegions(intent.getIntArrayExtra(EXTRA_REGIONS)),
        )
    }

    private fun startJob(uri: Uri, opts: JobOptions) {
        val jobStartNs = System.nanoTime()
        Log.i("GalleTecJob", "service job start uri=$uri")
        createChannel()
        // This clears the previous state (including cancelRequested, if reset does so) before the
        // notification appears. Otherwise a stale cancel could stop the new job at once.
        BlurJob.reset(opts.photo)
        // startForeground is called on the main thread before the worker starts, so the service is
        // in the foreground for the whole run.
        startForeground(NOTIFICATION_ID, buildNotification(0, "Preparing…"))

        // The output lives in cacheDir with a millisecond timestamp, so successive jobs write to
        // distinct files. The extension follows opts.photo.
        val out = File(cacheDir, "result_${System.currentTimeMillis()}.${if (opts.photo) "jpg" else "mp4"}")
        Thread {
            try {
                BlurJobRunner.run(
                    this,
                    uri,
                    out,
                    opts,
                    { frac, msg ->
                        updateNotification(frac, msg)
                        // The callback runs on the worker thread; updateNotification throttles it,
                        // but the BlurJob state is updated on every call.
                        BlurJob.update(BlurJob.state.copy(running = true, progress = frac, message = msg))
                    },
                ) { BlurJob.cancelRequested }
                // result is set only on success. The finished notification is posted afterwards
                // under a separate id, so it survives the removal of the progress notification in
                // finally.
                BlurJob.update(BlurJob.state.copy(running = false, progress = 1f, message = "done", result = out, photo = opts.photo))
                val elapsedSec = (System.nanoTime() - jobStartNs) / 1_000_000_000.0
                Log.i("GalleTecJob", "service job done elapsedSec=${"%.3f".format(elapsedSec)} output=${out.absolutePath} bytes=${out.length()}")
                notifyFinished(out, photo = opts.photo)
            } catch (_: CancelledException) {
                // A partial output is deleted on cancel or failure, so a stale file is never left
                // as a result.
                out.delete()
                BlurJob.update(BlurJob.state.copy(running = false, message = "Cancelled"))
            } catch (t: Throwable) {
                Log.e("GalleTecJob", "job failed", t)
                out.delete()
                // The error falls back to the exception's class name when it has no message, so
                // the text is never empty.
                BlurJob.update(BlurJob.state.copy(running = false, message = "Failed: ${t.message ?: t.javaClass.simpleName}", error = t.message ?: t.javaClass.simpleName))
            } finally {
                // This runs on every path, so the service never stays in the foreground after the
                // thread ends.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }.start()
    }

    // Process batch photos sequentially on one background thread under this single
    // foreground service, report combined progress, keep going if one fails, and
    // support cancel.
    private fun startBatch(uris: List<Uri>, names: List<String>, opts: JobOptions) {
        val jobStartNs = System.nanoTime()
        Log.i("GalleTecJob", "batch start count=${uris.size}")
        createChannel()
        // Batch jobs are always photos, so the state is reset in photo mode regardless of
        // opts.photo.
        BlurJob.reset(true)
        startForeground(NOTIFICATION_ID, buildNotification(0, "Preparing ${uris.size} photos…"))

        Thread {
            var cancelled = false
            val items = ArrayList<BlurJob.BatchItem>(uris.size)
            try {
                for (i in uris.indices) {
                    // Cancellation is checked between items as well as inside each run, so a
                    // cancel that arrives between photos stops before the next one begins.
                    if (BlurJob.cancelRequested) { cancelled = true; break }
                    // names runs parallel to uris. A missing entry gets a 1-based default name, so
                    // index 1 becomes "photo_2.jpg".
                    val srcName = names.getOrElse(i) { "photo_${i + 1}.jpg" }
                    val started = System.currentTimeMillis()
                    // The index in the file name keeps two items started in the same millisecond
                    // from sharing an output file.
                    val out = File(cacheDir, "batch_${started}_$i.jpg")
                    // This maps per-item progress onto the whole batch. With 3 photos, item index
                    // 1 at frac 0.5 gives (1 + 0.5) / 3 = 0.5 overall. The clamp keeps one item
                    // from spilling into the next item's share.
                    val report: (Float, String) -> Unit = { frac, msg ->
                        val overall = (i + frac.coerceIn(0f, 1f)) / uris.size
                        val status = "photo ${i + 1} of ${uris.size} — $msg"
                        updateNotification(overall, status)
                        BlurJob.update(BlurJob.state.copy(running = true, progress = overall, message = status, photo = true))
                    }
                    try {
                        BlurJobRunner.run(this, uris[i], out, opts, report) { BlurJob.cancelRequested }
                        // Only successful items carry a result file; failed ones carry the error
                        // text instead.
                        items += BlurJob.BatchItem(srcName, out, null)
                        Log.i("GalleTecJob", "batch item ${i + 1}/${uris.size} done bytes=${out.length()}")
                    } catch (_: CancelledException) {
                        out.delete()
                        cancelled = true
                        break
                    } catch (t: Throwable) {
                        out.delete()
                        items += BlurJob.BatchItem(srcName, null, t.message ?: t.javaClass.simpleName)
                        Log.e("GalleTecJob", "batch item ${i + 1} failed", t)
                    }
                }
            } finally {
                // This runs even if the loop exits by an uncaught throw, so the batch state and
                // service shutdown always happen.
                val done = items.count { it.result != null }
                BlurJob.update(BlurJob.state.copy(
                    running = false,
                    progress = 1f,
                    message = when {
                        cancelled && done == 0 -> "Cancelled"
                        // For example, a cancel during the third of five photos gives "Cancelled
                        // after 2 of 5" when both earlier items succeeded.
                        cancelled -> "Cancelled after $done of ${uris.size}"
                        else -> "done"
                    },
                    result = null,
                    photo = true,
                    batch = items,
                ))
                val elapsedSec = (System.nanoTime() - jobStartNs) / 1_000_000_000.0
                Log.i("GalleTecJob", "batch end elapsedSec=${"%.3f".format(elapsedSec)} done=$done/${uris.size}")
                // The finished notification appears only if at least one photo succeeded.
                if (done > 0) notifyBatchFinished(done)
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }.start()
    }

    /**
     * This uses the same id as notifyFinished, so a later finished notice replaces an earlier one
     * instead of stacking.
     */
    private fun notifyBatchFinished(count: Int) {
        val nm = getSystemService(NotificationManager::class.java)
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val done = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Ghostface — finished")
            .setContentText("$count photos ready to review")
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setAutoCancel(true)
            .setContentIntent(open)
            .build()
        nm.notify(NOTIFICATION_ID + 1, done)
    }

    private fun createChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created only once. Later calls find the existing channel and leave its
        // settings untouched.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Ghostface jobs", NotificationManager.IMPORTANCE_LOW).apply {
                    description = "Progress of video and photo blurring"
                    setShowBadge(false)
                },
            )
        }
    }

    /**
     * progressPct is on a 0–100 scale, matching the max passed to setProgress.
     */
    private fun buildNotification(progressPct: Int, text: String): Notification {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Request code 1 keeps this PendingIntent distinct from the content intent (code 0).
        // FLAG_IMMUTABLE is needed for PendingIntents on recent Android versions.
        val cancel = PendingIntent.getService(
            this, 1,
            Intent(this, BlurService::class.java).setAction(ACTION_CANCEL),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Ghostface")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(100, progressPct, false)
            .setContentIntent(open)
            .addAction(
                Notification.Action.Builder(null, "Cancel", cancel).build(),
            )
            .build()
    }

    @Volatile private var lastNotificationMs = 0L
    /**
     * Throttles updates to one per 250 ms. For example, callbacks 100 ms and 200 ms after the last
     * post are dropped, while any frac of 1 or more always posts, so the final state is never
     * skipped.
     */
    private fun updateNotification(frac: Float, text: String) {
        val now = SystemClock.uptimeMillis()
        // Throttle rapid progress callbacks.
        if (now - lastNotificationMs < 250 && frac < 1f) return
        lastNotificationMs = now
        val nm = getSystemService(NotificationManager::class.java)
        // A fraction of 0.376 becomes 37, and out-of-range fractions are clamped to 0–100.
        nm.notify(NOTIFICATION_ID, buildNotification((frac * 100).toInt().coerceIn(0, 100), text))
    }

    private fun notifyFinished(out: File, photo: Boolean) {
        val nm = getSystemService(NotificationManager::class.java)
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val done = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Ghostface — finished")
            .setContentText(if (photo) "Photo ready to review" else "Video ready to review")
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setAutoCancel(true)
            .setContentIntent(open)
            .build()
        nm.notify(NOTIFICATION_ID + 1, done)
    }

    companion object {
        /**
         * These keys are shared by intent() for writing and optionsFrom for reading. Changing one
         * side without the other silently falls back to defaults.
         */
        const val EXTRA_URI = "uri"
        const val EXTRA_PHOTO = "photo"
        const val EXTRA_DETECT_EVERY = "detectEvery"
        const val EXTRA_PAD = "pad"
        const val EXTRA_MIN_TRACK = "minTrack"
        const val EXTRA_MODE = "mode"
        const val EXTRA_MARGIN = "margin"
        const val EXTRA_CONF = "conf"
        const val EXTRA_TTA = "tta"
        const val EXTRA_BRIEF = "brief"
        const val EXTRA_STRENGTH = "strength"
        const val EXTRA_EXTRA_BLUR = "extraBlur"
        const val EXTRA_PROFILE = "profile"
        const val EXTRA_REGIONS = "regions"
        /** Parallel lists for a batch job. */
        const val EXTRA_URIS = "uris"
        const val EXTRA_NAMES = "names"
        const val ACTION_START = "com.galletec.action.START"
        const val ACTION_CANCEL = "com.galletec.action.CANCEL"
        private const val CHANNEL_ID = "blur_jobs"
        private const val NOTIFICATION_ID = 42

        /**
         * This always produces a single-job intent; batchIntent builds on it.
         */
        fun intent(context: Context, inputUri: String, options: JobOptions): Intent =
            Intent(context, BlurService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_URI, inputUri)
                putExtra(EXTRA_PHOTO, options.photo)
                putExtra(EXTRA_DETECT_EVERY, options.detectEvery)
                putExtra(EXTRA_PAD, options.padFrames)
                putExtra(EXTRA_MIN_TRACK, options.minTrackFrames)
                putExtra(EXTRA_MODE, options.headMode)
                putExtra(EXTRA_MARGIN, options.margin)
                putExtra(EXTRA_CONF, options.confThreshold)
                putExtra(EXTRA_TTA, options.tta)
                putExtra(EXTRA_BRIEF, options.brief)
                putExtra(EXTRA_STRENGTH, options.strength)
                putExtra(EXTRA_EXTRA_BLUR, options.extraBlur)
                putExtra(EXTRA_PROFILE, options.profile)
                putExtra(EXTRA_REGIONS, flattenRegions(options.regions))
            }

        fun batchIntent(context: Context, uris: List<String>, names: List<String>, options: JobOptions): Intent =
            intent(context, uris.first(), options).apply {
                putStringArrayListExtra(EXTRA_URIS, ArrayList(uris))
                putStringArrayListExtra(EXTRA_NAMES, ArrayList(names))
            }

        /**
         * The layout is [count, then four ints per region]. For example, two regions give an array
         * of 1 + 2 × 4 = 9 ints. Each region must hold at least four values.
         */
        private fun flattenRegions(regions: List<List<Int>>?): IntArray {
            // A null list becomes an empty array, which unflattenRegions turns back into null. An
            // empty list instead becomes [0], which comes back as an empty list.
            if (regions == null) return intArrayOf()
            val out = IntArray(1 + regions.size * 4)
            out[0] = regions.size
            regions.forEachIndexed { i, r ->
                for (k in 0..3) out[1 + i * 4 + k] = r[k]
            }
            return out
        }

        private fun unflattenRegions(flat: IntArray?): List<List<Int>>? {
            if (flat == null || flat.isEmpty()) return null
            // The region count is taken from the first element, and the array is assumed to hold
            // four ints for each region after it.
            val n = flat[0]
            return (0 until n).map { i -> listOf(flat[1 + i * 4], flat[2 + i * 4], flat[3 + i * 4], flat[4 + i * 4]) }
        }
    }
}
