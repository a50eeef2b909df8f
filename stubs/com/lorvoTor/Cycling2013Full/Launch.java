// The start: plays Android's part for the game as a phone would, under Robolectric, with the
// native game libraries (not rebuilt) stood in by ShadowMyRenderer and ShadowMyGLSurfaceView.
// Run it with: mvn -q test -Dtest=Launch
package com.lorvoTor.Cycling2013Full;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		// A phone has a media player and an accelerometer
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(200, 0));
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

		MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);

		// The worker installs the assets, then message 1 swaps the splash for the GL view
		for (int i = 0; i < 100 && !(content.getChildAt(0) instanceof MyGLSurfaceView); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View view = content.getChildAt(0);
		System.out.println("splash (ImageView01) shown: " + (activity.findViewById(R.id.ImageView01) != null) + "; content view: " + view);
		if (!(view instanceof MyGLSurfaceView)) throw new AssertionError("the GL view never replaced the splash");
		MyRenderer renderer = ((MyGLSurfaceView) view).mRenderer;

		// GLSurfaceView's thread gets no surface here: its calls are made as it would make them
		renderer.onSurfaceCreated(null, null);
		System.out.println("nativeInit got width, height, language, antipiracy: " + Arrays.toString(ShadowMyRenderer.init));
		for (int i = 0; i < 3; i++) {
			renderer.onDrawFrame(null);
			System.out.println("frame " + i + " to nativeRender (8 play states, tilt, rateitaccepted, adReady): " + Arrays.toString(ShadowMyRenderer.frame));
		}

		// Back, then Yes
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("quit prompt: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("activity finishing: " + activity.isFinishing());
	}
}
