/*
 * Covers the alarm path from stored row to ringing screen and back. Rows go straight into
 * AlarmStore's alarms table, and a RETRACT broadcast to WakeUpReceiver arms the earliest of them.
 * ring fires the armed PendingIntent and opens the AlarmActivity it starts. Dismissing deletes a
 * one-shot row, or moves a repeating one to its next day, and then arms whatever comes next. Other
 * tests check a typed alarm going from the dispatcher into the store, data-changed broadcasts from
 * the pickers rewriting a row, and the picker screens keeping a single fragment through restarts
 * and recreation.
 */
package mobi.dorvaza.builtin.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import java.util.Calendar;

import mobi.dorvaza.base.Response;
import mobi.dorvaza.builtin.alarm.activities.AlarmActivity;
import mobi.dorvaza.builtin.alarm.activities.DateActivity;
import mobi.dorvaza.builtin.alarm.activities.TimeActivity;
import mobi.dorvaza.core.DispatcherClient;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.util.FormatUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Alarm rows in the store ring on AlarmActivity when the system alarm WakeUpReceiver armed goes
 * off; dismissing one deletes a one-shot alarm and moves a repeating one on, and arms the next. A
 * typed alarm is stored and armed, and what its pickers report changes it.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	private Application app;

	@Before
	public void startWithNoAlarms() {
		app = RuntimeEnvironment.getApplication();
		// the store outlives each test's application, and its rows with it
		AlarmStore.getInstance(app).getWritableDatabase().delete("alarms", null, null);
	}

	/**
	 * Writes a row directly: time is the alarm's own time, real_time is when it next goes off,
	 * single_time 1 marks a one-shot alarm, and days lists the weekdays it repeats on. Returns the
	 * new row id.
	 */
	private long insert(long time, long realTime, int singleTime, String days) {
		final ContentValues row = new ContentValues();
		row.put("time", time);
		row.put("real_time", realTime);
		row.put("single_time", singleTime);
		row.put("days", days);
		return AlarmStore.getInstance(app).getWritableDatabase().insert("alarms", null, row);
	}

	/** Lets the armed system alarm go off and opens the screen it starts, which must be for the alarm given. */
	private AlarmActivity ring(long id) throws Exception {
		final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Only the earliest scheduled alarm is fired, so the caller's expected id also checks
		// which alarm was armed first.
		final PendingIntent operation = shadowOf(alarms).getNextScheduledAlarm().operation;
		operation.send();
		// Idling the main looper lets the receiver handle the sent intent and start the alarm
		// screen before the test looks for it.
		shadowOf(Looper.getMainLooper()).idle();
		final Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(id, started.getLongExtra("mobi.dorvaza.builtin.alarm.intent.action.PLAY_SIGNAL_ID", 0));
		return Robolectric.buildActivity(AlarmActivity.class, started).setup().get();
	}

	@Test
	public void anAlarmRingsAndDismissDeletesItOrMovesItToItsNextDay() throws Exception {
		final long now = System.currentTimeMillis();
		// A one-shot alarm one minute ahead, due before the daily one, so it is armed first.
		final long once = insert(now + 60000, now + 60000, 1, "");
		// A daily alarm whose time of day was an hour ago but whose next ring is two minutes
		// ahead. Its time field supplies the time of day that dismissing keeps.
		final long daily = insert(now - 3600000, now + 120000, 0, "1,2,3,4,5,6,7");
		// RETRACT makes the receiver arm the earliest row; nothing is scheduled until this runs.
		app.sendBroadcast(new Intent("mobi.dorvaza.builtin.alarm.intent.action.RETRACT").setClass(app, WakeUpReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();

		final AlarmActivity first = ring(once);
		assertEquals(FormatUtils.timeFormat.format(new java.util.Date(now + 60000)), ((TextView) first.findViewById(R.id.time)).getText().toString());
		first.findViewById(R.id.alarm_dismiss).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A dismissed one-shot alarm leaves no row behind.
		assertFalse(AlarmStore.getInstance(app).getAlarm(once).moveToFirst());

		// After the one-shot row is gone, the daily alarm is the one armed, as ring's id check
		// confirms.
		ring(daily).findViewById(R.id.alarm_dismiss).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// an hour ago every day: tomorrow at that time
		final Calendar next = Calendar.getInstance();
		// For example, at 10:15:42 the daily time is 9:15:42. With seconds cleared it becomes
		// 9:15:00, and one day is then added.
		next.setTimeInMillis(now - 3600000);
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		next.add(Calendar.DATE, 1);
		final Cursor row = AlarmStore.getInstance(app).getAlarm(daily);
		row.moveToFirst();
		assertEquals(next.getTimeInMillis(), row.getLong(row.getColumnIndex("real_time")));
		// Dismissing also re-arms, and the daily row's new time is now the earliest, so it is the
		// scheduled trigger.
		assertEquals(next.getTimeInMillis(), shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().triggerAtTime);
	}

	private Cursor row(long id) {
		final Cursor row = AlarmStore.getInstance(app).getAlarm(id);
		assertTrue(row.moveToFirst());
		return row;
	}

	private long armedAt() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().triggerAtTime;
	}

	@Test
	public void aTypedAlarmIsStoredAndArmed() {
		final DispatcherClient client = new DispatcherClient();
		final Response reply = client.say(client.binder.getUri(), "wake me up every day at 7:30");
		assertEquals(new ComponentName(app, AlarmAgent.class), reply.getComponent());
		// The expected next ring is 7:30:00 today, or tomorrow if that has passed. At 8:00 it
		// would be 7:30 the next day.
		final Calendar next = Calendar.getInstance();
		next.set(Calendar.HOUR_OF_DAY, 7);
		next.set(Calendar.MINUTE, 30);
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		if (next.getTimeInMillis() <= System.currentTimeMillis()) {
			next.add(Calendar.DATE, 1);
		}
		final Cursor row = AlarmStore.getInstance(app).getNextAlarm(0);
		assertTrue(row.moveToFirst());
		// Every day means a repeating alarm: single_time is 0 and all seven days are listed.
		assertEquals(0, row.getInt(row.getColumnIndex("single_time")));
		assertEquals("1,2,3,4,5,6,7", row.getString(row.getColumnIndex("days")));
		assertEquals(next.getTimeInMillis(), row.getLong(row.getColumnIndex("real_time")));
		assertEquals(next.getTimeInMillis(), armedAt());
	}

	@Test
	public void aPickedDayMovesTheAlarmThereAtItsTimeAndAPickedRingtoneIsItsSound() {
		final long now = System.currentTimeMillis();
		final long id = insert(now + 60000, now + 60000, 1, "");
		// the date picker reports its day with the time of day it started from, which may be an old one
		final Calendar day = Calendar.getInstance();
		day.setTimeInMillis(now + 60000);
		day.add(Calendar.DATE, 2);
		final Calendar picked = (Calendar) day.clone();
		// Moves the hour 5 ahead, wrapping past midnight, for example 22 to 3. set keeps the date,
		// so only the time of day differs from the expected value.
		picked.set(Calendar.HOUR_OF_DAY, (day.get(Calendar.HOUR_OF_DAY) + 5) % 24);
		// The base report carries only the alarm id. Each broadcast below copies it and adds the
		// field and value it changes.
		final Intent report = new Intent("mobi.dorvaza.builtin.alarm.ACTION_DATA_CHANGED").putExtra(AlarmAgent.EXTRA_ID, id);
		// With DATE as the field, the report moves the alarm: real_time becomes two days on at the
		// alarm's own hour, and that new time is re-armed.
		app.sendBroadcast(new Intent(report).putExtra(AlarmAgent.EXTRA_FIELD, Calendar.DATE).putExtra(AlarmScheduler.dataExtraKey, picked.getTimeInMillis()));
		shadowOf(Looper.getMainLooper()).idle();
		final Cursor moved = row(id);
		assertEquals(day.getTimeInMillis(), moved.getLong(moved.getColumnIndex("real_time")));
		assertEquals(day.getTimeInMillis(), armedAt());

		// A report with no field, carrying a URI string, is stored as the alarm's sound in the
		// data column.
		app.sendBroadcast(new Intent(report).putExtra(AlarmScheduler.dataExtraKey, "content://media/internal/audio/media/7"));
		shadowOf(Looper.getMainLooper()).idle();
		final Cursor sounding = row(id);
		assertEquals("content://media/internal/audio/media/7", sounding.getString(sounding.getColumnIndex("data")));
	}

	/** A picker's screen left and come back to, then turned (recreated). */
	private <T extends FragmentActivity> T leftAndTurned(Class<T> screen) {
		// The intent names the screen with no extras, so each picker opens with its default value.
		final ActivityController<T> controller = Robolectric.buildActivity(screen, new Intent(app, screen)).setup();
		controller.pause().stop().restart().resume();
		// recreate returns the new instance, and it is this one whose fragments the test counts.
		return controller.recreate().get();
	}

	@Test
	public void aPickerIsShownOnceWhenItsScreenComesBackOrTurnsAndStillReportsThePick() {
		// Exactly one fragment after the restart and the recreation means the picker was not added
		// again each time the screen came back.
		assertEquals(1, leftAndTurned(TimeActivity.class).getSupportFragmentManager().getFragments().size());
		final DateActivity date = leftAndTurned(DateActivity.class);
		assertEquals(1, date.getSupportFragmentManager().getFragments().size());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the picker reports the pick and finishes the screen, and this still works on
		// the recreated instance.
		assertTrue(date.isFinishing());
	}
}
