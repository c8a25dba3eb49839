/*
 * Draws a home-screen widget that shows the stored article's title, the last listening position
 * against the article's length, and today's check-in state. Tapping the check-in button sends a
 * broadcast, and tapping the widget body opens FirstRunActivity. onUpdate draws each widget id.
 * onReceive catches the explicit check-in action, toggles check-in in LearningStore, then calls
 * refresh. refresh broadcasts a standard update so onUpdate redraws every placed widget.
 */
package com.ralrerel.demo.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import com.ralrerel.demo.R
import com.ralrerel.demo.data.ArticleStore
import com.ralrerel.demo.data.LearningStore
import com.ralrerel.demo.data.ProgressStore
import com.ralrerel.demo.ui.FirstRunActivity

import java.util.Locale

/**
 * Standalone Demo home-screen presentation.
 */
class DemoListeningWidgetProvider : AppWidgetProvider() {
    override fun onReceive(context: Context, intent: Intent) {
        // Both the action and the explicit component must match, so an intent that only names this
        // action goes to the base class instead.
        if (DemoListeningWidgetActionPolicy.isExplicitInternalCheckIn(intent.action, intent.component?.className)) {
            LearningStore(context).toggleCheckIn(); refresh(context); return
        } else {
            super.onReceive(context, intent)
        }
    }

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        for (id in ids) render(context, manager, id)
    }

    private fun render(context: Context, manager: AppWidgetManager, appWidgetId: Int) {
        val article = ArticleStore.load(context)
        // With no stored article the position falls back to 0, and the progress text below does
        // not use it.
        val position = article?.let { ProgressStore(context).load(it.uuid) } ?: 0L
        val learning = LearningStore(context).snapshot()
        val views = RemoteViews(context.packageName, R.layout.widget_daily_listening)
        views.setTextViewText(R.id.widget_title, article?.title ?: "每日英语听力")
        views.setTextViewText(
            R.id.widget_progress,
            if (article != null) "上次听到 ${clock(position)} / ${clock(article.durationMs)}" else "打开官网文章后显示原版进度",
        )
        views.setTextViewText(
            R.id.widget_checkin,
            if (learning.checkedInToday) "✓ 今日已打卡" else "+ 今日本地打卡",
        )

        // The explicit component here is what lets onReceive's component check accept the tap.
        val check = Intent(context, DemoListeningWidgetProvider::class.java)
            .setAction(DemoListeningWidgetActionPolicy.CHECK_IN)
        views.setOnClickPendingIntent(
            R.id.widget_checkin,
            PendingIntent.getBroadcast(context, 802, check, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE),
        )

        val launch = Intent(context, FirstRunActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        views.setOnClickPendingIntent(
            R.id.widget_root,
            PendingIntent.getActivity(context, 801, launch, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE),
        )
        manager.updateAppWidget(appWidgetId, views)
    }

    /**
     * For example, 125000 ms gives 125000 / 60000 = 2 and 125 % 60 = 5, so "2:05". Minutes are not
     * folded into hours.
     */
    private fun clock(ms: Long): String = String.format(Locale.US, "%d:%02d", ms / 60_000, ms / 1_000 % 60)

    companion object {
        fun refresh(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, DemoListeningWidgetProvider::class.java))
            // If no widgets are placed, no update broadcast is sent.
            if (ids.isNotEmpty()) {
                context.sendBroadcast(Intent(context, DemoListeningWidgetProvider::class.java).apply {
                    action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                })
            }
        }
    }
}
