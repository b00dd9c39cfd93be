/*
 * Registers one LiDeviceModule and one LiCameraManager with React Native. A new module is built
 * for each application context that React passes in.
 */
package com.dorrario

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class LiDevicePackage : ReactPackage {
    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> = listOf(LiDeviceModule(context))
    override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> = listOf(LiCameraManager())
}
