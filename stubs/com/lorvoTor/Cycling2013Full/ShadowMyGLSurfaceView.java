// Stand-in for the native game libraries (libogrekit, libCycling2013), which are not rebuilt.
// It plays no game: it keeps the touches that MyGLSurfaceView sends to the engine.
package com.lorvoTor.Cycling2013Full;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(MyGLSurfaceView.class)
public class ShadowMyGLSurfaceView extends ShadowGLSurfaceView {

	public static List<String> touches = new ArrayList<String>();	// "down 0 100 700": kind, pointer, x, y

	@Implementation
	protected static void nativeOnDown(int pointerIdx, int x, int y) {
		touches.add("down " + pointerIdx + " " + x + " " + y);
	}

	@Implementation
	protected static void nativeOnMove(int pointerIdx, int x, int y) {
		touches.add("move " + pointerIdx + " " + x + " " + y);
	}

	@Implementation
	protected static void nativeOnUp(int pointerIdx, int x, int y) {
		touches.add("up " + pointerIdx + " " + x + " " + y);
	}

	@Resetter
	public static void reset() {
		touches.clear();
	}
}
