/*
 * Drives a native renderer from the GLSurfaceView render thread: it passes accelerometer and sound
 * state to native code each frame and carries out the sound, volume and flag requests that native
 * code sends back. The constructor registers eight sound resources and starts listening to the
 * accelerometer. onSurfaceCreated blocks until allAssetOk has been called, picks a language code
 * from the default locale and calls nativeInit. onDrawFrame then works only while initOK is set
 * and needtoclose is clear. Public flags such as fullversion, askrateit and adViewVisible are
 * written here for other code to read, while rateitaccepted and adReady are read here and passed
 * to native code.
 */
package com.lorvoTor.Cycling2013Full;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Build;

import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class MyRenderer implements GLSurfaceView.Renderer, SensorEventListener {

	//state flags
	public boolean needtoclose = false;
	/**
	 * Set by allAssetOk, which may run on another thread; onSurfaceCreated polls it before any
	 * native init.
	 */
	private boolean assetOK = false;
	/**
	 * True once nativeInit has run with no close request; it gates onDrawFrame and tells
	 * onSurfaceCreated that the surface is being re-created.
	 */
	private boolean initOK = false;
	
	//sound and related variables
	Context context = null;
	private SoundManagerMP mSoundManager = null;
	
	//some flag
	public boolean adViewVisible = true;
	public boolean isOnPause = false;
	public boolean isOnLock = false;
	
	//inverts the accelerometer value
	public boolean reverseScreen = false;
    
    //Accelerometer
    private SensorManager mSensorManager = null;
	private Sensor mAccelerometer = null;
	/**
	 * Latest y-axis reading in m/s² from onSensorChanged, scaled and sent to native code each
	 * frame.
	 */
	private float acceleroY = 0;
	
	//sounds
	private int NBSOUND = 12;
	
	//languages
	public int language = 0; 
	
	//flag for version
    public boolean fullversion = false;
    public boolean askrateit = false;
    public boolean rateit = false;
    /**
     * Passed to nativeRender on the next frame and then reset to 0, so each value set here is
     * delivered once.
     */
    public int rateitaccepted = 0;
    
    //redirection and ad state
    public int redirectionstarted = 0;
    /**
     * Passed unchanged to nativeRender every frame.
     */
    public int adReady = 0;

    //initialize renderer : width, height and sounds
    private int width, height;
	public MyRenderer(int w, int h, Context _context) {
		
		//dimension (width, height) and context
		width = w;
		height = h;
		context = _context;
		
		//sounds manager
		if (mSoundManager == null) {
        	// Slots 0 to 7 match the eight isPlaying arguments of nativeRender and digits 0 to 7
        	// of the sound action decoded in onDrawFrame; initSounds must run first because it
        	// allocates the arrays addSound writes into.
        	mSoundManager = new SoundManagerMP();
            mSoundManager.initSounds(context);
            mSoundManager.addSound(0, R.raw.music3);
            mSoundManager.addSound(1, R.raw.bouton1);
            mSoundManager.addSound(2, R.raw.pret);
            mSoundManager.addSound(3, R.raw.pan);
            mSoundManager.addSound(4, R.raw.musicgliss);
            mSoundManager.addSound(5, R.raw.music2);
            mSoundManager.addSound(6, R.raw.ambiance);
            mSoundManager.addSound(7, R.raw.houra);
        } 
		
		//accelerometer
       	mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
    	mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    	// Unregistered in onPause and registered again in onResume.
    	mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		
	}
	
	public void allAssetOk() {
		assetOK = true;
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

		//Init OpenGL
		if (initOK) {
        	
        	// A second call means the surface was re-created, so all current players are stopped
        	// and released first.
        	if (mSoundManager != null) {
        		mSoundManager.cleanup();
        	}
        	
        	// Once a redirection has started, re-creation marks the renderer for closing instead
        	// of initialising again.
        	if (redirectionstarted > 0) {
        		needtoclose = true;
        		redirectionstarted = 2;
        		return;
        	}
        	
        }
		
		//wait until all assets are loaded
		while(!assetOK)
		{
			try {
				synchronized(this)
				{
					// wait must hold this object's monitor; the loop checks assetOK again every
					// 100 ms, or sooner on notify.
					wait(100);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if (!needtoclose) {
			// Get Language for translation
			language=0;
			
			// The checks run in order and a later match overwrites an earlier one; with no match
			// language stays 0.
			if (Locale.getDefault().getLanguage().equals("zh")) language=1;		//Simplified Chinese 
			if (Locale.getDefault().getLanguage().equals("zh-CN")) language=1;	//Simplified Chinese 
			if (Locale.getDefault().getLanguage().equals("zh-SG")) language=1;	//Simplified Chinese 
			// Here language and country are joined, so zh plus TW gives zh-TW and code 31.
			if ((Locale.getDefault().getLanguage()+"-"+Locale.getDefault().getCountry()).equals("zh-HK")) language=31;	//Traditional Chinese 
			if ((Locale.getDefault().getLanguage()+"-"+Locale.getDefault().getCountry()).equals("zh-TW")) language=31;	//Traditional Chinese 
			if (Locale.getDefault().getLanguage().equals("fr")) language=9;		//French
			if (Locale.getDefault().getLanguage().equals("fr_FR")) language=9;	//French
			if (Locale.getDefault().getLanguage().equals("fr-CA")) language=9;	//French Canada
			if (Locale.getDefault().getLanguage().equals("en-CA")) language=16;	//English Canada
			if (Locale.getDefault().getLanguage().equals("ca")) language=16;
			if (Locale.getDefault().getLanguage().equals("ar")) language=23;	//Arabic
			if (Locale.getDefault().getLanguage().equals("ja")) language=7;		//Japan
			if (Locale.getDefault().getLanguage().equals("ja_JP")) language=7;	//Japan
			if (Locale.getDefault().getLanguage().equals("pt")) language=17;	//Portuguese
			if (Locale.getDefault().getLanguage().equals("es")) language=13;	//Spanish
			if (Locale.getDefault().getLanguage().equals("it")) language=8;		//Italian
			if (Locale.getDefault().getLanguage().equals("it_IT")) language=8;	//Italian
			if (Locale.getDefault().getLanguage().equals("de")) language=4;		//German
			if (Locale.getDefault().getLanguage().equals("en")) language=3;		//English UK/US
			if (Locale.getDefault().getLanguage().equals("en_GB")) language=3;	//English UK/US
			if (Locale.getDefault().getLanguage().equals("gb")) language=3;		//English UK/US
			if (Locale.getDefault().getLanguage().equals("GB")) language=3;		//English UK/US
			if (Locale.getDefault().getLanguage().equals("ru")) language=2;		//Russian
			if (Locale.getDefault().getLanguage().equals("au")) language=5;
			if (Locale.getDefault().getLanguage().equals("ko")) language=6;		//Korean
			if (Locale.getDefault().getLanguage().equals("ko_KR")) language=6;	//Korean
		
			// Calculate Anti Piracy Code base on Device Name
			int AntiPiracy = getAntiPiracyCode(Build.DEVICE);
		
			// Init native side
			nativeInit(width, height, language, AntiPiracy);
			
			// needtoclose is checked again after nativeInit; if it is set, initOK stays false and
			// no frame renders.
			if (! needtoclose) {
				initOK = true;
			}
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {

	}

	//Calc Anti Pirating codes
	public int getAntiPiracyCode(String s) {
		
		int count=0;
		// Starting at 1 with codePointBefore sums the characters at positions 0 to length-2, so
		// the last one is left out; for "abc" that is 97+98=195.
		for(int i=1;i<s.length();i++) {
			count += s.codePointBefore(i);
		}
		
		// 195 gives 95; results 0 to 9 are raised to 10, so an empty or one-character string gives
		// 10.
		count = count%100;
		if (count < 10) count = 10;
		if (count > 99) count = 99;
        
		return count;
	}
	
	//convert base 3 to tab
	public void Ter2Tab(int n, int[] tab) {
		
		for(int i=0;i<tab.length; i++)
		{
			// Stores base-3 digits, least significant first; n=7 gives 1, 2, then 0 in the
			// remaining entries.
			tab[i]=n%3;
			n=n/3;
		}
	}


	@Override
	public void onDrawFrame(GL10 gl) {
   		
		isOnLock = false;
		// The lock check runs before the init gate, so isOnLock stays current even before native
		// init.
		KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		if( myKM.inKeyguardRestrictedInputMode() ) {
		     isOnLock = true;
		}
		
		///////////////////Rendu de la scene : natif//////////////////////////////////	
		if (!initOK || needtoclose) return;
		
		int i;
		
		//on envoi des donne
		//venant du java divers : etat de lecture des sons et acceleration y
		int _acceleroY = (int)(acceleroY*200);
		// acceleroY is scaled by 200 and truncated, so 4.9 m/s² becomes 980; reverseScreen flips
		// the sign.
		if (reverseScreen) _acceleroY = -_acceleroY;
		// Each entry is 1 only when that slot has a player that reports it is playing.
		int[] isp = mSoundManager.getIsPlaying();
		
		//rendu natif
		int SoundAction = nativeRender(isp[0], isp[1], isp[2], isp[3], isp[4], isp[5], isp[6], isp[7], _acceleroY, rateitaccepted, adReady);
		
		//flags previously set to true : now set to 0
		rateitaccepted = 0;
		
		//on recoit des donne natif
		if (SoundAction > 0 && mSoundManager != null) {
			
			//sons divers qui ont été joué ou arrête
			int[] tab = new int[NBSOUND];
			// Twelve digits: 0 to 7 are per-sound actions, 8 to 11 are control flags; SoundAction
			// 7 starts looped sound 0 and stops sound 1.
			Ter2Tab(SoundAction,tab);
			
			// Digit 1 starts and 2 stops the sound; slots 0, 4, 5 and 6 loop, the others play
			// once.
			if (tab[0] == 1) mSoundManager.playLoopedSound(0);
			if (tab[0] == 2) mSoundManager.stopSound(0);
			if (tab[1] == 1) mSoundManager.playSound(1);
			if (tab[1] == 2) mSoundManager.stopSound(1);
			if (tab[2] == 1) mSoundManager.playSound(2);
			if (tab[2] == 2) mSoundManager.stopSound(2);
			if (tab[3] == 1) mSoundManager.playSound(3);
			if (tab[3] == 2) mSoundManager.stopSound(3);
			if (tab[4] == 1) mSoundManager.playLoopedSound(4);
			if (tab[4] == 2) mSoundManager.stopSound(4);
			if (tab[5] == 1) mSoundManager.playLoopedSound(5);
			if (tab[5] == 2) mSoundManager.stopSound(5);
			if (tab[6] == 1) mSoundManager.playLoopedSound(6);
			if (tab[6] == 2) mSoundManager.stopSound(6);
			if (tab[7] == 1) mSoundManager.playSound(7);
			if (tab[7] == 2) mSoundManager.stopSound(7);
			
			//volume
			if (tab[NBSOUND-4] == 1) mSoundManager.setVolume(0);
			if (tab[NBSOUND-4] == 2)
				mSoundManager.setVolume(0.3f);
			// Digit 9 shares volume 0.7 (value 1) with the rate flag (value 2); digit 8 above
			// gives mute for 1 and 0.3 for 2.
			if (tab[NBSOUND-3] == 1) mSoundManager.setVolume(0.7f);
			if (tab[NBSOUND-3] == 2) {
				rateit = true;
			}
			if (tab[NBSOUND-2] == 1) { //asks for rating
				askrateit = true;
			}
			if (tab[NBSOUND-2] == 2) {
				fullversion=true;
			}
			// Digit 11: 2 hides and 1 shows the ad view; 0 leaves it unchanged.
			if (tab[NBSOUND-1] == 2) adViewVisible = false; //hide ad view
			if (tab[NBSOUND-1] == 1) adViewVisible = true; //show ad view
			
		}

		// Factor Volume Stuff.
		float[] _factorvolume = new float[NBSOUND-4];
		// Native code supplies a factor for each slot; it is forced to 0 while paused or locked,
		// so sounds go silent without stopping.
		for(i=0;i<NBSOUND-4;i++)
		{
			_factorvolume[i] = nativePostRender(i);
			if (isOnPause || isOnLock) _factorvolume[i]=0;
		}
		mSoundManager.setFactorVolume(_factorvolume);

		//about pausing the sounds
		if (needtoclose)
		{
			if (mSoundManager != null) {
				mSoundManager.cleanup();
				// Clearing initOK makes later frames return early after the players are released.
				initOK = false;
			}
		}
	}

    public void onPause() {

    	isOnPause = true;
    	// The render loop may not run while paused, so the volumes are zeroed here directly.
    	mSensorManager.unregisterListener(this);
    	
    	 // Factor Volume Stuff.
		float[] _factorvolume = new float[NBSOUND-4];
		for(int i=0;i<NBSOUND-4;i++)
		{
			_factorvolume[i] = 0;
		}
		mSoundManager.setFactorVolume(_factorvolume);
    }
    
    public void onResume() {

    	isOnPause = false;
    	// Volume factors are restored on the next onDrawFrame through nativePostRender.
    	mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }
	
	private native static void nativeInit(int width, int height, int language, int antipiracy);
	private native static int nativeRender(int _isPlaying0, int _isPlaying1, int _isPlaying2, int _isPlaying3, int _isPlaying4, int _isPlaying5, int _isPlaying6, int _isPlaying7, int _acceleroY, int _rateitaccepted, int _adready);
	private native static float nativePostRender(int i);
	private native static void nativePause();

	/*From SensorEventListener*/
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

	    if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;

	    // values[1] is the y-axis acceleration including gravity, in m/s².
	    acceleroY = event.values[1];

	}
}
