// Stand-in for the native game libraries (libogrekit, libCycling2013), which are not rebuilt.
// It plays no game: it keeps what MyRenderer sends to the engine and returns what a run gives it.
package com.lorvoTor.Cycling2013Full;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(MyRenderer.class)
public class ShadowMyRenderer {

	public static int[] init;				// width, height, language, antipiracy of the last nativeInit
	public static int[] frame;				// the eleven arguments of the last nativeRender
	public static int soundAction = 0;		// base-3 result that the next nativeRender returns once
	public static float volumeFactor = 1;	// what nativePostRender returns for every slot

	@Implementation
	protected static void nativeInit(int width, int height, int language, int antipiracy) {
		init = new int[] {width, height, language, antipiracy};
	}

	@Implementation
	protected static int nativeRender(int _isPlaying0, int _isPlaying1, int _isPlaying2, int _isPlaying3, int _isPlaying4, int _isPlaying5, int _isPlaying6, int _isPlaying7, int _acceleroY, int _rateitaccepted, int _adready) {
		frame = new int[] {_isPlaying0, _isPlaying1, _isPlaying2, _isPlaying3, _isPlaying4, _isPlaying5, _isPlaying6, _isPlaying7, _acceleroY, _rateitaccepted, _adready};
		int action = soundAction;
		soundAction = 0;
		return action;
	}

	@Implementation
	protected static float nativePostRender(int i) {
		return volumeFactor;
	}

	@Resetter
	public static void reset() {
		init = null;
		frame = null;
		soundAction = 0;
		volumeFactor = 1;
	}
}
