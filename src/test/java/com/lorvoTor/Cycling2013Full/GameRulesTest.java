/*
 * Checks MyRenderer and SoundManagerMP one rule at a time, with no activity or worker. engine
 * builds a 320 by 470 renderer and releases it with allAssetOk. onSurfaceCreated then runs
 * nativeInit. Frames then go through GameJobsTest's static helpers.
 */
package com.lorvoTor.Cycling2013Full;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Sensor;
import android.media.MediaPlayer;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Rules of the renderer and the sound manager that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void phone() {
		ShadowMyRenderer.reset();
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(200, 0));
		shadowOf(GameJobsTest.sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	MyRenderer engine() {
		MyRenderer renderer = new MyRenderer(320, 470, app);
		// Without this release the renderer would wait for assets before starting the engine.
		renderer.allAssetOk();
		renderer.onSurfaceCreated(null, null);
		return renderer;
	}

	@Test
	public void engineResultIsReadInBase3() {
		int[] tab = new int[12];
		// The result is 2*3^11 + 3^8 + 2, so digits 11, 8 and 0 are 2, 1 and 2. Ter2Tab fills tab
		// from the lowest digit up.
		engine().Ter2Tab(2 * 177147 + 6561 + 2, tab);
		assertArrayEquals(new int[] {2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 2}, tab);
	}

	@Test
	public void volumeDigitsAndEngineFactorsSetEachSlotsVolume() {
		MyRenderer renderer = engine();
		GameJobsTest.frame(renderer, 1 + 6561);	// slot 0 plays, digit 8 = 1 mutes
		assertEquals(0f, GameJobsTest.volume(renderer, 0), 0.001f);
		// A 2 in digit 8 brings slot 0 back to 0.3.
		GameJobsTest.frame(renderer, 2 * 6561);
		assertEquals(0.3f, GameJobsTest.volume(renderer, 0), 0.001f);
		GameJobsTest.frame(renderer, 19683);	// digit 9 = 1
		assertEquals(0.7f, GameJobsTest.volume(renderer, 0), 0.001f);
		ShadowMyRenderer.volumeFactor = 0.5f;
		// A zero digit 9 keeps the level it set before: 0.7 * 0.5 = 0.35.
		GameJobsTest.frame(renderer, 0);
		assertEquals(0.35f, GameJobsTest.volume(renderer, 0), 0.001f);
		SoundManagerMP sounds = new SoundManagerMP();
		sounds.initSounds(app);
		sounds.addSound(0, R.raw.music3);
		// A factor set before the first play still applies: 0.3 * 0.5 = 0.15.
		sounds.setFactorVolume(new float[] {0.5f, 1, 1, 1, 1, 1, 1, 1});	// before slot 0 first plays
		sounds.playSound(0);
		assertEquals(0.15f, shadowOf(player(sounds)).getLeftVolume(), 0.001f);
	}

	@Test
	public void languageCodeFollowsTheLocaleAndUnknownIsZero() {
		String[] languages = {"fr", "de", "ru", "ja", "zh", "zh-TW", "ko", "en", "xx"};
		// Codes pair with languages by index; an unknown tag such as xx gives 0.
		int[] codes = {9, 4, 2, 7, 1, 31, 6, 3, 0};
		for (int i = 0; i < languages.length; i++) {
			Locale.setDefault(Locale.forLanguageTag(languages[i]));
			engine();
			assertEquals(languages[i], codes[i], ShadowMyRenderer.init[2]);
		}
	}

	@Test
	public void antiPiracyCodeSumsAllButTheLastCharAndStaysIn10To99() {
		MyRenderer renderer = engine();
		// 'a' + 'b' = 195, and 195 % 100 = 95; the last char is left out of the sum.
		assertEquals(95, renderer.getAntiPiracyCode("abc"));
		assertEquals(10, renderer.getAntiPiracyCode("dx"));	// 100 % 100 = 0
		assertEquals(10, renderer.getAntiPiracyCode(""));
	}

	@Test
	public void replayingASlotReleasesItsPlayerAndStopFreesIt() {
		SoundManagerMP sounds = new SoundManagerMP();
		sounds.initSounds(app);
		sounds.addSound(0, R.raw.music3);
		sounds.playSound(0);
		MediaPlayer first = player(sounds);
		sounds.playLoopedSound(0);
		// Playing a slot again releases its old player, leaving it in the END state, and starts a
		// new looping one.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertTrue(player(sounds).isPlaying() && player(sounds).isLooping());
		assertEquals(1, sounds.getIsPlaying()[0]);
		sounds.stopSound(0);
		assertEquals(0, sounds.getIsPlaying()[0]);
		assertFalse(first == player(sounds));
	}

	static MediaPlayer player(SoundManagerMP sounds) {
		MediaPlayer[] players = ReflectionHelpers.getField(sounds, "mPlayer");
		return players[0];
	}
}
