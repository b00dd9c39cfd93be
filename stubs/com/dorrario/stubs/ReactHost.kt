/*
 * Stand-in for the React Native host app, which cannot run on a JVM (its JavaScript engine and C++
 * bridge need a device): it does the host's part and nothing more. It makes a concrete React
 * context with its message queue threads, hands it the activity, takes the module and the view
 * manager from LiDevicePackage as an app does, mounts the view, passes activity results, started
 * services and lifecycle changes on, records the events that views send as JavaScript would
 * receive them, and settles calls through React Native's own PromiseImpl. It installs the device's
 * parts that the module reaches: the keystore (AndroidKeyStoreStandIn) and the media decoder
 * (MediaDecoderStandIn). UI-queue work runs only when the main looper is idled.
 */
package com.dorrario.stubs

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.TextureView
import androidx.core.content.FileProvider
import com.dorrario.LiCameraManager
import com.dorrario.LiCameraView
import com.dorrario.LiDeviceModule
import com.dorrario.LiDevicePackage
import com.dorrario.LiRecordingService
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableNativeArray
import com.facebook.react.bridge.ReadableNativeMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.BatchEventDispatchedListener
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.facebook.react.uimanager.events.EventDispatcherListener
import com.facebook.react.uimanager.events.EventDispatcherProvider
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.facebook.react.uimanager.events.RCTModernEventEmitter
import java.lang.ref.WeakReference
import java.security.Security
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ReactHost {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /** Each event a view sent, as its name and data. */
    val events = mutableListOf<Pair<String, Map<String, Any?>>>()
    val context = HostContext()
    val module: LiDeviceModule
    val cameraManager: LiCameraManager

    init {
        // A device starts each app in a new process: no static state stays from the last one.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        LiCameraView.active = WeakReference(null)
        LiRecordingService.scope = null
        LiRecordingService.startPromise = null
        LiRecordingService.instance = null
        LiRecordingService.pendingSegment = null
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
        MediaDecoderStandIn.install()
        context.initializeMessageQueueThreads(
            ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault()) { throw it })
        val modules = LiDevicePackage()
        module = modules.createNativeModules(context).single() as LiDeviceModule
        cameraManager = modules.createViewManagers(context).single() as LiCameraManager
        context.onHostResume(activity)
    }

    /**
     * Runs the work posted to the main looper (React's UI queue), and creates and starts each
     * service that was started meanwhile, as Android would.
     */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(activity.application).nextStartedService ?: return
        @Suppress("UNCHECKED_CAST")
        val service = Class.forName(started.component!!.className) as Class<Service>
        Robolectric.buildService(service, started).create().startCommand(0, 1)
        idle()
    }

    /**
     * Answers the activity that the module started for a result, as the system would, after the
     * device's app (a picker, the camera app) has done its part with the started intent.
     */
    fun answer(resultCode: Int, data: Intent? = null, app: (Intent) -> Unit = {}): Intent {
        val started = shadowOf(activity).nextStartedActivityForResult
        app(started.intent)
        context.onActivityResult(activity, started.requestCode, resultCode, data)
        return started.intent
    }

    /** Time passes: the main looper runs what falls due meanwhile (the player's progress, say). */
    fun pass(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** The app leaves the foreground, as React Native reports it. */
    fun pause() = context.onHostPause()

    inner class HostContext : BridgeReactContext(activity.application), EventDispatcherProvider {
        private val dispatcher = Dispatcher()
        override fun isBridgeless() = true
        // The host runs a React instance: views' contexts take its queues from this one.
        override fun hasReactInstance() = true
        override fun getEventDispatcher(): EventDispatcher = dispatcher
    }

    private inner class Dispatcher : EventDispatcher, RCTEventEmitter {
        override fun dispatchEvent(event: Event<*>) = event.dispatch(this)
        override fun receiveEvent(targetTag: Int, eventName: String, params: WritableMap?) {
            synchronized(events) { events.add(eventName to (plain(params) as Map<String, Any?>? ?: emptyMap())) }
        }
        override fun receiveTouches(eventName: String, touches: WritableArray, changedIndices: WritableArray) = Unit
        override fun dispatchAllEvents() = Unit
        override fun addListener(listener: EventDispatcherListener) = Unit
        override fun removeListener(listener: EventDispatcherListener) = Unit
        override fun addBatchEventDispatchedListener(listener: BatchEventDispatchedListener) = Unit
        override fun removeBatchEventDispatchedListener(listener: BatchEventDispatchedListener) = Unit
        override fun registerEventEmitter(uiManagerType: Int, eventEmitter: RCTEventEmitter) = Unit
        override fun registerEventEmitter(uiManagerType: Int, eventEmitter: RCTModernEventEmitter) = Unit
        override fun unregisterEventEmitter(uiManagerType: Int) = Unit
        override fun onCatalystInstanceDestroyed() = Unit
    }

    /** A JavaScript Promise: how the call settled, with React's maps turned into plain ones. */
    class Call {
        private val settled = CountDownLatch(1)
        var value: Any? = null
        var error: Map<String, Any?>? = null
        val promise = PromiseImpl(
            { value = plain(it.firstOrNull()); settled.countDown() },
            { @Suppress("UNCHECKED_CAST") error = plain(it[0]) as Map<String, Any?>; settled.countDown() })
        val done get() = settled.count == 0L
        val code get() = error?.get("code")
    }

    /** Starts a call; it settles later, as JavaScript's Promise would. */
    fun start(action: (Call) -> Unit): Call = Call().also(action)

    /** Idles the main looper until the call settles (10 s at most). */
    fun await(call: Call): Call = call.also { until { call.done } }

    fun call(action: (Call) -> Unit): Call = await(start(action))

    /** Idles the main looper until the condition holds (10 s at most), as other threads work. */
    fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(5)
        }
        check(condition()) { "the condition did not come true" }
    }

    /**
     * Mounts <LiCameraView/> as React Native does: the view manager creates it with its tag and
     * props, it is attached to the activity's window, and its TextureView gets a surface, as the
     * renderer would give it.
     */
    fun mount(tag: Int, props: Map<String, Any?>): LiCameraView {
        val themed = ThemedReactContext(context, activity, null, 1)
        val view = cameraManager.createView(tag, themed, ReactStylesDiffMap(Arguments.makeNativeMap(props)), null, JSResponderHandler())
        activity.setContentView(view)
        idle()
        val texture = (0 until view.childCount).map(view::getChildAt).filterIsInstance<TextureView>().single()
        val surface = SurfaceTexture(0)
        texture.setSurfaceTexture(surface)
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, texture.width, texture.height)
        return view
    }

    companion object {
        fun plain(value: Any?): Any? = when (value) {
            is ReadableNativeMap -> value.toHashMap()
            is ReadableNativeArray -> value.toArrayList()
            else -> value
        }
    }
}
