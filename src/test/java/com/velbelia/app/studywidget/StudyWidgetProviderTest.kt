/*
 * Robolectric tests for StudyWidgetProvider, driven by stored snapshots. Each test writes a JSON
 * snapshot into the preferences that StudyWidgetStorageModule uses, places widgets through the
 * shadow AppWidgetManager and reads the drawn RemoteViews back as a view. The tests check texts,
 * tints, visibility and click links, and the fallbacks for stale and unparsable data. They also
 * cover the Arabic day-count forms and a countdown that spans a daylight-saving shift.
 */
package com.velbelia.app.studywidget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.velbelia.app.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Calendar
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class StudyWidgetProviderTest {
  private val context = RuntimeEnvironment.getApplication()
  private val widgets = shadowOf(AppWidgetManager.getInstance(context))
  /**
   * The day is taken in the Asia/Amman zone, not the device zone, and snapshot() stamps it on
   * every snapshot it builds, so those snapshots count as current.
   */
  private val ammanToday = LocalDate.now(ZoneId.of("Asia/Amman")).toString()

  /**
   * Caller fields come after snapshotDay in the map, so passing a snapshotDay pair would override
   * the stamped day.
   */
  private fun snapshot(vararg fields: Pair<String, Any>): String =
    JSONObject(mapOf("snapshotDay" to ammanToday, *fields)).toString()

  /**
   * Exam dates are counted from today in the device zone; for example, examIn(5) is five calendar
   * days ahead.
   */
  private fun examIn(days: Long): String = LocalDate.now().plusDays(days).toString()

  /** Stores [json] where the widget reads it, places one widget and returns its drawn view. */
  private fun draw(json: String?): View {
    // commit() writes synchronously, so the value is stored before the widget below is created and
    // draws; putString with a null json removes the key.
    context.getSharedPreferences(StudyWidgetStorageModule.PREFS, Context.MODE_PRIVATE).edit()
      .putString(StudyWidgetStorageModule.KEY, json).commit()
    // createWidgets runs the provider's update for the new widget, and getViewFor inflates that
    // widget's current RemoteViews so the helpers below can read them.
    return widgets.getViewFor(widgets.createWidgets(StudyWidgetProvider::class.java, R.layout.study_widget, 1)[0])
  }

  private fun View.text(id: Int) = requireViewById<TextView>(id).text.toString()
  private fun View.shown(id: Int) = requireViewById<View>(id).visibility == View.VISIBLE
  private fun View.iconFilter() = requireViewById<ImageView>(R.id.widget_streak_icon).colorFilter
  /**
   * The expected tint is built like the icon's filter, so the assertions compare color and blend
   * mode through PorterDuffColorFilter equality.
   */
  private fun tint(color: Int) = PorterDuffColorFilter(context.getColor(color), PorterDuff.Mode.SRC_ATOP)

  @Test
  fun setSnapshotThroughThePackageRedrawsEveryPlacedWidget() {
    // Two widgets are placed before the snapshot is set, so the redraw has to reach each existing
    // id.
    val ids = widgets.createWidgets(StudyWidgetProvider::class.java, R.layout.study_widget, 2)
    // The module is created through the package, as React Native would create it, and single()
    // also checks that exactly one module is registered.
    val module = StudyWidgetPackage().createNativeModules(ReactApplicationContext(context)).single()
      as StudyWidgetStorageModule
    var resolved = false
    val json = snapshot(
      "streak" to 12, "todayMinutes" to 7, "dailyGoalMinutes" to 20, "todayTask" to "مراجعة الفصل الثالث",
      "zakiLine" to "راجع الكسور", "zakiTopicId" to "fractions", "nextExamDate" to examIn(5), "nextExamSubject" to "الرياضيات",
    )
    // PromiseImpl resolves through the first callback and rejects through the second, which fails
    // the test.
    module.setSnapshot(json, PromiseImpl(Callback { resolved = true }, Callback { throw AssertionError("rejected") }))
    // Running the main looper's queued tasks lets any redraw posted by setSnapshot finish before
    // the views are read.
    shadowOf(Looper.getMainLooper()).idle()

    assertTrue(resolved)
    for (id in ids) {
      val view = widgets.getViewFor(id)
      assertEquals("12", view.text(R.id.widget_streak_count))
      assertEquals(tint(R.color.widget_streak_active), view.iconFilter())
      assertEquals("مراجعة الفصل الثالث", view.text(R.id.widget_task_label))
      assertEquals("7 من 20 دقيقة", view.text(R.id.widget_progress_label))
      // 7 of 20 minutes gives 7 * 100 / 20 = 35 percent.
      assertEquals(35, view.requireViewById<ProgressBar>(R.id.widget_progress_bar).progress)
      assertEquals("زكي: راجع الكسور", view.text(R.id.widget_zaki_line))
      assertEquals("5 أيام متبقية · الرياضيات", view.text(R.id.widget_exam_label))
    }
    val view = widgets.getViewFor(ids[0])
    // Each tappable area starts an activity whose data is the app scheme, a path and
    // source=widget; the chat link also carries zakiTopicId.
    for ((target, link) in listOf(
      R.id.widget_streak_container to "streak?source=widget",
      R.id.widget_exam_label to "exams/schedule?source=widget",
      R.id.widget_zaki_line to "chat?chatTopicId=fractions&source=widget",
    )) {
      view.requireViewById<View>(target).performClick()
      assertEquals("com.velbelia.app://$link", shadowOf(context).nextStartedActivity.dataString)
    }
  }

  @Test
  fun staleSnapshotShowsThePromptAndHidesProgress() {
    // This day is never the current Amman day, so the stored task and minutes are ignored.
    val view = draw(JSONObject(mapOf("snapshotDay" to "2020-01-01", "todayTask" to "x", "todayMinutes" to 30)).toString())
    assertEquals("افتح التطبيق لمتابعة تقدّم اليوم", view.text(R.id.widget_task_label))
    assertFalse(view.shown(R.id.widget_progress_label))
    assertFalse(view.shown(R.id.widget_progress_bar))
    assertEquals(tint(R.color.widget_streak_inactive), view.iconFilter())
  }

  @Test
  fun goalReachedAndTaskFallback() {
    // 35 minutes against a 20-minute goal fills the bar to 100 and switches the label; the blank
    // todayTask falls back to nextTaskLabel.
    val view = draw(snapshot("todayMinutes" to 35, "dailyGoalMinutes" to 20, "todayTask" to " ", "nextTaskLabel" to "التالي"))
    assertEquals("اكتمل هدف اليوم", view.text(R.id.widget_progress_label))
    assertEquals(context.getColor(R.color.widget_goal_reached), view.requireViewById<TextView>(R.id.widget_progress_label).currentTextColor)
    assertEquals(100, view.requireViewById<ProgressBar>(R.id.widget_progress_bar).progress)
    assertEquals("التالي", view.text(R.id.widget_task_label))
  }

  @Test
  fun missingOrUnparsableSnapshotFallsBackToDefaults() {
    // A snapshot holding only the day shows streak 0 and the 20-minute default goal, and hides the
    // zakiLine and exam lines.
    val empty = draw(snapshot())
    assertEquals("0", empty.text(R.id.widget_streak_count))
    assertEquals("0 من 20 دقيقة", empty.text(R.id.widget_progress_label))
    assertFalse(empty.shown(R.id.widget_zaki_line))
    assertFalse(empty.shown(R.id.widget_exam_label))
    // A removed key and text that JSONObject cannot parse both give the default view with the
    // open-the-app prompt.
    for (raw in listOf(null, "{not json")) {
      val view = draw(raw)
      assertEquals("0", view.text(R.id.widget_streak_count))
      assertEquals("افتح التطبيق لمتابعة تقدّم اليوم", view.text(R.id.widget_task_label))
    }
  }

  @Test
  fun examCountdownTakesArabicCountingForms() {
    // The counts 0, 1, 2, 10 and 11 reach each form: today, singular, dual, the plural used up to
    // ten, and the form used from eleven.
    for ((days, label) in listOf(
      0L to "الامتحان اليوم", 1L to "يوم واحد متبقٍ", 2L to "يومان متبقيان", 10L to "10 أيام متبقية", 11L to "11 يوماً متبقياً",
    )) {
      assertEquals(label, draw(snapshot("nextExamDate" to examIn(days))).text(R.id.widget_exam_label))
    }
    // A past exam and a month that does not exist both hide the exam label.
    assertFalse(draw(snapshot("nextExamDate" to examIn(-1))).shown(R.id.widget_exam_label))
    assertFalse(draw(snapshot("nextExamDate" to "2030-13-01")).shown(R.id.widget_exam_label))
  }

  @Test
  fun examCountdownKeepsWholeDaysAcrossAClockChange() {
    // The default zone is process-wide, so it is saved here and restored in finally.
    val saved = TimeZone.getDefault()
    val day = Calendar.getInstance()
    fun dayIn(days: Int) = (day.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, days) }
    // dayIn offsets a clone, so every call counts from the same captured day; start and end supply
    // the month and day for the zone's two-hour transition rules.
    val (start, end) = dayIn(2) to dayIn(100)
    // Clocks go forward an hour two days from now, so the span to the exam is an hour short.
    TimeZone.setDefault(SimpleTimeZone(0, "Study", start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), 0, 7_200_000,
      end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH), 0, 7_200_000))
    try {
      // The date is formatted in the shifted zone, ten calendar days ahead. The span in
      // milliseconds is ten days less an hour, so a count that dropped partial days would show
      // nine.
      val exam = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(dayIn(10).time)
      assertEquals("10 أيام متبقية", draw(snapshot("nextExamDate" to exam)).text(R.id.widget_exam_label))
    } finally {
      TimeZone.setDefault(saved)
    }
  }

  @Test
  fun chatLinkNeedsBothZakiLineAndTopic() {
    val lineOnly = draw(snapshot("zakiLine" to "سؤال اليوم")).requireViewById<View>(R.id.widget_zaki_line)
    // A zakiLine without a topic is shown but gets no click listener; a topic without a line hides
    // the view.
    assertTrue(lineOnly.visibility == View.VISIBLE && !lineOnly.hasOnClickListeners())
    assertFalse(draw(snapshot("zakiTopicId" to "t1")).shown(R.id.widget_zaki_line))
    assertTrue(draw(snapshot("zakiLine" to "سؤال اليوم", "zakiTopicId" to "t1")).requireViewById<View>(R.id.widget_zaki_line).hasOnClickListeners())
  }

  @Test
  fun requestWidgetUpdateWithNoWidgetSendsNothing() {
    // With no widget placed, requesting an update must broadcast nothing.
    StudyWidgetProvider.requestWidgetUpdate(context)
    assertTrue(shadowOf(context).broadcastIntents.isEmpty())
  }
}
