/*
 * Exposes a React Native module named StudyWidgetStorage. Its setSnapshot stores the JSON string
 * under the preferences file and key the widget provider reads, then asks every placed widget to
 * redraw.
 */
package com.velbelia.app.studywidget

import android.content.Context
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class StudyWidgetStorageModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "StudyWidgetStorage"

  @ReactMethod
  fun setSnapshot(json: String, promise: Promise) {
    try {
      // apply updates the in-memory preferences at once, so the redraw it triggers reads the new
      // string. The JSON is not validated here.
      reactApplicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString(KEY, json)
        .apply()
      StudyWidgetProvider.requestWidgetUpdate(reactApplicationContext)
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("study_widget_write_failed", error)
    }
  }

  companion object {
    const val PREFS = "study_widget"
    const val KEY = "studyWidgetSnapshot"
  }
}
