/*
 * Drives MyActivity end to end under Robolectric, checking each job of the game as a player would
 * see it. The helpers build on one another. start builds the activity and polls until the GL view
 * replaces the splash. engine then waits for the renderer's assetOK flag and calls
 * onSurfaceCreated by hand. frame makes the next nativeRender return a chosen base-3 result and
 * hands back the eleven values that frame sent. A background worker runs beside each test, so
 * waits use real sleeps and main-looper idling, and phone clears the static state of
 * ShadowMyRenderer and ShadowMyGLSurfaceView before each test.
 */
package com.lorvoTor.Cycling2013Full;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** One test a job of the game, through MyActivity as Robolectric starts it. */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {

	/**
	 * Store page the game opens first; the WEB link is what it falls back to.
	 */
	static final String MARKET = "market://details?id=com.lorvoTor.Cycling2013Full";
	static final String WEB = "https://play.google.com/store/apps/details?id=com.lorvoTor.Cycling2013Full";

	ActivityController<MyActivity> controller;
	MyActivity activity;

	@Before
	public void phone() {
		ShadowMyRenderer.reset();
		ShadowMyGLSurfaceView.reset();
		// Every data source reports a 200 ms duration and no preparation delay, so the sound
		// manager's MediaPlayers can prepare and play without real media.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(200, 0));
		// Without a registered accelerometer, getDefaultSensor in tilt would find none and no tilt
		// would reach the game.
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	@After
	public void quit() throws InterruptedException {
		// Null when the test never started the activity.
		if (activity != null) activity.myQuit();
		Thread.sleep(350);	// the worker sees myQuit on its next poll
	}

	static SensorManager sensors() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Sleeping first lets the worker thread post its messages; idling then runs them on the main
	 * looper.
	 */
	static void idle(long ms) throws InterruptedException {
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls at most 50 times at 100 ms, about five seconds, then fails if the condition still
		// does not hold.
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++) idle(100);
		assertTrue(done.getAsBoolean());
	}

	View content() {
		// Child 0 of the content frame is whatever setContentView installed last: the splash
		// layout, then the GL view.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Starts the activity and waits until the GL view replaces the splash. */
	MyGLSurfaceView start() throws InterruptedException {
		controller = Robolectric.buildActivity(MyActivity.class).setup();
		activity = controller.get();
		waitFor(() -> content() instanceof MyGLSurfaceView);
		return (MyGLSurfaceView) content();
	}

	/** Starts the game up to the engine, as GLSurfaceView's thread would once it has a surface. */
	MyRenderer engine() throws InterruptedException {
		MyRenderer renderer = start().mRenderer;
		waitFor(() -> (Boolean) ReflectionHelpers.getField(renderer, "assetOK"));	// myinit released it
		// Runs nativeInit, whose four arguments ShadowMyRenderer keeps in init.
		renderer.onSurfaceCreated(null, null);
		return renderer;
	}

	/** Draws one frame on which the engine answers result; gives what the frame sent to the engine. */
	static int[] frame(MyRenderer renderer, int result) {
		// The result is returned by this one nativeRender only; the next frame gets 0 unless set
		// again.
		ShadowMyRenderer.soundAction = result;
		renderer.onDrawFrame(null);
		// These are the values the frame sent, so the play states reflect the previous frame's
		// result, not this one.
		return ShadowMyRenderer.frame;
	}

	static void tilt(float y) {
		Sensor accelerometer = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// A y of 0.5 reaches the engine as 100 in argument 8 on a phone, and as -100 on the Kindle
		// tested below.
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0, y, 9.8f}).build());
	}

	static MediaPlayer player(MyRenderer renderer, int slot) {
		MediaPlayer[] players = ReflectionHelpers.getField(ReflectionHelpers.getField(renderer, "mSoundManager"), "mPlayer");
		return players[slot];
	}

	static float volume(MyRenderer renderer, int slot) {
		return shadowOf(player(renderer, slot)).getLeftVolume();
	}

	/** Whether the worker still polls the renderer: a pending request is taken within a poll. */
	static boolean workerPolls(MyRenderer renderer) throws InterruptedException {
		// Waits for any in-flight poll first, then plants a request and gives the worker 700 ms to
		// clear it; a stopped worker leaves it set.
		Thread.sleep(400);
		renderer.askrateit = true;
		Thread.sleep(700);
		return !renderer.askrateit;
	}

	AlertDialog prompt() throws InterruptedException {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void answer(AlertDialog dialog, int button) throws InterruptedException {
		dialog.getButton(button).performClick();
		// Runs what the click posted to the main looper before the test reads its effects.
		idle(0);
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	String started() throws InterruptedException {
		// Peeking leaves the intent queued until it appears; getNextStartedActivity then consumes
		// it, so a second call sees the next launch.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	@Test
	public void launchShowsTheSplashFullScreenWithoutTitleThenTheGLView() throws Exception {
		// The archive lives in the app's private Data directory, where the worker would install
		// it.
		File media = new File(RuntimeEnvironment.getApplication().getDir("Data", Context.MODE_PRIVATE), "media9.zip");
		Files.write(media.toPath(), "x".getBytes());	// a later launch: the worker waits a second
		controller = Robolectric.buildActivity(MyActivity.class).setup();
		activity = controller.get();
		Window window = activity.getWindow();
		assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		ImageView splash = activity.findViewById(R.id.ImageView01);
		// The splash shows the drawable named image until the worker swaps in the GL view.
		assertEquals(R.drawable.image, shadowOf(splash.getDrawable()).getCreatedFromResId());
		waitFor(() -> content() instanceof MyGLSurfaceView);
		assertArrayEquals("x".getBytes(), Files.readAllBytes(media.toPath()));	// the copy was skipped
	}

	@Test
	public void firstLaunchInstallsTheMediaArchiveThenReleasesTheRenderer() throws Exception {
		MyRenderer renderer = engine();
		File media = new File(activity.getDir("Data", Context.MODE_PRIVATE), "media9.zip");
		try (InputStream asset = activity.getAssets().open("media9.xmf")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(media.toPath()));
		}
		assertNotNull(ShadowMyRenderer.init);
		// Installing does not stop the worker; it still answers requests afterwards.
		assertTrue(workerPolls(renderer));
		OutputStream full = new OutputStream() { public void write(int b) throws IOException { throw new IOException("No space left on device"); } };
		assertThrows(IOException.class, () -> activity.copyInputStream(new ByteArrayInputStream(new byte[10]), full));	// CopyAssets then drops the partial zip
	}

	@Test
	@Config(qualifiers = "fr")
	public void engineStartsWithDisplaySizeLanguageAndAntiPiracyCode() throws Exception {
		// With device "abc" the anti-piracy code is ('a' + 'b') % 100 = 195 % 100 = 95.
		ShadowBuild.setDevice("abc");
		engine();
		android.view.Display display = activity.getWindowManager().getDefaultDisplay();
		// 9 is the language code for fr, as the table in GameRulesTest shows.
		assertArrayEquals(new int[] {display.getWidth(), display.getHeight(), 9, 95}, ShadowMyRenderer.init);
	}

	@Test
	public void engineResultPlaysLoopsAndStopsSlotsAndGetsTheirStates() throws Exception {
		MyRenderer renderer = engine();
		// Powers of three pick digits: 1 + 1*3 + 1*2187 sets digit 0, 1 and 7 to 1. Slot 0 ends up
		// looping and slot 1 does not.
		frame(renderer, 1 + 1 * 3 + 1 * 2187);	// slots 0 and 7 play
		assertTrue(player(renderer, 0).isLooping());
		assertFalse(player(renderer, 1).isLooping());
		// Slots 0, 1 and 7 report playing; the 2 in digits 0 and 7 stops those two before the next
		// frame.
		assertArrayEquals(new int[] {1, 1, 0, 0, 0, 0, 0, 1}, Arrays.copyOf(frame(renderer, 2 + 2 * 2187), 8));
		assertArrayEquals(new int[] {0, 1, 0, 0, 0, 0, 0, 0}, Arrays.copyOf(frame(renderer, 0), 8));
	}

	@Test
	public void tiltGoesToTheEngineEachFrame() throws Exception {
		MyRenderer renderer = engine();
		tilt(0.5f);
		// Argument 8 of nativeRender carries the latest tilt.
		assertEquals(100, frame(renderer, 0)[8]);
	}

	@Test
	public void touchesGoToTheEngineWithYFlipped() throws Exception {
		MyGLSurfaceView view = start();
		int h = activity.getWindowManager().getDefaultDisplay().getHeight();
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		// The pointer index sits in the action's high bits; on this pointer-down every active
		// pointer is sent as a down, so pointer 0 is reported twice.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 300));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 110, 120, 210, 320));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 110, 120));
		// Each y is flipped against the display height, so 100 becomes h - 100. Moves report every
		// pointer, and the final up reports pointer 0.
		assertEquals(Arrays.asList("down 0 100 " + (h - 100), "down 0 100 " + (h - 100), "down 1 200 " + (h - 300),
				"move 0 110 " + (h - 120), "move 1 210 " + (h - 320), "up 0 110 " + (h - 120)), ShadowMyGLSurfaceView.touches);
	}

	static MotionEvent touch(int action, float... xy) {
		// Coordinates come in x, y pairs; an odd trailing value is dropped by the integer
		// division.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Both times are 0, meta and button state 0, precision 1, and device, edge flags, source
		// and flags 0.
		return MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	@Config(qualifiers = "fr")
	public void ratePromptInThePlayersLanguageSendsYesWithTheNextFrame() throws Exception {
		MyRenderer renderer = engine();
		frame(renderer, 59049);	// digit 10 = 1: ask for a rating
		AlertDialog dialog = prompt();
		// The French text is matched exactly, double space included.
		assertEquals("Voulez vous laisser un commentaire sur le  GooglePlayStore ?", message(dialog));
		answer(dialog, DialogInterface.BUTTON_POSITIVE);
		// The Yes is sent as rateitaccepted 1 on the next frame only; the frame after already
		// sends 0.
		assertEquals(1, frame(renderer, 0)[9]);
		// This frame's result asks again, which opens the second prompt below.
		assertEquals(0, frame(renderer, 59049)[9]);
		AlertDialog second = prompt();
		answer(second, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(second.isShowing());
		// No sends nothing: rateitaccepted stays 0.
		assertEquals(0, frame(renderer, 0)[9]);
	}

	@Test
	public void rateInStoreOpensTheStorePage() throws Exception {
		frame(engine(), 2 * 19683);	// digit 9 = 2
		assertEquals(MARKET, started());
	}

	@Test
	public void fullVersionOpensTheStoreThenTheWebLinkAndQuitsWhenTheSurfaceComesBack() throws Exception {
		MyRenderer renderer = engine();
		frame(renderer, 2 * 59049);	// digit 10 = 2
		assertEquals(MARKET, started());
		// The surface returning after the store opened sets needtoclose, launches the web link and
		// finishes the activity.
		renderer.onSurfaceCreated(null, null);
		assertTrue(renderer.needtoclose);
		assertEquals(WEB, started());
		waitFor(activity::isFinishing);
	}

	@Test
	public void kindleGetsAmazonLinksFixedOrientationAndReversedTilt() throws Exception {
		ShadowBuild.setManufacturer("Amazon");
		ShadowBuild.setModel("KFTT");
		MyRenderer renderer = engine();
		// 9 is SCREEN_ORIENTATION_REVERSE_PORTRAIT, and the tilt sign is reversed to match.
		assertEquals(9, activity.getRequestedOrientation());
		tilt(0.5f);
		assertEquals(-100, frame(renderer, 59049)[8]);
		// The rate prompt names the Amazon store instead of Google Play.
		assertTrue(message(prompt()).endsWith("Amazon Appstore ?"));
		frame(renderer, 2 * 19683);
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.lorvoTor.Cycling2013Full", started());
	}

	@Test
	@Config(qualifiers = "de")
	public void backAsksInThePlayersLanguageNoKeepsPlayingYesQuits() throws Exception {
		MyRenderer renderer = engine();
		activity.onBackPressed();
		AlertDialog dialog = prompt();
		assertEquals("Wollen Sie das Spiel beenden?", message(dialog));
		answer(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		// The second back shows its dialog at once, so the latest dialog is taken without waiting.
		answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		// Quitting also stops the worker, so a planted request stays pending.
		assertFalse(workerPolls(renderer));
	}

	@Test
	public void pauseAndLockMuteEverySlotAtOnceAndResumeBringsSoundBack() throws Exception {
		MyRenderer renderer = engine();
		frame(renderer, 1);	// slot 0 plays
		// Slot 0 plays at 0.3 by default.
		assertEquals(0.3f, volume(renderer, 0), 0.001f);
		controller.pause();
		// Pausing mutes at once, without waiting for a frame.
		assertEquals(0f, volume(renderer, 0), 0.001f);
		controller.resume();
		// Volume comes back on the next frame after resume, not at resume itself.
		frame(renderer, 0);
		assertEquals(0.3f, volume(renderer, 0), 0.001f);
		// With the keyguard in restricted input mode the next frame mutes, and clearing the mode
		// restores the volume on the frame after.
		shadowOf(activity.getSystemService(android.app.KeyguardManager.class)).setinRestrictedInputMode(true);
		frame(renderer, 0);
		assertEquals(0f, volume(renderer, 0), 0.001f);
		shadowOf(activity.getSystemService(android.app.KeyguardManager.class)).setinRestrictedInputMode(false);
		frame(renderer, 0);
		assertEquals(0.3f, volume(renderer, 0), 0.001f);
	}

	@Test
	public void startedWithTheScreenOffFinishesAndStopsTheWorker() throws Exception {
		// With the screen off at launch, the activity finishes and the worker stops.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class)).setIsScreenOn(false);
		MyRenderer renderer = start().mRenderer;
		assertTrue(activity.isFinishing());
		assertFalse(workerPolls(renderer));
	}

	// Rules the jobs rest on

	@Test
	public void storeLinkThatNoStoreAppTakesFallsBackToTheWebLink() throws Exception {
		MyRenderer renderer = engine();
		// With checkActivities on, startActivity fails for an intent no activity resolves. Only
		// the web intent resolves here, so the store link fails and the web link is used.
		shadowOf(activity.getApplication()).checkActivities(true);
		android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Browser";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(WEB)), browser);
		frame(renderer, 2 * 19683);
		assertEquals(WEB, started());
		// A failed store launch leaves the worker running.
		assertTrue(workerPolls(renderer));
	}

	@Test
	@Config(qualifiers = "pt")
	public void promptsFallBackToEnglishWhereNoTranslationIsGiven() throws Exception {
		frame(engine(), 59049);
		AlertDialog dialog = prompt();
		assertEquals("Would you like to give your feedback on GooglePlayStore ?", message(dialog));
		// In a language with no translation the buttons fall back to English too.
		assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void amazonKFOTKeepsItsOrientationAndTilt() throws Exception {
		ShadowBuild.setManufacturer("Amazon");
		ShadowBuild.setModel("KFOT");
		MyRenderer renderer = engine();
		// -1 is SCREEN_ORIENTATION_UNSPECIFIED: this model gets neither the fixed orientation nor
		// the reversed tilt.
		assertEquals(-1, activity.getRequestedOrientation());
		tilt(0.5f);
		assertEquals(100, frame(renderer, 0)[8]);
	}
}
