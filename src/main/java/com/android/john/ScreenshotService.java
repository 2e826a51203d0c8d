package com.android.john;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.android.screenshot;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Takes screenshots either once after an optional delay (Id 1) or on each detected shake while
 * shake mode is on (Id 2), saving under the Screenshot folder on external storage.
 */
public class ScreenshotService extends Service implements SensorListener {

	public static String FILENAME = "";
	private  static int number=0;
	private static boolean IS_OPEN=false;
	private SensorManager sensorManager;
	private long lastUpdate;
	private float last_x, last_y, last_z;
	private float x, y, z;
	private Vibrator vibrator;
	SharedPreferences setting;
	int saveformat = 0;

	boolean is_voice = true;
	boolean is_vibrate = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// get user's data, such as sensitivity...
		setting = getSharedPreferences("com.android.john_preferences",
				MODE_PRIVATE);
		new screenshot();
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		sensorManager.unregisterListener(this);
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		int id = intent.getIntExtra("Id", 0);
		int msecond = 0;
		// A missing or unknown "Id" extra reads as 0 and matches no case, so the start request
		// changes nothing.
		switch (id) {
		case 1:{
			// A number of 0 makes the handler take a single shot with sound and vibration
			// feedback.
			number = 0;// immediation take
			saveformat = intent.getIntExtra("format", new Integer(setting.getString("format", "0")));
			msecond = intent.getIntExtra("msecond", msecond);
			Thread mythread1 = new Thread(new MyThread(msecond));// thread
			mythread1.start();
			break;}
		case 2:{
			IS_OPEN= intent.getBooleanExtra("IS_OPEN", false);
			if(IS_OPEN){
			sensorManager.registerListener(this,
					SensorManager.SENSOR_ACCELEROMETER,
					SensorManager.SENSOR_DELAY_GAME);
			saveformat = intent.getIntExtra("format", new Integer(setting.getString("format", "0")));//get image format when setting
			// This is how many shake shots are left; the handler counts it down and turns shake
			// mode off when it reaches 0.
			number = intent.getIntExtra("number", number);//get screenshot number when setting
			}else{
				sensorManager.unregisterListener(this);
				Log.i("--------","unregister"+IS_OPEN);
			}
			break;
		}
		case 3:
			saveformat = intent.getIntExtra("format", saveformat);break;
		case 4:
			number = intent.getIntExtra("number", number);break;
		}
		super.onStart(intent, startId);
	}

	// run the thread ,to get the screenshot
	public class MyThread implements Runnable // thread take screenSHOT
	{
		int msecond;

		public MyThread(int msecond) {
			this.msecond = msecond;
		}

		/**
		 * Runs off the main thread. It reloads voice and vibrate, waits msecond, then posts to the
		 * handler. The handler performs the capture on the thread that created the service.
		 */
		public void run() {
			try {
				// update the setting data; the format comes with the start request
				is_voice = setting.getBoolean("voice", true);
				is_vibrate = setting.getBoolean("vibrate", false);
				// sleep ,waiting the mythread1 to execute and run
				Thread.sleep(msecond);
				// run this method
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			} catch (InterruptedException e) {
				Log.e("ScreenshotServicef-InterruptedException", e.toString());
			}
		}
	}

	Handler handler = new Handler() {
		Object obj = new Object();

		public void handleMessage(Message msg) // create file and CreateFile
		{
			synchronized (obj) {
				String filename = CreatFile(saveformat);
				if (filename != null)// null: storage not mounted, nothing saved
					showToast(filename);
				// For example, with number set to 3, the third handled message brings the count to
				// 0. That message broadcasts the change and unregisters the shake listener.
				if (number == 0) {
					if (is_voice)
						playVoice();
					if (is_vibrate)
						vibrator.vibrate(100);
				}
				if (number > 0) {
					number = number - 1;
					if (number == 0) {
						ScreenshotData.IS_OPEN = false;
						ScreenshotData.CHANGE = true;
						Intent intent = new Intent("com.forrest.action.mybroadcast");
                        sendBroadcast(intent);
                        sensorManager.unregisterListener(ScreenshotService.this);
						
					}
					CreatFile(saveformat);
					if (is_voice)
						playVoice();
					if (is_vibrate)
						vibrator.vibrate(100);
				}
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * The format must be 0 (.png) or 1 (.jpg); any other value is outside formatString. When
	 * external storage is not mounted, this returns null and leaves FILENAME unchanged.
	 */
	public static String CreatFile(int format) {
		/**
		 * create File when Dir is exist or not ,and take Screenshot and save
		 * the file
		 */
		String Suffix = null;
		String filename = null;
		String[] formatString = { ".png", ".jpg" };

		/** save filename as Screenshot_.png */
		if (android.os.Environment.getExternalStorageState().trim()
				.equals(android.os.Environment.MEDIA_MOUNTED)) {
			// Environment: represents the space in the external storage
			// Environment.getExternalStorageDirectory(),
			// getExternalStorageDirectory():
			// return file: File , SDcard
			File SDFile = Environment.getExternalStorageDirectory();
			// save file in the directory named Screenshot
			File path = new File(SDFile.getAbsolutePath() + "/Screenshot/");

			Suffix = formatString[format];

			// Names have one-second resolution, so two shots within the same second get the same
			// path.
			filename = "Screenshot_" + getTime() + Suffix;
			// if not ,create Screenshot document
			if (!path.exists()) {
				path.mkdirs();
			}
			FILENAME = path.getAbsolutePath() + "/" + filename;
			screenshot.setName(path.getAbsolutePath() + "/" + filename,
					ScreenshotData.QUALTILY);
		}
		return filename;
	}

	static String getTime() // get current time
	{
		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		return format.format(date);
	}

	public void onAccuracyChanged(int sensor, int accuracy) {

	}

	public void onSensorChanged(int sensor, float[] values) {
		/**
		 * calculate shake speed
		 * 
		 * sensor : the parameter of accelerometer x : x direction force y : y
		 * direction force z : z direction force
		 */
		Object obj = new Object();
		synchronized (obj)
		{
			if (sensor != SensorManager.SENSOR_ACCELEROMETER)
				return;
			long curTime = System.currentTimeMillis(); // millisecond
			// calculate the value per 220 ms.
			if ((curTime - lastUpdate) > 220) {
				long diffTime = (curTime - lastUpdate);
				lastUpdate = curTime;
				x = values[SensorManager.DATA_X];
				y = values[SensorManager.DATA_Y];
				z = values[SensorManager.DATA_Z];
				// get distance, in this way ,we can judge a shake or not
				// right now
				float speed = Math.abs(x + y + z - last_x - last_y - last_z)
						/ diffTime * 10000;

				// speed > 100*SENSITIVITY are considered as shake.
				// when shake:
				if (speed > (100 * ScreenshotData.SENSITIVITY)) {
					// run the thread
					Thread mythread2 = new Thread(new MyThread(0));
					mythread2.start();
				}

				// save the current value // Compare it with next value
				last_x = x;
				last_y = y;
				last_z = z;
			}
		}
	}

	void playVoice() // play voice and notify user when take screenshot
	{
		NotificationManager notifMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notif = new Notification();
		notif.sound = Uri.parse("/system/media/audio/ui/camera_click.ogg");
		// Reusing id 1 replaces the previous notification instead of stacking one per shot.
		notifMgr.notify(1, notif);
	}

	void showToast(String filename) // take screenshot,show the file has saved in
									// /sdcard/Screenshot/
	{
		Toast.makeText(getApplicationContext(),
				"Save the Screenshot to /sdcard/Screenshot/" + filename,
				Toast.LENGTH_SHORT).show();

	}
}
