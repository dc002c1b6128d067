package `in`.melvotor.hamar_cinema

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: Robolectric launches MainActivity from the manifest, as Android does, and this plays the
 * Dart side of the Flutter app over the channel. Run: mvn -q test -Dtest=StartExample -Durl=URL
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.flutterEngine!!.dartExecutor.binaryMessenger
        fun send(method: String, arguments: Map<String, Any?> = emptyMap()) =
            println("$method $arguments -> ${dart.send("in.melvotor.hamar_cinema/device", method, arguments)}")
        send("isTelevision")
        send("setPipEnabled", mapOf("on" to true))
        send("enterPip", mapOf("url" to System.getProperty("url"), "positionMs" to 42000))
        // Robolectric records the PiP mode but never reports it; report it as the system would.
        if (activity.isInPictureInPictureMode) activity.onPictureInPictureModeChanged(true, activity.resources.configuration)
        dart.callsToDart.forEach { println("to Dart: ${it.method}(${it.arguments})") }
    }
}
