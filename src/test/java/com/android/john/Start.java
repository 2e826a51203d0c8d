/*
 * Runs on one thread in three stages. First it prints every preference with its stored value; then
 * it replays each semicolon-separated -Dam command as an intent to one reused service. Last it
 * feeds each comma-separated -Dshakes value as a reading at least 301 ms after the previous one.
 * After each step it drains the main looper, tallies notifications and vibrations, then clears
 * them so each is counted once. It ends by printing saved files, the tallies, broadcasts and the
 * static ScreenshotData fields.
 */
package com.android.john;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;

/**
 * Runs the app in Robolectric, its host here, doing the phone's part: mounts storage, adds an
 * accelerometer, opens the settings, sends ScreenshotService the intents of -Dam and the readings
 * of -Dshakes, then prints what came of them. See README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	Application app = RuntimeEnvironment.getApplication();
	NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
	/**
	 * Running totals across all step calls.
	 */
	int notified = 0, vibrated = 0;

	/** runs what was posted to the main thread, counting the notifications and vibrations */
	void step(long ms) throws InterruptedException {
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
		// Counts the notifications active now; cancelAll afterwards makes the next step count only
		// new ones.
		notified += shadowOf(notifications).size();
		notifications.cancelAll();
		// Counts steps during which a vibration was running, not milliseconds; cancelling stops
		// one long vibration from being counted twice.
		if (shadowOf(vibrator).isVibrating())
			vibrated++;
		vibrator.cancel();
	}

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);

		ListAdapter settings = Robolectric.buildActivity(ScreenshotSetting.class).setup().get()
				.getListView().getAdapter();
		for (int i = 0; i < settings.getCount(); i++) {
			Preference setting = (Preference) settings.getItem(i);
			// Null means the key was never stored, so the default applies.
			Object value = PreferenceManager.getDefaultSharedPreferences(app).getAll().get(setting.getKey());
			System.out.println(setting.getTitle() + " (" + setting.getKey() + "): "
					+ (value == null ? "not saved" : value));
		}

		ServiceController<ScreenshotService> service = null;
		// An absent -Dam gives one empty command: its split yields a single word, no extras are
		// added, and an intent without extras is still started.
		for (String am : System.getProperty("am", "").split(";")) {
			String[] words = am.trim().split("\\s+");
			Intent intent = new Intent(app, ScreenshotService.class);
			// Words are taken in triples of flag, key and value, for example "--ez IS_OPEN true
			// --ei number 2"; any flag other than --ez is parsed as an int, a bad number throws
			// NumberFormatException, and one or two trailing words are ignored.
			for (int i = 0; i + 2 < words.length; i += 3)
				if (words[i].equals("--ez"))
					intent.putExtra(words[i + 1], Boolean.parseBoolean(words[i + 2]));
				else
					intent.putExtra(words[i + 1], Integer.parseInt(words[i + 2]));
			if (service == null)
				service = Robolectric.buildService(ScreenshotService.class, intent).create();
			service.withIntent(intent).startCommand(0, 1);
			// Waits out the msecond delay plus 300 ms, for example 700 ms for msecond 400.
			step(intent.getIntExtra("msecond", 0) + 300);
		}

		long last = 0;
		for (String reading : System.getProperty("shakes", "").split(",")) {
			// Blank entries are skipped, so an absent -Dshakes sends no readings.
			if (reading.isBlank())
				continue;
			float value = Float.parseFloat(reading.trim());
			// Sleeps until 301 ms after the previous reading; for the first reading last is 0, so
			// the difference is negative and there is no wait.
			Thread.sleep(Math.max(0, last + 301 - System.currentTimeMillis()));
			last = System.currentTimeMillis();
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] { value, value, value })
					.setTimestamp(System.nanoTime()).build());
			step(100);
		}

		// listFiles returns null when the directory was never created, which prints no files.
		File[] files = new File(Environment.getExternalStorageDirectory(), "Screenshot").listFiles();
		for (File file : files == null ? new File[0] : files)
			System.out.println(file.getName() + ": " + file.length() + " bytes");
		System.out.println("notifications: " + notified + ", vibrations: " + vibrated);
		for (Intent broadcast : shadowOf(app).getBroadcastIntents())
			System.out.println("broadcast: " + broadcast.getAction());
		System.out.println("ScreenshotData: IS_OPEN=" + ScreenshotData.IS_OPEN + ", CHANGE="
				+ ScreenshotData.CHANGE + ", SENSITIVITY=" + ScreenshotData.SENSITIVITY);
	}
}
