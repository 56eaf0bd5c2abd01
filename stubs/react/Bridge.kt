// Stand-in for React Native's bridge, which needs the JavaScript runtime.
package com.facebook.react.bridge

import android.app.Activity
import android.content.*

annotation class ReactMethod

/**
 * Only getName is declared here; React Native's NativeModule also declares lifecycle methods such
 * as invalidate.
 */
interface NativeModule { fun getName(): String }

interface ReadableMap { fun getString(name: String): String? }

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String)
}

class WritableNativeMap : ReadableMap, LinkedHashMap<String, String>() {
  fun putString(key: String, value: String) = put(key, value)
  override fun getString(name: String) = get(name)
}

abstract class BaseActivityEventListener {
  open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
}

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  var currentActivity: Activity? = null
  private val listeners = ArrayList<BaseActivityEventListener>()
  fun addActivityEventListener(listener: BaseActivityEventListener) = listeners.add(listener)
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    listeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
}

abstract class ReactContextBaseJavaModule(private val context: ReactApplicationContext?) : NativeModule {
  protected val currentActivity get() = context?.currentActivity
}
