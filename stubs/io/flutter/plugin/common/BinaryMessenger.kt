// Stand-in for Flutter's engine (no registry serves it): carries channel calls in process, so that
// the Dart side (the start example and the tests) can call the app and read what the app called.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Every invokeMethod made towards Dart, in order. */
    val callsToDart = mutableListOf<MethodCall>()

    /**
     * Dart's side: sends [method] with [arguments] on [channel] and returns what the handler
     * answered, [NOT_IMPLEMENTED] when it answered notImplemented.
     */
    fun send(channel: String, method: String, arguments: Map<String, Any?> = emptyMap()): Any? {
        var answer: Any? = null
        handlers.getValue(channel).onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun notImplemented() { answer = NOT_IMPLEMENTED }
        })
        return answer
    }

    companion object {
        val NOT_IMPLEMENTED = Any()
    }
}
