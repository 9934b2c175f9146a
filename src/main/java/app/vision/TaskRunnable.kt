/*
 * Performs one of many small actions on target, chosen by taskId when the runnable is run. Each
 * branch casts target to the type it expects, so a mismatched pairing of id and target throws
 * ClassCastException. Ids 0 through 28 have their own branches, and any other id treats target as
 * a ScheduledReopen. BarcodeAnalysisTask posts id 22 to clear the scanner's busy flag. The longer
 * branches recreate an Activity across platform versions, dispatch process lifecycle pause and
 * stop events, and load emoji font metadata, reporting through the loader's callback.
 */
package app.vision

import android.app.Activity
import android.os.Build
import android.os.Trace
import android.provider.FontsContract
import androidx.camera.core.impl.E_2
import androidx.camera.core.impl.Z_2
import androidx.camera.core.impl.b0_2
import androidx.camera.core.impl.i_2
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.Lifecycle
import callbacks.SwitchCallback
import camera2.AvailabilityCallback
import camera2.OpenState
import camera2.ScheduledReopen
import camera2.StateCallback
import checks.StateChecks
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.installations.FirebaseInstallations
import concurrent.CancellableFuture
import concurrent.DispatchTask
import emoji.FontMetadataLoader
import emojidata.EmojiMetadata
import fontfiles.FontFiles
import host.ComponentHost
import host.OneShotRunnable
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformViewsController
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry
import java.lang.reflect.Method
import messaging.PollingHandler
import messaging.RefreshHandler
import metadata.MetadataReader
import noop.IdleTarget
import playback.PlaybackPlugin
import queue.WorkQueue
import recreate.RecreationCallbacks
import recreate.RecreationReflection
import render.RenderLoop
import render.RenderResource
import render.RenderSession
import scanner.ScannerController
import support.Compat
import tracing.TraceLabels
import typeface.TypefaceLoader
import workers.WorkerScheduler

/** Runs one of several small actions on [target], chosen by [taskId]. */
class TaskRunnable(val target: Any?, val taskId: Int) : Runnable {

    /**
     * Fixes taskId at 28, so run() later calls a() on source.
     */
    constructor(source: Z_2, options: b0_2) : this(source, 28)

