/*
 * Drives MainActivity under Robolectric the way the Dart side would. Each test sends method calls
 * over the device channel with send, then checks both the answer and the calls the activity made
 * back towards Dart, read through toDart. JUnit builds a fresh instance for each test, so
 * controller, activity and dart always start from a newly created, resumed activity. Window checks
 * read the window manager shadow, where any view other than the decor view counts as the floating
 * overlay. recordPipParams swaps a process-wide controller, and tearDown puts it back.
 */
package `in`.melvotor.hamar_cinema

import android.app.ActivityClient
import android.app.IActivityClientController
import android.app.IScreenCaptureObserver
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.display.DisplayManagerGlobal
import android.os.Debug
import android.os.Looper
import android.provider.Settings
import android.util.Rational
import android.view.Display
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.sun.net.httpserver.HttpServer
import io.flutter.plugin.common.BinaryMessenger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowUIModeManager
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Stands in for an attached debugger, which the JVM under Robolectric never has. */
@Implements(Debug::class)
class AttachedDebugger {
    companion object {
        @JvmStatic @Implementation
        fun isDebuggerConnected() = true
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs create, start, post-create, resume and visible, so the engine is configured and
     * the channel handler registered before any test sends.
     */
    private val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * The !! holds because FlutterActivity creates the engine in onCreate, which setup has already
     * run.
     */
    private val dart: BinaryMessenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    private val url = "http://127.0.0.1:9/movie.mp4"
    /**
     * Set only by recordPipParams, to the controller that was in place before the recorder.
     */
    private var restoreController: IActivityClientController? = null

    @After
    fun tearDown() {
        // The activity client controller is process-wide, so leaving the recorder installed would
        // carry over into later tests.
        restoreController?.let { ActivityClient.setActivityClientController(it) }
    }

    /**
     * Returns whatever the handler passed to success, or NOT_IMPLEMENTED. An omitted key reads as
     * null on the activity side, because MethodCall.argument looks it up in the map.
     */
    private fun send(method: String, vararg args: Pair<String, Any?>) = dart.send("in.melvotor.hamar_cinema/device", method, mapOf(*args))

    /**
     * Pairs of method and arguments, so whole call lists compare with plain equality.
     */
    private fun toDart() = dart.callsToDart.map { it.method to it.arguments }

    private fun windows() = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.filter { it !== activity.window.decorView }

    /**
     * single() fails the test if no overlay, or more than one, is attached.
     */
    private fun overlayParams() = windows().single().layoutParams as WindowManager.LayoutParams

    /**
     * Advances the paused main looper's clock, running every task posted or delayed within ms.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Without the overlay permission, enterPip answers permission instead of adding a window.
     * Close and expand later report the 5000 ms position given here.
     */
    private fun startOverlay(): View {
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals("overlay", send("enterPip", "url" to url, "positionMs" to 5000))
        return windows().single()
    }

    /** Taps the overlay's close button, its second child after the video's TextureView. */
    private fun tapClose(overlay: View) = (overlay as ViewGroup).getChildAt(1).performClick()

    /**
     * Down time, event time and metaState are all 0; only the action and the coordinates vary.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /** Records the PiP params that the activity hands to the system. */
    private fun recordPipParams(): List<PictureInPictureParams> {
        val handed = mutableListOf<PictureInPictureParams>()
        // Every interface method answers null. Only setPictureInPictureParams is recorded, and its
        // second argument is taken as the params.
        val recorder = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IActivityClientController::class.java)) { _, method, args ->
            if (method.name == "setPictureInPictureParams") handed += args[1] as PictureInPictureParams
            null
        } as IActivityClientController
        // setActivityClientController returns the previous controller, which is kept for tearDown.
        restoreController = ActivityClient.setActivityClientController(recorder)
        // Activity hands PiP params on only where the device has the feature.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        // The list is returned live and fills as later sends make the activity hand params on.
        return handed
    }

    /**
     * Reads private fields by name so a test can fire onScreenCaptured as the system would.
     */
    private fun screenCaptureObserver(): IScreenCaptureObserver =
        ReflectionHelpers.getField(ReflectionHelpers.getField<Any>(activity, "mScreenCaptureCallbackHandler"), "mObserver")

    @Test
    fun startInstallsSplashSecuresWindowAndRegistersChannel() {
        assertEquals(android.R.style.Theme_Material_NoActionBar, activity.themeResId)
        assertNotEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        // With Robolectric's default UI mode and no leanback feature, the answer is false.
        assertEquals(false, send("isTelevision"))
    }

    @Test
    fun isTelevisionForTelevisionUiModeOrLeanback() {
        val uiMode = Shadow.extract<ShadowUIModeManager>(activity.getSystemService(android.app.UiModeManager::class.java))
        uiMode.setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        assertEquals(true, send("isTelevision"))
        // Resets the mode so that the second true comes from the leanback feature alone.
        uiMode.setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL)
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        assertEquals(true, send("isTelevision"))
    }

    @Test
    fun keepScreenOnAddsAndClearsTheFlag() {
        val flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        send("setKeepScreenOn", "on" to true)
        assertEquals(flag, activity.window.attributes.flags and flag)
        // With no on argument the value reads as null, and the flag is cleared.
        send("setKeepScreenOn")
        assertEquals(0, activity.window.attributes.flags and flag)
    }

    @Test
    fun pipSettingsHandClampedParamsToTheSystem() {
        val handed = recordPipParams()
        assertEquals(true, send("setPipEnabled", "on" to true, "aspectW" to 32, "aspectH" to 9))
        // 32:9 (about 3.56) lies beyond the widest allowed ratio and is clamped to 2.39, that is
        // 239/100. 9:32 is clamped to the inverse, 100/239.
        assertEquals(Rational(239, 100), handed.last().aspectRatio)
        assertTrue(handed.last().isAutoEnterEnabled)
        send("setPipEnabled", "on" to true, "aspectW" to 9, "aspectH" to 32)
        assertEquals(Rational(100, 239), handed.last().aspectRatio)
        // A zero side gives no usable ratio, and 1:1 is handed on.
        send("setPipEnabled", "on" to true, "aspectW" to 0, "aspectH" to 0)
        assertEquals(Rational(1, 1), handed.last().aspectRatio)
        // With on false, 21:9 (about 2.33) lies inside the range and passes unchanged, and
        // auto-enter is turned off.
        send("setPipEnabled", "on" to false, "aspectW" to 21, "aspectH" to 9)
        assertEquals(Rational(21, 9), handed.last().aspectRatio)
        assertFalse(handed.last().isAutoEnterEnabled)
    }

    @Test
    fun pipOffForgetsTheUrlAndMissingPlaybackArgumentsKeepTheirValues() {
        ShadowSettings.setCanDrawOverlays(true)
        send("updatePipPlayback", "url" to url, "positionMs" to 1000)
        // A Long position replaces 1000 while the stored url stays, and the empty call that
        // follows changes neither.
        send("updatePipPlayback", "positionMs" to 7000L)
        send("updatePipPlayback")
        // With no arguments, enterPip uses the stored url and position.
        assertEquals("overlay", send("enterPip"))
        tapClose(windows().single())
        assertEquals("pipOverlayClosed" to 7000L, toDart().last())
        // Turning PiP off forgets the stored url, so a bare enterPip has nothing to play.
        send("setPipEnabled", "on" to false)
        assertEquals("failed", send("enterPip"))
    }

    @Test
    fun enterPipUsesSystemPipAndReportsModeChanges() {
        send("setPipEnabled", "on" to true)
        // PiP is enabled and no overlay permission is granted, so system PiP is entered.
        assertEquals("system", send("enterPip", "url" to url, "positionMs" to 0))
        assertTrue(activity.isInPictureInPictureMode)
        // Robolectric only records the mode; the system would report it like this.
        activity.onPictureInPictureModeChanged(true, activity.resources.configuration)
        activity.onPictureInPictureModeChanged(false, activity.resources.configuration)
        assertEquals(listOf("pipChanged" to true, "pipChanged" to false), toDart())
    }

    @Test
    fun overlayPlaysTheUrlWithRefererAndOriginAndMovesTaskBack() {
        val headers = LinkedBlockingQueue<com.sun.net.httpserver.Headers>()
        // Port 0 takes a free port. The handler records each request's headers and answers 404
        // with no body, because only the headers are checked.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange -> headers += exchange.requestHeaders; exchange.sendResponseHeaders(404, -1); exchange.close() }
        server.start()
        try {
            ShadowSettings.setCanDrawOverlays(true)
            // Even with leanback set and system PiP enabled, the answer is overlay, shown as an
            // application overlay window.
            shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
            send("setPipEnabled", "on" to true)
            assertEquals("overlay", send("enterPip", "url" to "http://127.0.0.1:${server.address.port}/movie.mp4", "positionMs" to 5000))
            assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, overlayParams().type)
            assertTrue(shadowOf(activity).isTaskMovedToBack)
            // Waits up to 10 s for the player's first request; the !! fails the test if none
            // arrived.
            val request = headers.poll(10, TimeUnit.SECONDS)!!
            assertEquals("https://www.cinema.example/", request.getFirst("Referer"))
            assertEquals("https://www.cinema.example", request.getFirst("Origin"))
        } finally {
            // Stopped in finally, so the port is released even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun overlayNeedsPermissionAUrlAndIsNeverStackedTwice() {
        // With neither a url nor the permission, enterPip answers failed.
        assertEquals("failed", send("enterPip"))
        // A url without the permission opens the overlay-permission screen for this package and
        // adds no window.
        assertEquals("permission", send("enterPip", "url" to url))
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
        assertEquals("package:in.melvotor.hamar_cinema", settings.dataString)
        assertTrue(windows().isEmpty())
        startOverlay()
        // A second enterPip while the overlay is up still answers overlay but stacks no second
        // window.
        assertEquals("overlay", send("enterPip", "url" to url))
        assertEquals(1, windows().size)
    }

    // Overlay use: dragging, tapping, closing and coming back.
    @Test
    fun overlayStartsAtItsCornerAndDragsWithinTheScreen() {
        val overlay = startOverlay()
        // Robolectric's default screen is 320 x 470 px at density 1; the window is 240 x 136.
        assertEquals(16 to 88, overlayParams().x to overlayParams().y)
        touch(overlay, MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(overlay, MotionEvent.ACTION_MOVE, 91f, 100f)
        // Moving the finger 9 px left raises x from 16 to 25, so x counts from the right edge; y
        // likewise grows as the finger moves up.
        assertEquals(25 to 88, overlayParams().x to overlayParams().y)
        touch(overlay, MotionEvent.ACTION_MOVE, 400f, -900f)
        // The far drag keeps an 8 px margin: x stops at its minimum of 8 and y at its maximum of
        // 470 - 136 - 8 = 326.
        assertEquals(8 to 326, overlayParams().x to overlayParams().y)
        touch(overlay, MotionEvent.ACTION_UP, 400f, -900f)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun overlayTapWithinEightPixelsBringsTheAppBackAndADragDoesNot() {
        val overlay = startOverlay()
        touch(overlay, MotionEvent.ACTION_DOWN, 100f, 100f)
        // A 9 px vertical move passes the limit, so the release counts as a drag.
        touch(overlay, MotionEvent.ACTION_MOVE, 100f, 109f)
        touch(overlay, MotionEvent.ACTION_UP, 100f, 109f)
        assertNull(shadowOf(activity).nextStartedActivity)
        touch(overlay, MotionEvent.ACTION_DOWN, 100f, 100f)
        // Moves of 8 px on each axis still count as a tap, although the straight distance is about
        // 11.3 px, so each axis is checked on its own.
        touch(overlay, MotionEvent.ACTION_MOVE, 108f, 92f)
        touch(overlay, MotionEvent.ACTION_UP, 108f, 92f)
        val launch = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        // The tap relaunches MainActivity with REORDER_TO_FRONT, bringing the existing task
        // forward.
        assertNotEquals(0, launch.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
    }

    @Test
    fun overlayCloseReportsPositionAndResumeExpands() {
        tapClose(startOverlay())
        assertTrue(windows().isEmpty())
        // Resuming after a close adds nothing: the close report, with 5000 as a Long, is the only
        // call to Dart.
        controller.pause().resume()
        assertEquals(listOf("pipOverlayClosed" to 5000L), toDart())
        startOverlay()
        // Resuming while the overlay is up removes it and reports pipOverlayExpand with the
        // position.
        controller.pause().resume()
        assertTrue(windows().isEmpty())
        assertEquals("pipOverlayExpand" to 5000L, toDart().last())
    }

    @Test
    fun rotationAndDisplayChangesReplaceTheOverlay() {
        val overlay = startOverlay()
        touch(overlay, MotionEvent.ACTION_DOWN, 0f, 0f)
        // Dragging 900 px up pins y at its maximum for the current screen.
        touch(overlay, MotionEvent.ACTION_MOVE, 0f, -900f)
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w300dp-h300dp")
        // The display change reaches the activity's display listener through the main looper, and
        // 300 ms of looper time lets that work run.
        idle(300)
        // y is clamped again, to 300 - 136 - 8 = 156, while x keeps 16.
        assertEquals(16 to 156, overlayParams().x to overlayParams().y)
        RuntimeEnvironment.setQualifiers("w250dp-h200dp")
        // A configuration change is applied at once, with no idling.
        controller.configurationChange(RuntimeEnvironment.getApplication().resources.configuration)
        // At 250 x 200, y drops to 200 - 136 - 8 = 56. With only 250 - 240 = 10 px of width to
        // spare, x is held at the 8 px margin.
        assertEquals(8 to 56, overlayParams().x to overlayParams().y)
    }

    @Test
    fun leavingTheAppEntersPipOnlyWhenEnabled() {
        // Leaving with PiP still disabled does not change the mode.
        controller.userLeaving()
        assertFalse(activity.isInPictureInPictureMode)
        send("setPipEnabled", "on" to true)
        controller.userLeaving()
        assertTrue(activity.isInPictureInPictureMode)
    }

    @Test
    @Config(shadows = [AttachedDebugger::class])
    fun securityWatchReportsCaptureAndDebuggerEveryTwelveSeconds() {
        send("startSecurityWatch")
        // The second start adds no second watch: after 12 s the debugger has been reported exactly
        // twice, once at the start and once on the next tick.
        send("startSecurityWatch")
        screenCaptureObserver().onScreenCaptured()
        // Runs the events posted by the capture callback and by the first debugger check.
        idle(0)
        val capture = "securityEvent" to mapOf("type" to "screen_recording", "detail" to "screen_capture_callback")
        val debugger = "securityEvent" to mapOf("type" to "debugger", "detail" to "debugger_attached")
        assertEquals(setOf(capture, debugger), toDart().toSet())
        idle(12_000)
        assertEquals(listOf(debugger, debugger), toDart().filter { it == debugger })
    }

    @Test
    @Config(shadows = [AttachedDebugger::class])
    fun destroyReleasesOverlayPlayerDisplayListenerAndSecurityWatch() {
        send("startSecurityWatch")
        startOverlay()
        // The live list of the process's display listeners. watching() looks for one whose wrapped
        // listener class name starts with MainActivity's, which also matches its nested and
        // anonymous classes.
        val listeners = ReflectionHelpers.getField<List<*>>(DisplayManagerGlobal.getInstance(), "mDisplayListeners")
        fun watching() = listeners.any { ReflectionHelpers.getField<Any>(it, "mListener").javaClass.name.startsWith(MainActivity::class.java.name) }
        assertTrue(watching())
        // Kept from before destroy so a late capture can still be fired afterwards.
        val observer = screenCaptureObserver()
        controller.destroy()
        assertTrue(windows().isEmpty())
        // The player's release shows up as an ExoPlayerImpl log line starting with Release.
        assertTrue(ShadowLog.getLogsForTag("ExoPlayerImpl").any { it.msg.startsWith("Release") })
        assertFalse(watching())
        observer.onScreenCaptured()
        // No idle ran before destroy, so the first debugger check never reached Dart. After
        // destroy, neither the late capture nor 30 s of later ticks may post anything.
        idle(30_000)
        assertTrue(toDart().isEmpty())
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // An unknown method answers through notImplemented, which send turns into the
        // NOT_IMPLEMENTED sentinel.
        assertEquals(BinaryMessenger.NOT_IMPLEMENTED, send("setVolume", "level" to 3))
    }
}
