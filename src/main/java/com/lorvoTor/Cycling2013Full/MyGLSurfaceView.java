/*
 * Puts the game's OpenGL view on screen. It builds a MyRenderer with the display size and passes
 * init, pause and resume on to it. It also sends each touch to native code, with the y coordinate
 * counted up from the bottom edge.
 */
package com.lorvoTor.Cycling2013Full;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

class MyGLSurfaceView extends GLSurfaceView {

	MyRenderer mRenderer = null;
	
	private int width;
	private int height;
	
	public MyGLSurfaceView(Context context, int w, int h) {	
		super(context);
		// Déclaration du nouveau rendu Open GL
		width = w;
		height = h;
		
		// The renderer gets the display size from MyActivity.onCreate. setRenderer starts the GL
		// thread, so it runs only once, here.
		mRenderer = new MyRenderer(width, height,context);
		if (mRenderer != null){
			setRenderer(mRenderer);
		}
	}

	public void setReverseScreen(boolean reverseScreen) {
		mRenderer.reverseScreen = reverseScreen;
	}

	/**
	 * MyActivity's worker thread calls this after copying the assets, before its polling loop
	 * starts.
	 */
	public void myinit(){
		if (mRenderer != null){
			mRenderer.allAssetOk();
		}
	}
	
	@Override
    public void onPause(){
    	// The GL thread is paused first, then the renderer is told.
    	super.onPause();
    	if (mRenderer != null){
			mRenderer.onPause();
		}
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	if (mRenderer != null){
			mRenderer.onResume();
		}
    }
    
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // ACTION_MASK removes the pointer-index bits, so a second finger's POINTER_DOWN matches no
        // matter which finger it is.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        final int pointCnt = event.getPointerCount();
        
        // Every pointer gets the event's action. With two fingers down, a POINTER_DOWN sends
        // nativeOnDown for both index 0 and index 1. Y is flipped: with height 800, a touch at
        // y=100 is sent as 700.
        for (int index = 0; index < pointCnt; index++) {
        	if( action == MotionEvent.ACTION_MOVE) { 
        		MyGLSurfaceView.nativeOnMove(index, (int)event.getX(index), (int)(height - event.getY(index)));        		
        	}
        	if( action == MotionEvent.ACTION_DOWN) {
        		MyGLSurfaceView.nativeOnDown(index, (int)event.getX(index), (int)(height - event.getY(index)));
            }
        	if( action == MotionEvent.ACTION_UP) { 
        		MyGLSurfaceView.nativeOnUp(index, (int)event.getX(index), (int)(height - event.getY(index)));
            }
            
        	if( action == MotionEvent.ACTION_POINTER_DOWN) {// multitouch        		
        		MyGLSurfaceView.nativeOnDown(index, (int)event.getX(index), (int)(height - event.getY(index)));
            }            
        	
        	if( action == MotionEvent.ACTION_POINTER_UP) {// multitouch
        		MyGLSurfaceView.nativeOnUp(index, (int)event.getX(index), (int)(height - event.getY(index)));
            }      
            
        }
        return true;
    }
    private static native void nativeOnMove(int pointerIdx, int x, int y);
    private static native void nativeOnDown(int pointerIdx, int x, int y);
    private static native void nativeOnUp(int pointerIdx, int x, int y);    
   
}
