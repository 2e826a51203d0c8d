/*
 * Robolectric tests drive ScreenshotService with start intents and fake accelerometer readings,
 * then check saved files, toasts, notifications, vibration, registered sensor listeners and
 * ScreenshotData. setUp writes a seeded random screen to a temp file and points
 * screenshot.framebuffer at it, so every shot reads known pixels. start builds the service once
 * per test and sends later intents to that same instance. run sleeps in real time and then drains
 * the main looper, which is how the tests let delayed shots and shake handling finish before
 * asserting.
 */
package com.android.john;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotServiceTest {

	/**
	 * 320 x 470 must equal the display size screenshot.setName reads under Robolectric's default
	 * display, or the pixel comparison below fails.
	 */
	byte[] screen = new byte[320 * 470 * 4];
	Application app = RuntimeEnvironment.getApplication();
	File dir = new File(Environment.getExternalStorageDirectory(), "Screenshot");
	SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
	ServiceController<ScreenshotService> service;

	@Before
	public void setUp() throws Exception {
		// Seed 7 gives the same bytes on every run.
		new Random(7).nextBytes(screen);
		File framebuffer = File.createTempFile("framebuffer", null);
		framebuffer.deleteOnExit();
		Files.write(framebuffer.toPath(), screen);
		System.setProperty("screenshot.framebuffer", framebuffer.getPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(sensors).addSensor(accelerometer);
		// The statics outlive a single test, so each case starts with shake mode on, no change
		// flagged and sensitivity 20.
		ScreenshotData.IS_OPEN = true;
		ScreenshotData.CHANGE = false;
		ScreenshotData.SENSITIVITY = 20;
	}

	/** sends ScreenshotService an intent with these extras, as am startservice does */
	void start(Object... extras) {
		Intent intent = new Intent(app, ScreenshotService.class);
		// Extras come as name/value pairs; an odd count throws ArrayIndexOutOfBoundsException, and
		// any value that is not a Boolean must be an Integer or the cast fails.
		for (int i = 0; i < extras.length; i += 2)
			if (extras[i + 1] instanceof Boolean)
				intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
			else
				intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
		// Creating only once means later intents reach the running instance, as repeated am
		// startservice calls would.
		if (service == null)
			service = Robolectric.buildService(ScreenshotService.class, intent).create();
		service.withIntent(intent).startCommand(0, 1);
	}

	/** waits ms in real time, then runs what was posted to the main thread */
	static void run(long ms) throws InterruptedException {
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** one accelerometer reading, x = y = z = value, 300 ms after the last */
	void shake(float value) throws InterruptedException {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { value, value, value })
				.setTimestamp(System.nanoTime()).build());
		run(300);
	}

	boolean listening() {
		return !shadowOf(sensors).getListeners().isEmpty();
	}

	@Test
	public void takesOneShotAfterTheDelay() throws Exception {
		// With msecond 400, nothing exists after 100 ms, and exactly one file exists after a total
		// of 700 ms.
		start("Id", 1, "msecond", 400);
		run(100);
		assertFalse(dir.exists());
		run(600);
		String[] files = dir.list();
		assertEquals(1, files.length);
		// With no format saved or sent, the name ends in .png.
		assertTrue(files[0].matches("Screenshot_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.png"));
		assertEquals("Save the Screenshot to /sdcard/Screenshot/" + files[0], ShadowToast.getTextOfLatestToast());
		BufferedImage image = ImageIO.read(new File(dir, files[0]));
		int[] pixels = new int[320 * 470];
		// The expected pixels use the same conversion as screenshot.setName; PNG is lossless, so
		// exact equality holds.
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = 0xff000000 | (screen[4 * i] & 0xff) << 16 | (screen[4 * i + 1] & 0xff) << 8 | (screen[4 * i + 2] & 0xff);
		assertArrayEquals(pixels, image.getRGB(0, 0, 320, 470, null, 0, 320));
		// By default a shot posts a notification with the camera click sound and does not vibrate.
		assertEquals(Uri.parse("/system/media/audio/ui/camera_click.ogg"),
				shadowOf(notifications).getAllNotifications().get(0).sound);
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void settingsChosenOnTheScreenChangeTheNextShot() throws Exception {
		ScreenshotSetting setting = Robolectric.buildActivity(ScreenshotSetting.class).setup().get();
		((AlertDialog) ScreenshotSettingTest.click(setting, 0)).getListView().performItemClick(null, 1, 1);
		ScreenshotSettingTest.idle();
		ScreenshotSettingTest.click(setting, 1);
		ScreenshotSettingTest.click(setting, 2);
		start("Id", 1, "msecond", 0);
		run(300);
		assertTrue(dir.list()[0].endsWith(".jpg"));
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
		assertEquals(100, shadowOf(vibrator).getMilliseconds());
		// Extra format 0 overrides the saved choice; FILENAME is checked because the directory now
		// holds two files and File.list has no guaranteed order.
		start("Id", 1, "msecond", 0, "format", 0);
		run(300);
		assertTrue(ScreenshotService.FILENAME.endsWith(".png"));
	}

	@Test
	public void savesNothingWhenStorageIsNotMounted() throws Exception {
		// With unmounted storage, neither the directory nor a toast appears.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		start("Id", 1, "msecond", 0);
		run(300);
		assertFalse(dir.exists());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void eachShakeTakesAShotUntilTheCountEnds() throws Exception {
		// Id 2 with IS_OPEN true registers the listener for two shots at sensitivity 20.
		start("Id", 2, "IS_OPEN", true, "number", 2);
		shake(0);
		// Readings 0 then 50 on every axis yield exactly one shot.
		shake(50);
		assertEquals(1, ShadowToast.shownToastCount());
		assertTrue(listening());
		assertTrue(ScreenshotData.IS_OPEN);
		// The drop back to 0 is the second shot, which ends shake mode: the listener is removed,
		// IS_OPEN and CHANGE flip, and the broadcast goes out.
		shake(0);
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(listening());
		assertFalse(ScreenshotData.IS_OPEN);
		assertTrue(ScreenshotData.CHANGE);
		assertEquals("com.forrest.action.mybroadcast", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void gentleMovementTakesNoShot() throws Exception {
		start("Id", 2, "IS_OPEN", true, "number", 2);
		shake(0);
		// A step of 1 on each axis stays under the threshold, so there is no shot and the listener
		// stays.
		shake(1);
		assertEquals(0, ShadowToast.shownToastCount());
		assertTrue(listening());
	}

	@Test
	public void shakeModeOffRemovesTheListener() throws Exception {
		start("Id", 2, "IS_OPEN", true, "number", 2);
		// Turning shake mode off removes the listener even with shots left.
		start("Id", 2, "IS_OPEN", false);
		assertFalse(listening());
	}

	@Test
	public void onlyId4ChangesTheCount() throws Exception {
		start("Id", 2, "IS_OPEN", true, "number", 5);
		// Id 9 leaves the count at 5, so one shot later the service is still listening; only after
		// Id 4 sets number 1 does the next shot end shake mode.
		start("Id", 9, "number", 1);
		shake(0);
		shake(50);
		assertTrue(listening());
		start("Id", 4, "number", 1);
		shake(0);
		assertFalse(listening());
		assertTrue(ScreenshotData.CHANGE);
	}
}
