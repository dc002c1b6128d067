/*
 * Bridges a Flutter video app to Android picture-in-picture, a floating overlay player and
 * security alerts, over one method channel. Dart pushes PiP settings and the current stream URL
 * and position through the channel. When the user leaves the app, the activity first tries system
 * PiP and otherwise opens a draggable ExoPlayer overlay window. Events go back to Dart through the
 * stored channel: PiP changes, the overlay being closed or expanded with its position, and
 * screen-capture or debugger detections. All overlay state lives in the nullable overlay fields,
 * and stopOverlayPlayer resets them together.
 */
package `in`.melvotor.hamar_cinema

import android.app.Activity
import android.app.PictureInPictureParams
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.util.Rational
import android.view.Display
import android.view.Gravity
import android.view.MotionEvent
import android.view.TextureView
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executor

class MainActivity : FlutterActivity() {
    /**
     * Main-looper handler used for delayed overlay repositioning, the repeating debugger check and
     * posting channel calls back to Dart.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Kept after engine setup so native callbacks can call into Dart; stays null until
     * configureFlutterEngine runs, and every later invoke is null-safe.
     */
    private var deviceChannel: MethodChannel? = null
    private var debuggerWatchStarted = false
    private var screenCaptureCallback: Activity.ScreenCaptureCallback? = null
    private var pipAllowed = false
    /**
     * Aspect ratio parts from Dart, 16:9 by default; pipRational clamps them before they reach the
     * system.
     */
    private var pipAspectW = 16
    private var pipAspectH = 9
    /**
     * Stream URL the overlay plays; a blank value makes startOverlayPip return "failed".
     */
    private var pipUrl = ""
    private var pipPositionMs = 0L
    private var overlayRoot: FrameLayout? = null
    private var overlayPlayer: ExoPlayer? = null
    /**
     * Set when the overlay's close button is tapped; onResume clears it on every resume.
     */
    private var overlayClosedByUser = false
    private var overlayParams: WindowManager.LayoutParams? = null
    private var overlayDisplayListener: DisplayManager.DisplayListener? = null
    /**
     * Becomes true once the user drags the overlay, so later repositioning only clamps it and no
     * longer resets it to the default corner offset.
     */
    private var overlayUserMoved = false

    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and capture by non-secure displays for this activity
        // window.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The channel name must match the one the Dart side opens, or no calls arrive in either
        // direction.
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "in.melvotor.hamar_cinema/device")
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "isTelevision" -> result.success(isTelevisionDevice())
                "setPipEnabled" -> {
                    // A missing "on" argument counts as disabled.
                    pipAllowed = call.argument<Boolean>("on") ?: false
                    pipAspectW = call.argument<Int>("aspectW") ?: 16
                    pipAspectH = call.argument<Int>("aspectH") ?: 9
                    // Turning PiP off also forgets the URL, so the overlay cannot start again
                    // until Dart sends a new URL.
                    if (!pipAllowed) pipUrl = ""
                    updatePipParams()
                    result.success(true)
                }
                "updatePipPlayback" -> {
                    // Missing arguments keep the previous values, so Dart can send just the
                    // position as playback moves on.
                    pipUrl = call.argument<String>("url") ?: pipUrl
                    // Read as Number because the position may arrive as either Integer or Long,
                    // depending on its size.
                    pipPositionMs = call.argument<Number>("positionMs")?.toLong() ?: pipPositionMs
                    result.success(true)
                }
                "enterPip" -> {
                    pipAspectW = call.argument<Int>("aspectW") ?: pipAspectW
                    pipAspectH = call.argument<Int>("aspectH") ?: pipAspectH
                    pipUrl = call.argument<String>("url") ?: pipUrl
                    pipPositionMs = call.argument<Number>("positionMs")?.toLong() ?: pipPositionMs
                    // Answers Dart with "system", "overlay", "permission" or "failed", as chosen
                    // by enterOutsidePip.
                    result.success(enterOutsidePip())
                }
                "setKeepScreenOn" -> {
                    val on = call.argument<Boolean>("on") ?: false
                    if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    result.success(true)
                }
                "startSecurityWatch" -> {
                    startSecurityWatch()
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
        deviceChannel = channel
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Runs when the user leaves with Home or a similar action; it is skipped while an overlay
        // already exists so that a second window is not stacked on top.
        if (pipAllowed && overlayRoot == null) enterOutsidePip()
    }

    override fun onResume() {
        super.onResume()
        // Coming back to the app while the overlay is still up hands playback back to Flutter. The
        // position is read before the player is released and then sent as pipOverlayExpand.
        if (overlayRoot != null && !overlayClosedByUser) {
            val pos = overlayPlayer?.currentPosition ?: pipPositionMs
            stopOverlayPlayer()
            try {
                deviceChannel?.invokeMethod("pipOverlayExpand", pos)
            } catch (_: Throwable) {}
        }
        overlayClosedByUser = false
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rotation or a size change moves the overlay back inside the new screen bounds; this does
        // nothing when no overlay exists.
        repositionOverlay()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        try { deviceChannel?.invokeMethod("pipChanged", isInPictureInPictureMode) } catch (_: Throwable) {}
    }

    override fun onDestroy() {
        stopOverlayPlayer()
        stopSecurityWatch()
        super.onDestroy()
    }

    /**
     * System PiP comes first; the overlay is only a fallback when PiP is unsupported, disabled or
     * refused.
     */
    private fun enterOutsidePip(): String {
        if (enterPipMode()) return "system"
        return startOverlayPip()
    }

    private fun startOverlayPip(): String {
        if (pipUrl.isBlank()) return "failed"
        // Without the draw-over-other-apps permission, the settings screen for this package opens
        // and "permission" is returned, so Dart can try again after the user grants it.
        if (!Settings.canDrawOverlays(this)) {
            try {
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            } catch (_: Throwable) {}
            return "permission"
        }
        // Asking again while an overlay is showing just reports "overlay" and does not build a
        // second one.
        if (overlayRoot != null) return "overlay"
        return try {
            val density = resources.displayMetrics.density
            // The size is given in dp and converted to pixels; at density 3.0 the window is 720 by
            // 408 px.
            val w = (240 * density).toInt()
            val h = (136 * density).toInt()
            val root = FrameLayout(this)
            root.setBackgroundColor(Color.BLACK)
            val texture = TextureView(this)
            root.addView(texture, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            val close = ImageButton(this)
            close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            close.setBackgroundColor(Color.TRANSPARENT)
            // The close button tears the overlay down and reports the last position as
            // pipOverlayClosed, so Flutter can resume from that point.
            close.setOnClickListener {
                overlayClosedByUser = true
                val pos = overlayPlayer?.currentPosition ?: pipPositionMs
                stopOverlayPlayer()
                try {
                    deviceChannel?.invokeMethod("pipOverlayClosed", pos)
                } catch (_: Throwable) {}
            }
            val closeSize = (32 * density).toInt()
            root.addView(close, FrameLayout.LayoutParams(closeSize, closeSize, Gravity.TOP or Gravity.END))
            // TYPE_APPLICATION_OVERLAY is required from API 26 onward; older releases use
            // TYPE_PHONE.
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE
            val params = WindowManager.LayoutParams(
                w,
                h,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                    WindowManager.LayoutParams.FLAG_SECURE or
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT,
            )
            // With BOTTOM|RIGHT gravity, x and y measure the gap from the right and bottom screen
            // edges, not from the top-left corner.
            params.gravity = Gravity.BOTTOM or Gravity.RIGHT
            overlayParams = params
            overlayUserMoved = false
            // Sets the starting x and y before addView, so the first layout already uses them.
            placeOverlayOnScreen(w, h)
            watchOverlayDisplay()
            var downRawX = 0f
            var downRawY = 0f
            var downX = 0
            var downY = 0
            var dragged = false
            // One listener handles both dragging and tapping. Movement past 8 px marks a drag, and
            // releasing without a drag brings the app back to the front.
            root.setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        downRawX = event.rawX
                        downRawY = event.rawY
                        downX = params.x
                        downY = params.y
                        dragged = false
                        true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val dx = (event.rawX - downRawX).toInt()
                        val dy = (event.rawY - downRawY).toInt()
                        if (kotlin.math.abs(dx) > 8 || kotlin.math.abs(dy) > 8) dragged = true
                        overlayUserMoved = true
                        // The offsets count from the bottom-right corner, so a finger moving right
                        // by 50 px lowers x by 50 and the window follows the finger.
                        params.x = downX - dx
                        params.y = downY - dy
                        clampOverlayOnScreen()
                        try { windowManager.updateViewLayout(root, params) } catch (_: Throwable) {}
                        true
                    }
                    MotionEvent.ACTION_UP -> {
                        // Releasing without a drag brings the task back to the front, and onResume
                        // then expands playback into Flutter. If that launch throws, the tap
                        // toggles play and pause instead.
                        if (!dragged) {
                            try {
                                val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
                                launchIntent?.let {
                                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                    startActivity(it)
                                }
                            } catch (_: Throwable) {
                                overlayPlayer?.let { if (it.isPlaying) it.pause() else it.play() }
                            }
                        }
                        true
                    }
                    else -> false
                }
            }
            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.addView(root, params)
            overlayRoot = root
            // Every overlay stream request sends these headers, because the player uses this HTTP
            // factory as its data source.
            val headers = mapOf(
                "Referer" to "https://www.cinema.example/",
                "Origin" to "https://www.cinema.example",
            )
            val httpFactory = DefaultHttpDataSource.Factory()
                .setDefaultRequestProperties(headers)
                .setAllowCrossProtocolRedirects(true)
            val player = ExoPlayer.Builder(applicationContext)
                .setMediaSourceFactory(DefaultMediaSourceFactory(httpFactory))
                .build()
            overlayPlayer = player
            player.addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    Log.e("HcPip", "overlay playback error: ${error.errorCodeName} ${error.message}")
                }

                override fun onRenderedFirstFrame() {
                    Log.i("HcPip", "overlay first frame pos=${player.currentPosition}")
                }
            })
            player.setVideoTextureView(texture)
            player.setMediaItem(MediaItem.fromUri(pipUrl))
            player.prepare()
            // A position of 0 skips the seek, so playback starts at the beginning.
            if (pipPositionMs > 0L) player.seekTo(pipPositionMs)
            player.playWhenReady = true
            // Sends the task to the background so that only the floating window stays visible.
            moveTaskToBack(true)
            // Placement runs again at 450, 1100 and 1800 ms, so display sizes reported after the
            // task moves back are still picked up; once the user drags, these runs only clamp.
            mainHandler.postDelayed({ repositionOverlayIfIdle() }, 450L)
            mainHandler.postDelayed({ repositionOverlayIfIdle() }, 1100L)
            mainHandler.postDelayed({ repositionOverlayIfIdle() }, 1800L)
            val (sw, sh) = currentDisplaySize()
            Log.i("HcPip", "overlay started at $pipPositionMs x=${params.x} y=${params.y} screen=${sw}x${sh}")
            "overlay"
        } catch (e: Throwable) {
            Log.e("HcPip", "overlay failed: ${e.javaClass.simpleName}: ${e.message}")
            // Any failure during setup removes whatever was already added, so no half-built window
            // or player stays behind.
            stopOverlayPlayer()
            "failed"
        }
    }

    private fun currentDisplaySize(): Pair<Int, Int> {
        val displayManager = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // Uses the real metrics of the default display, which include system bar areas. If the
        // display is missing or reports zero, the resource metrics are used instead.
        val display = displayManager.getDisplay(Display.DEFAULT_DISPLAY)
        val metrics = DisplayMetrics()
        display?.getRealMetrics(metrics)
        val w = metrics.widthPixels
        val h = metrics.heightPixels
        if (w > 0 && h > 0) return w to h
        val fallback = resources.displayMetrics
        return fallback.widthPixels to fallback.heightPixels
    }

    private fun placeOverlayOnScreen(w: Int, h: Int) {
        val params = overlayParams ?: return
        val density = resources.displayMetrics.density
        // Both offsets are converted from dp to pixels with a floor of 8 px; at density 2.0 this
        // gives 32 px from the right and 176 px from the bottom, and the clamp then fits them to
        // the screen.
        params.x = (16 * density).toInt().coerceAtLeast(8)
        params.y = (88 * density).toInt().coerceAtLeast(8)
        clampOverlayOnScreen()
    }

    private fun clampOverlayOnScreen() {
        val params = overlayParams ?: return
        val (sw, sh) = currentDisplaySize()
        // Keeps an 8 px margin on every side. For a 1080 px wide screen and a 720 px window, maxX
        // is 352, so x stays between 8 and 352; a window wider than the screen pins x to 8.
        val maxX = (sw - params.width - 8).coerceAtLeast(8)
        val maxY = (sh - params.height - 8).coerceAtLeast(8)
        params.x = params.x.coerceIn(8, maxX)
        params.y = params.y.coerceIn(8, maxY)
    }

    /**
     * The delayed and display-change callbacks use this entry point, so a position the user
     * dragged to is kept and only brought back on-screen.
     */
    private fun repositionOverlayIfIdle() {
        if (overlayUserMoved) {
            clampOverlayOnScreen()
            applyOverlayLayout()
        } else {
            repositionOverlay()
        }
    }

    private fun repositionOverlay() {
        val params = overlayParams ?: return
        // Only works while an overlay is attached; otherwise configuration changes do nothing
        // here.
        if (overlayRoot == null) return
        if (!overlayUserMoved) {
            placeOverlayOnScreen(params.width, params.height)
        } else {
            clampOverlayOnScreen()
        }
        applyOverlayLayout()
    }

    private fun applyOverlayLayout() {
        val root = overlayRoot ?: return
        val params = overlayParams ?: return
        try {
            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // Changing the params object alone does nothing until updateViewLayout hands it to the
            // window manager.
            wm.updateViewLayout(root, params)
            val (sw, sh) = currentDisplaySize()
            Log.i("HcPip", "overlay moved x=${params.x} y=${params.y} screen=${sw}x${sh}")
        } catch (_: Throwable) {}
    }

    private fun watchOverlayDisplay() {
        // Only one listener is ever registered; stopWatchingOverlayDisplay clears the field so the
        // next overlay can register again.
        if (overlayDisplayListener != null) return
        val listener = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) {}
            override fun onDisplayRemoved(displayId: Int) {}
            override fun onDisplayChanged(displayId: Int) {
                // Repositions right away and again after 280 ms, so metrics that settle a little
                // after the change event still apply.
                mainHandler.post { repositionOverlayIfIdle() }
                mainHandler.postDelayed({ repositionOverlayIfIdle() }, 280L)
            }
        }
        overlayDisplayListener = listener
        try {
            val dm = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            dm.registerDisplayListener(listener, mainHandler)
        } catch (_: Throwable) {
            // If registration fails the field is cleared, so a later overlay will try to register
            // again.
            overlayDisplayListener = null
        }
    }

    private fun stopWatchingOverlayDisplay() {
        val listener = overlayDisplayListener ?: return
        // The field is cleared before unregistering, so repeated calls return early.
        overlayDisplayListener = null
        try {
            val dm = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            dm.unregisterDisplayListener(listener)
        } catch (_: Throwable) {}
    }

    private fun stopOverlayPlayer() {
        stopWatchingOverlayDisplay()
        // Resets the drag flag, so the next overlay starts at the default placement.
        overlayUserMoved = false
        try {
            overlayPlayer?.release()
        } catch (_: Throwable) {}
        overlayPlayer = null
        val root = overlayRoot
        // The fields are cleared before the view is removed, which makes this idempotent;
        // onResume, the close button, failed setup and onDestroy can all call it.
        overlayRoot = null
        overlayParams = null
        if (root != null) {
            try {
                val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
                wm.removeView(root)
            } catch (_: Throwable) {}
        }
    }

    private fun pipSupported(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        // Television devices never use system PiP here, so they always go to the overlay path.
        if (isTelevisionDevice()) return false
        return true
    }

    private fun pipRational(): Rational {
        // Values of zero or below become 1 to avoid dividing by zero; an aspect of 0x0 becomes
        // 1:1.
        val w = pipAspectW.coerceAtLeast(1)
        val h = pipAspectH.coerceAtLeast(1)
        val ratio = w.toFloat() / h.toFloat()
        // Keeps the ratio within the 2.39:1 to 1:2.39 range that Android accepts for PiP. For
        // example, 32:9 (3.56) becomes 239:100, while 21:9 (2.33) is passed through unchanged.
        if (ratio > 2.39f) return Rational(239, 100)
        if (ratio < 0.41841003f) return Rational(100, 239)
        return Rational(w, h)
    }

    private fun buildPipParams(autoEnter: Boolean): PictureInPictureParams {
        val builder = PictureInPictureParams.Builder().setAspectRatio(pipRational())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31 and later the system can enter PiP by itself on leaving the app, but only
            // when the caller asks for it and Dart has PiP switched on.
            builder.setAutoEnterEnabled(autoEnter && pipAllowed)
            builder.setSeamlessResizeEnabled(false)
        }
        return builder.build()
    }

    private fun updatePipParams() {
        if (!pipSupported()) return
        try {
            // Sends the params to the system ahead of time, so auto-enter and the aspect ratio are
            // ready before the user leaves.
            setPictureInPictureParams(buildPipParams(pipAllowed))
        } catch (e: Throwable) {
            Log.w("HcPip", "params failed: ${e.message}")
        }
    }

    private fun enterPipMode(): Boolean {
        if (!pipSupported() || !pipAllowed) {
            Log.w("HcPip", "enter skipped supported=${pipSupported()} allowed=$pipAllowed")
            return false
        }
        // Already being in PiP counts as success, so the overlay path is skipped.
        if (isInPictureInPictureMode) return true
        return try {
            // Clears the system UI visibility flags so the system bars are no longer hidden by
            // them when the window shrinks into PiP.
            window.decorView.systemUiVisibility = 0

            val params = buildPipParams(autoEnter = true)
            val entered = enterPictureInPictureMode(params)
            Log.i(
                "HcPip",
                "enter result=$entered feature=${packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)} aspect=${pipAspectW}x$pipAspectH",
            )
            if (entered) {
                true
            } else {
                // If the system refuses the requested ratio, one more attempt is made at 16:9
                // before falling back to the overlay.
                val fallback = PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build()
                val retry = enterPictureInPictureMode(fallback)
                Log.i("HcPip", "enter retry 16:9 result=$retry")
                retry
            }
        } catch (e: Throwable) {
            Log.e("HcPip", "enter failed: ${e.javaClass.simpleName}: ${e.message}")
            false
        }
    }

    private fun startSecurityWatch() {
        registerScreenCaptureWatch()
        // The flag stops repeated calls from queuing more debugger checks; screen-capture
        // registration guards itself.
        if (!debuggerWatchStarted) {
            debuggerWatchStarted = true
            mainHandler.post(debuggerCheck)
        }
    }

    private fun stopSecurityWatch() {
        // Removing the pending runnable ends the 12 s check loop, since each run schedules the
        // next one.
        mainHandler.removeCallbacks(debuggerCheck)
        debuggerWatchStarted = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            screenCaptureCallback?.let {
                try {
                    unregisterScreenCaptureCallback(it)
                } catch (_: Throwable) {}
            }
            screenCaptureCallback = null
        }
    }

    private fun registerScreenCaptureWatch() {
        // Screen-capture callbacks exist only from API 34, so older devices get only the debugger
        // check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
        if (screenCaptureCallback != null) return
        val callback = Activity.ScreenCaptureCallback {
            emitSecurity("screen_recording", "screen_capture_callback")
        }
        screenCaptureCallback = callback
        // Runs capture callbacks on the main looper, which is the thread the channel calls are
        // made on.
        val executor = Executor { command -> mainHandler.post(command) }
        try {
            registerScreenCaptureCallback(executor, callback)
        } catch (_: Throwable) {
            screenCaptureCallback = null
        }
    }

    /**
     * Checks for an attached or awaited debugger every 12 seconds and reports each positive check,
     * so a debugger that stays attached is reported again each cycle.
     */
    private val debuggerCheck = object : Runnable {
        override fun run() {
            if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
                emitSecurity("debugger", "debugger_attached")
            }
            mainHandler.postDelayed(this, 12_000L)
        }
    }

    private fun emitSecurity(type: String, detail: String) {
        // Posts to the main looper, so the Dart call is made there no matter which thread raised
        // the event.
        mainHandler.post {
            try {
                deviceChannel?.invokeMethod("securityEvent", mapOf("type" to type, "detail" to detail))
            } catch (_: Throwable) {}
        }
    }

    private fun isTelevisionDevice(): Boolean {
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        val uiModeTv = uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        val pm = packageManager
        val leanback = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK_ONLY)
        // Either a television UI mode or a leanback feature is enough to count the device as a TV.
        return uiModeTv || leanback
    }
}
