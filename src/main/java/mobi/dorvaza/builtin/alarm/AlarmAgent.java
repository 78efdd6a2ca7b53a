/*
 * An agent that handles two alarm commands. Setting an alarm resolves the request's Time, Date and
 * Days tokens and rejects what it cannot read or what is already past. It then stores the alarm in
 * AlarmStore, broadcasts RETRACT to WakeUpReceiver, and replies with a RemoteViews bubble whose
 * buttons hold PendingIntents for the pickers. The pickers report back to AlarmDataReceiver
 * through the id and field extras set here.
 */
package mobi.dorvaza.builtin.alarm;

import android.app.PendingIntent;
import android.content.Intent;
import android.widget.RemoteViews;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import mobi.dorvaza.base.Request;
import mobi.dorvaza.base.Token;
import mobi.dorvaza.base.content.Utterance;
import mobi.dorvaza.builtin.LegacyAgent;
import mobi.dorvaza.builtin.alarm.activities.DateActivity;
import mobi.dorvaza.builtin.alarm.activities.RingtoneActivity;
import mobi.dorvaza.builtin.alarm.activities.TimeActivity;
import mobi.dorvaza.client.model.Date;
import mobi.dorvaza.client.model.Time;
import mobi.dorvaza.client.resolvers.DateResolver;
import mobi.dorvaza.client.resolvers.DateTimeResolver;
import mobi.dorvaza.client.resolvers.TimeResolver;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.util.FormatUtils;

/**
 * Sets an alarm at a time (Time), once (on the Date said, else the next time that time comes) or
 * every day or on the weekdays named (Days), and arms it. The reply shows it, with buttons that
 * open the date, time and ringtone pickers on it. Turning the alarm off dismisses the ringing one.
 */
public class AlarmAgent extends LegacyAgent {
    /** The alarm's row id, in the extras the pickers are opened with and report back. */
    static final String EXTRA_ID = "mobi.dorvaza.builtin.alarm.extra.ID";
    /** Calendar.DATE for the date picker: its report changes the day, any other the time of day. */
    static final String EXTRA_FIELD = "mobi.dorvaza.builtin.alarm.extra.FIELD";

    @Override
    protected void onCommand(Request request) {
        // A command id other than these two cases gets no reply.
        switch (request.getResIdValue()) {
        case R.id.cmd_alarm_set:
            setAlarm(request);
            break;
        case R.id.cmd_alarm_off:
            // AlarmActivity listens for it while it rings
            sendBroadcast(new Intent("mobi.dorvaza.builtin.reminders.ACTION_DISMISS_REMINDER").setPackage(getPackageName()));
            request.reply(getText(R.string.bubble_alarm_off));
            break;
        }
    }

    private void setAlarm(Request request) {
        final Token root = request.getToken();
        final Time time = TimeResolver.getInstance().resolve(root.find("Time"));
        final Date date = DateResolver.getInstance().resolve(root.find("Date"));
        final Token daysToken = root.find("Days");
        final int[] days = daysToken != null ? parseDays(daysToken.getSource()) : new int[0];
        // Rejected when there is no time, when a Date was said but not resolved, or when Days was
        // said but names no weekday; && binds tighter than ||.
        if (time == null || root.find("Date") != null && date == null || daysToken != null && days.length == 0) {
            request.reply(getText(R.string.bubble_alarm_not_understood));
            return;
        }
        final long at = DateTimeResolver.resolve(date, time, null).toCalendar().getTimeInMillis();
        // A one-shot alarm rings at its resolved moment. A repeating one rings at that moment's
        // hour and minute on the first listed weekday after now.
        final long next = days.length == 0 ? at : AlarmScheduler.calculateNextTime(at, days).getTimeInMillis();
        // For repeating alarms calculateNextTime already looks past now, so this check mostly
        // stops one-shot times that have already gone.
        if (next <= System.currentTimeMillis()) {
            request.reply(getText(R.string.bubble_alarm_past));
            return;
        }
        // The set time is stored as "time" and the ringing moment as "real_time". RETRACT is sent
        // only after the row exists.
        final long id = AlarmStore.getInstance(this).addAlarm(at, next, days);
        sendBroadcast(new Intent("mobi.dorvaza.builtin.alarm.intent.action.RETRACT").setClass(this, WakeUpReceiver.class));

        final String timeText = FormatUtils.timeFormat.format(new java.util.Date(next));
        final String text = days.length == 0
                ? getString(R.string.bubble_alarm_once, timeText, FormatUtils.weekdayDayMonthFormat.format(new java.util.Date(next)))
                : getString(R.string.bubble_alarm_repeating, timeText, dayNames(days));
        final RemoteViews bubble = new RemoteViews(getPackageName(), R.layout.bubble_alarm);
        bubble.setTextViewText(R.id.alarm_text, text);
        // The field tells AlarmDataReceiver what to change: Calendar.DATE the day, MINUTE the time
        // of day. The ringtone picker gets 0, but it reports a String, so its field is never read.
        bubble.setOnClickPendingIntent(R.id.alarm_date, openPicker(DateActivity.class, id, next, Calendar.DATE));
        bubble.setOnClickPendingIntent(R.id.alarm_time, openPicker(TimeActivity.class, id, next, Calendar.MINUTE));
        bubble.setOnClickPendingIntent(R.id.alarm_ringtone, openPicker(RingtoneActivity.class, id, next, 0));
        request.reply(new Utterance(bubble, text));
    }

    private PendingIntent openPicker(Class<?> picker, long id, long time, int field) {
        // The request code is the alarm id, and FLAG_UPDATE_CURRENT refreshes the extras of a
        // matching PendingIntent. The three buttons differ by target class, so they don't replace
        // each other.
        final Intent intent = new Intent(this, picker).putExtra(EXTRA_ID, id).putExtra(EXTRA_FIELD, field)
                .putExtra(AlarmScheduler.dataExtraKey, time).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // one for each alarm, so an older bubble keeps its own
        return PendingIntent.getActivity(this, (int) id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The weekdays named ("monday and friday", "mondays"), as Calendar.DAY_OF_WEEK numbers; all of
     * them for "day".
     */
    private static int[] parseDays(String text) {
        // Matching is by substring on English weekday names, so "mondays" counts as Monday.
        // Example: "monday and friday" gives {2, 6}, Calendar.MONDAY and Calendar.FRIDAY, and
        // "day" alone gives 1 to 7.
        final String said = text.toLowerCase(Locale.ENGLISH);
        // getWeekdays is indexed by Calendar.SUNDAY to SATURDAY, 1 to 7, with an empty entry at 0
        // that the loop skips.
        final String[] names = DateFormatSymbols.getInstance(Locale.ENGLISH).getWeekdays();
        final List<Integer> days = new ArrayList<Integer>();
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            if (said.equals("day") || said.contains(names[day].toLowerCase(Locale.ENGLISH))) {
                days.add(day);
            }
        }
        final int[] result = new int[days.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = days.get(i);
        }
        return result;
    }

    private static String dayNames(int[] days) {
        // All seven days read as "day", the same word parseDays takes for every day. Otherwise
        // short English names are joined, so {2, 6} gives "Mon, Fri".
        if (days.length == 7) {
            return "day";
        }
        final String[] names = DateFormatSymbols.getInstance(Locale.ENGLISH).getShortWeekdays();
        final StringBuilder text = new StringBuilder();
        for (int day : days) {
            text.append(text.length() == 0 ? "" : ", ").append(names[day]);
        }
        return text.toString();
    }
}
