/*
 * Makes LiCameraView available to React Native as a native view. It maps three JS props onto the
 * view, substituting a default whenever a prop is null. It disposes each view when React drops it,
 * and it routes three native "top" events to the JS onCameraReady, onCameraError and onCode
 * handlers.
 */
package com.dorrario

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class LiCameraManager : SimpleViewManager<LiCameraView>() {
    override fun getName() = "LiCameraView"
    override fun createViewInstance(context: ThemedReactContext) = LiCameraView(context)
    /**
     * A null or cleared prop falls back to "back". The flash prop falls back to "off" in the same
     * way.
     */
    @ReactProp(name = "devicePosition") fun position(view: LiCameraView, value: String?) { view.position = value ?: "back" }
    @ReactProp(name = "flash") fun flash(view: LiCameraView, value: String?) { view.flash = value ?: "off" }
    @ReactProp(name = "scanEnabled") fun scan(view: LiCameraView, value: Boolean) { view.scanEnabled = value }
    override fun onDropViewInstance(view: LiCameraView) { view.dispose(); super.onDropViewInstance(view) }
    override fun getExportedCustomDirectEventTypeConstants() = mutableMapOf(
        "topCameraReady" to mapOf("registrationName" to "onCameraReady"),
        "topCameraError" to mapOf("registrationName" to "onCameraError"),
        "topCode" to mapOf("registrationName" to "onCode")
    )
}