    override fun run() {
        when (taskId) {
            0 -> {
                val p: LatestFrameAnalyzer = target as LatestFrameAnalyzer
                // postedImage is cleared and any cachedImage is taken and nulled under
                // analyzerLock before analyzeImage runs, so one cached frame is analyzed at most
                // once.
                synchronized(p.analyzerLock) {
                    p.postedImage = null
                    val cached = p.cachedImage
                    if (cached != null) {
                        p.cachedImage = null
                        p.analyzeImage(cached)
                    }
                }
                return
            }

            1 -> {
                val action = target as DeferredAction
                action.perform()
                return
            }

            2 -> {
                val queue = target as WorkQueue
                queue.drain()
            }

            3 -> {
                val handler = target as PollingHandler
                handler.sendEmptyMessage(1)
                return
            }

            4 -> {
                val handler = target as RefreshHandler
                handler.sendEmptyMessage(1)
                return
            }

            5 -> {
                val resource = target as RenderResource
                resource.close()
            }

            6 -> {
                val session = target as RenderSession
                // isReleased is set first so update() sees the released state.
                session.isReleased = true
                session.update()
            }
            7 -> {
                val release = target as PendingRelease
                release.execute()
            }
            8 -> {
                val loop = target as RenderLoop
                loop.start()
            }
            9 -> {
                val callback = target as E_2
                callback.b()
            }
            10 -> {
                val owner = target as RendererOwner
                // With no renderers map nothing happens; otherwise every entry is invalidated
                // after a main-thread check and then marked isInvalidated.
                val renderers = owner.renderers
                if (renderers != null) {
                    for (entry in renderers.values) {
                        Compat.checkMainThread()
                        entry.invalidate()
                        entry.isInvalidated = true
                    }
                }
            }
            11 -> {
                val result = target as MethodChannel.Result
                result.success(true)
            }
            12 -> {
                val activity: Activity = target as Activity
                // A finishing activity is left alone.
                if (!activity.isFinishing) {
                    val sdkInt = Build.VERSION.SDK_INT
                    if (sdkInt >= Build.VERSION_CODES.P) {
                        activity.recreate()
                    } else {
                        // Older versions relaunch through the hidden ActivityThread API; any failure falls back to recreate()
                        val needsRelaunchCall = sdkInt == Build.VERSION_CODES.O || sdkInt == Build.VERSION_CODES.O_MR1
                        val relaunchMethod: Method? = RecreationReflection.relaunchMethod
                        if ((!needsRelaunchCall || relaunchMethod != null) &&
                            (RecreationReflection.stopActivityMethod != null ||
                                RecreationReflection.stopActivityFallbackMethod != null)
                        ) {
                            try {
                                // A null token or activity thread falls through to the plain
                                // recreate() below.
                                val token = RecreationReflection.tokenField.get(activity)
                                if (token != null) {
                                    val activityThread = RecreationReflection.mainThreadField.get(activity)
                                    if (activityThread != null) {
                                        val application = activity.application
                                        val callbacks = RecreationCallbacks(activity)
                                        // The callbacks are registered and DispatchTask 4 is
                                        // queued on mainHandler before the relaunch. The finally
                                        // queues DispatchTask 5 even when the relaunch throws.
                                        application.registerActivityLifecycleCallbacks(callbacks)
                                        val mainHandler = RecreationReflection.mainHandler
                                        mainHandler.post(DispatchTask(4, callbacks, token))
                                        try {
                                            if (needsRelaunchCall) {
                                                relaunchMethod!!.invoke(
                                                    activityThread, token, null, null, 0,
                                                    false, null, null, false, false
                                                )
                                            } else {
                                                activity.recreate()
                                            }
                                        } finally {
                                            mainHandler.post(DispatchTask(5, application, callbacks))
                                        }
                                        // Returning skips the fallback. A Throwable from anywhere
                                        // in this try, including the reflective invoke, is
                                        // swallowed and ends in the plain recreate() below.
                                        return
                                    }
                                }
                            } catch (t: Throwable) {
                            }
                        }
                        activity.recreate()
                    }
                }
            }
            13 -> {
                // Any current player is stopped first. A pending result replays pendingSource,
                // which must be non-null whenever pendingResult is, or the !! throws.
                PlaybackPlugin.player?.stop()
                val task: PlaybackPlugin = target as PlaybackPlugin
                val result = task.pendingResult
                if (result != null) {
                    val source = task.pendingSource
                    val handler = PlaybackPlugin.player
                    handler?.play(source!!, result)
                }
            }
            14 -> {
                val idle = target as IdleTarget
            }
            15 -> {
                val callback = target as AvailabilityCallback
                // Opening is attempted only from PENDING_OPEN; other states are ignored.
                if (callback.camera.state == OpenState.PENDING_OPEN) {
                    callback.camera.tryOpen(false)
                }
            }
            16 -> {
                val callback = target as StateCallback
                // Only an OPENED camera is closed.
                if (callback.camera.state == OpenState.OPENED) {
                    callback.camera.closeCamera()
                }
            }
            17 -> {
                val future = target as CancellableFuture
                // Passing true allows a running computation to be interrupted.
                future.cancel(true)
            }
            18 -> {
                // With resumedCounter 0 and startedCounter 1, only ON_PAUSE is sent. With both 0,
                // ON_PAUSE then ON_STOP is sent. With resumedCounter 1, ON_STOP still follows if
                // an earlier run set pauseSent.
                val owner = target as ProcessLifecycleOwner
                val registry = owner.registry
                // ON_STOP needs pauseSent, which the pause step sets, so ON_STOP is never
                // dispatched before an ON_PAUSE.
                if (owner.resumedCounter == 0) {
                    owner.pauseSent = true
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    owner.stopSent = true
                }
            }
            19 -> {
                val fis = target as FirebaseInstallations
                FirebaseInstallations.d(fis)
            }
            20 -> {
                val r = target as OneShotRunnable
                // The pending runnable runs once and is then cleared, so later runs do nothing. If
                // it throws, it stays pending.
                val r1: Runnable? = r.pending
                if (r1 != null) {
                    r1.run()
                    r.pending = null
                }

            }
            21 -> {
                val host = target as ComponentHost
                ComponentHost.dispatch(host)
            }
            22 -> {
                val controller = target as ScannerController
                // Clears the flag set by BarcodeAnalysisTask, so the next NORMAL-mode frame is
                // scanned instead of dropped.
                controller.isBusy = false
            }
            23 -> {
                val p = target as PlatformViewsController
                PlatformViewsController.b(p)
            }
            24 -> {
                val completionSource = target as TaskCompletionSource<*>
                FlutterFirebasePluginRegistry.a(completionSource)
            }
            25 -> {
                val scheduler = target as WorkerScheduler
                scheduler.queue.enqueue(
                    SwitchCallback(scheduler, 28)
                )
            }
            26 -> {
                loadEmojiTypeface()
            }
            27 -> {
                val i = target as i_2
                i.a()
            }
            28 -> {
                val z = target as Z_2
                z.a()
            }
            else -> {
                // Every id outside 0 to 28 lands here. A cancelled reopen does nothing. Otherwise
                // the camera must be in REOPENING, and canOpenNow() chooses between
                // openDirectly(true) and tryOpen(true).
                val reopen = target as ScheduledReopen
                if (!reopen.isCancelled) {
                    StateChecks.checkState(reopen.reopener.camera.state == OpenState.REOPENING, null)
                    if (reopen.reopener.canOpenNow()) {
                        reopen.reopener.camera.openDirectly(true)
                    } else {
                        reopen.reopener.camera.tryOpen(true)
                    }
                }
            }
        }
    }

