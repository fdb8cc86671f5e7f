/*
 * Draws the home-screen study widget from a JSON snapshot kept in shared preferences. onUpdate
 * parses the snapshot once, works out the streak, task text, goal progress and exam countdown,
 * then pushes the same RemoteViews to every widget id and wires three tap targets to deep links.
 * When the snapshot was not written for the current day in Amman, progress is hidden and a fixed
 * prompt replaces the task. requestWidgetUpdate triggers this redraw for every placed widget.
 */
package com.velbelia.app.studywidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import com.velbelia.app.R
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class StudyWidgetProvider : AppWidgetProvider() {
  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    val raw = context.getSharedPreferences(StudyWidgetStorageModule.PREFS, Context.MODE_PRIVATE)
      .getString(StudyWidgetStorageModule.KEY, null)
    // Missing or unparsable JSON leaves data null, so every field below takes its default (streak
    // 0, goal 20 minutes) instead of throwing.
    val data = raw?.let { runCatching { JSONObject(it) }.getOrNull() }

    val streak = data?.optInt("streak", 0) ?: 0
    val todayMinutes = data?.optInt("todayMinutes", 0) ?: 0
    val dailyGoalMinutes = data?.optInt("dailyGoalMinutes", 20) ?: 20
    // A stale snapshot gates the task text, the studied colour and the progress views below.
    val isToday = isSnapshotToday(data?.optString("snapshotDay"))

    // Prefer todayTask; fall back to nextTaskLabel when it is blank.
    val taskLabel = when {
      // For a stale snapshot this prompt wins over any stored task.
      !isToday -> "افتح التطبيق لمتابعة تقدّم اليوم"
      !data?.optString("todayTask").isNullOrBlank() -> data!!.optString("todayTask")
      else -> data?.optString("nextTaskLabel") ?: ""
    }
    val zakiLine = data?.optString("zakiLine")?.takeIf { it.isNotBlank() }
    val zakiTopicId = data?.optString("zakiTopicId")?.takeIf { it.isNotBlank() }
    val examLabel = examLabel(data?.optString("nextExamDate"), data?.optString("nextExamSubject"))

    // Either the stored flag or any logged minutes counts, but never for a stale snapshot.
    val studiedToday = isToday &&
      ((data?.optBoolean("studiedToday", false) == true) || todayMinutes > 0)
    val goalReached = dailyGoalMinutes > 0 && todayMinutes >= dailyGoalMinutes
    // Integer percent, then clamped: 7 of 20 minutes gives 35, and 35 of 20 gives 175, which
    // becomes 100. A goal of 0 skips the division and yields 0.
    val progressPct = if (dailyGoalMinutes > 0) {
      (todayMinutes * 100 / dailyGoalMinutes).coerceIn(0, 100)
    } else 0
    val progressLabel = if (goalReached) "اكتمل هدف اليوم"
      else "$todayMinutes من $dailyGoalMinutes دقيقة"

    for (appWidgetId in appWidgetIds) {
      val views = RemoteViews(context.packageName, R.layout.study_widget)
      views.setTextViewText(R.id.widget_streak_count, streak.toString())
      views.setInt(
        R.id.widget_streak_icon,
        "setColorFilter",
        context.getColor(if (studiedToday) R.color.widget_streak_active else R.color.widget_streak_inactive),
      )
      views.setTextViewText(R.id.widget_task_label, taskLabel)
      // GONE on a stale snapshot also removes the space these views take.
      views.setTextViewText(R.id.widget_progress_label, if (isToday) progressLabel else "")
      views.setViewVisibility(R.id.widget_progress_label, visibilityOf(isToday))
      views.setViewVisibility(R.id.widget_progress_bar, visibilityOf(isToday))
      // The maximum of 100 matches the percent scale computed above.
      views.setProgressBar(R.id.widget_progress_bar, 100, progressPct, false)
      views.setTextColor(
        R.id.widget_progress_label,
        context.getColor(if (goalReached) R.color.widget_goal_reached else R.color.widget_progress_text),
      )

      views.setTextViewText(R.id.widget_zaki_line, if (zakiLine != null) "زكي: $zakiLine" else "")
      views.setViewVisibility(R.id.widget_zaki_line, visibilityOf(zakiLine != null))

      views.setTextViewText(R.id.widget_exam_label, examLabel ?: "")
      views.setViewVisibility(R.id.widget_exam_label, visibilityOf(examLabel != null))

      // Each tap target has its own request code and URI path. Null intents are skipped and leave
      // the view without a click handler.
      buildPendingIntent(context, "streak", 0)?.let { views.setOnClickPendingIntent(R.id.widget_streak_container, it) }
      buildPendingIntent(context, "exams/schedule", 1)?.let { views.setOnClickPendingIntent(R.id.widget_exam_label, it) }
      // The chat link needs both the line and a topic id. Views are rebuilt on every pass, so no
      // old handler lingers.
      if (zakiLine != null && zakiTopicId != null) {
        buildPendingIntent(context, "chat", 2, mapOf("chatTopicId" to zakiTopicId))?.let {
          views.setOnClickPendingIntent(R.id.widget_zaki_line, it)
        }
      }
      appWidgetManager.updateAppWidget(appWidgetId, views)
    }
  }

  companion object {
    private fun visibilityOf(shown: Boolean): Int = if (shown) View.VISIBLE else View.GONE

    /** True when the snapshot was written for Amman's calendar day. */
    private fun isSnapshotToday(snapshotDay: String?): Boolean {
      if (snapshotDay.isNullOrBlank()) return false
      // Locale.US keeps the digits ASCII, and the fixed zone makes "today" independent of the
      // device zone, so the string compare matches a stored yyyy-MM-dd day.
      val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("Asia/Amman")
      }
      return formatter.format(Date()) == snapshotDay
    }

    private fun buildPendingIntent(
      context: Context,
      path: String,
      requestCode: Int,
      params: Map<String, String> = emptyMap(),
    ): PendingIntent? {
      // The scheme is the package name, so the chat link looks like
      // <package>://chat?chatTopicId=…&source=widget, with source always last.
      val builder = Uri.parse("${context.packageName}://$path").buildUpon()
      params.forEach { (key, value) -> builder.appendQueryParameter(key, value) }
      builder.appendQueryParameter("source", "widget")
      val intent = Intent(Intent.ACTION_VIEW, builder.build()).apply {
        // Restricting to this package keeps other apps from handling the deep link.
        setPackage(context.packageName)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
      }
      // Creation failure yields null, and the callers then skip the click handler.
      return runCatching {
        PendingIntent.getActivity(
          context,
          requestCode,
          intent,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
      }.getOrNull()
    }

    /** Whole days from today (00:00) to the exam date (00:00) in the default time zone; null when unparsable or passed. */
    private fun daysUntil(examDate: String): Int? {
      val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
        timeZone = TimeZone.getDefault()
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over.
        isLenient = false
      }
      val exam = runCatching { formatter.parse(examDate) }.getOrNull() ?: return null
      fun startOfDay(cal: Calendar): Long = cal.apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
      }.timeInMillis
      val today = startOfDay(Calendar.getInstance())
      val examDay = startOfDay(Calendar.getInstance().apply { time = exam })
      // Both ends are midnight, so the difference is whole days give or take a clock change's hour,
      // which rounding absorbs. A negative result means the exam has passed.
      val days = Math.round((examDay - today) / (24.0 * 60 * 60 * 1000)).toInt()
      return if (days >= 0) days else null
    }

    private fun examLabel(examDate: String?, examSubject: String?): String? {
      if (examDate.isNullOrBlank()) return null
      val days = daysUntil(examDate) ?: return null
      // Branches follow Arabic counting forms: 0, 1, 2, then 3 to 10, then 11 and above. For
      // example, 5 takes the 3–10 branch.
      val countdown = when {
        days == 0 -> "الامتحان اليوم"
        days == 1 -> "يوم واحد متبقٍ"
        days == 2 -> "يومان متبقيان"
        days <= 10 -> "$days أيام متبقية"
        else -> "$days يوماً متبقياً"
      }
      return if (examSubject.isNullOrBlank()) countdown else "$countdown · $examSubject"
    }

    /**
     * The storage module calls this after each snapshot write. It sends nothing when no widget is
     * placed.
     */
    fun requestWidgetUpdate(context: Context) {
      val ids = AppWidgetManager.getInstance(context)
        .getAppWidgetIds(ComponentName(context, StudyWidgetProvider::class.java))
      if (ids.isEmpty()) return
      context.sendBroadcast(
        Intent(context, StudyWidgetProvider::class.java).apply {
          // AppWidgetProvider routes this action with these ids into onUpdate.
          action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
          putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        },
      )
    }
  }
}