    /**
     * Fetches the font, builds a typeface and metadata from it, and reports the result through
     * loader.callback under loader.lock. With no callback set it returns at once, before cleanUp.
     */
    private fun loadEmojiTypeface() {
        val loader = target as FontMetadataLoader
        synchronized(loader.lock) {
            if (loader.callback == null) {
                return
            }
        }
        try {
            val request = loader.fetchFont()
            val resultCode = request.resultCode
            if (resultCode == FontsContract.Columns.RESULT_CODE_FONT_UNAVAILABLE) {
                synchronized(loader.lock) {}
            }
            // Any result other than RESULT_CODE_OK is thrown here and reported through onFailed below.
            if (resultCode != FontsContract.Columns.RESULT_CODE_OK) {
                throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
            }
            // Each trace section is closed in a finally, so nesting stays balanced even when
            // typeface or metadata creation throws.
            Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
            val emojiMetadata = try {
                val fonts = arrayOf(request)
                Trace.beginSection(TraceLabels.limit("TypefaceCompat.createFromFontInfo"))
                val typeface = try {
                    TypefaceLoader.impl.createTypeface(loader.context, fonts, 0)
                } finally {
                    Trace.endSection()
                }
                val buffer = FontFiles.mapFile(loader.context, request.uri)
                // A missing mapped buffer or typeface fails the load the same way as a bad result
                // code.
                if (buffer == null || typeface == null) {
                    throw RuntimeException("Unable to open file.")
                }
                Trace.beginSection("EmojiCompat.MetadataRepo.create")
                try {
                    EmojiMetadata(typeface, MetadataReader.read(buffer))
                } finally {
                    Trace.endSection()
                }
            } finally {
                Trace.endSection()
            }
            // The callback is read again under the lock because it may have been cleared during
            // the fetch; onLoaded is called only if it is still set.
            synchronized(loader.lock) {
                val callback = loader.callback
                if (callback != null) {
                    callback.onLoaded(emojiMetadata)
                }
            }
            // The success path cleans up here and returns, so the cleanUp after the catch serves
            // the failure path.
            loader.cleanUp()
            return
        } catch (t: Throwable) {
            // Any Throwable from the fetch, build or onLoaded is passed to onFailed if a callback
            // is still set, then cleanUp runs.
            synchronized(loader.lock) {
                val callback = loader.callback
                if (callback != null) {
                    callback.onFailed(t)
                }
            }
        }
        loader.cleanUp()
    }


}
