package com.lorvoTor.Cycling2013Full;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Drives the game loop from a background thread started in onCreate. That thread polls renderer
 * flags and posts UI work back through handler.
 */
public class MyActivity extends Activity implements Runnable {

	private GLSurfaceView mGLView = null;			// We use the GLSurfaceView class to get our GL-Surface

	private MyGLSurfaceView myGLView = null;		// Pointer to our GLSurfaceView
	private boolean needtoclose = false;			// Set to true for immediate closing of the application

	private boolean mediaexists = false;				// we copy only one zip file which conatin all asset files
	private boolean reverseScreen = false;

	Activity myactivity= null; 

	private String MANUFACTURER="Google";			// To know on wich store to redirect for rate it or download full version
	private String STORENAME = "GooglePlayStore";	// This string is to show in warning popup	
	private String MarketLink = "market://details?id=";			// Market link to redirect on magaging app for Amazon or google play	
	private String WebLink = "https://play.google.com/store/apps/details?id=";	// Web link to redirect on magaging app for Amazon or Google
	private String RateappName = "com.lorvoTor.Cycling2013Full";	// Name of App to redirect from Lite to Full app
	private String FullappName = "com.lorvoTor.Cycling2013Full";			// Name of App to redirect from Lite to Full app
	public static boolean reinstallmessage=false;

	static {
		// Load the native library
		String RateappName = "com.lorvoTor.Cycling2013Full";	// Name of App to redirect from Lite to Full app
        System.out.println("Loading Application...");
        // Each library is tried by name first, then by absolute path under the app's data dir. A
        // failure of either only sets reinstallmessage; nothing here clears it.
        try{
         System.loadLibrary("ogrekit");
        }
        catch (UnsatisfiedLinkError e) {
        /*on some devices library is loaded inconsequently*/
        try{
         System.load("/data/data/"+ RateappName +"/lib/libogrekit.so");
        }
        catch (UnsatisfiedLinkError f) {
			reinstallmessage=true;
		}
        }
        
        try{
         System.loadLibrary("Cycling2013");
        }
          catch (UnsatisfiedLinkError e) {
        /*on some devices library is loaded inconsequently*/
        try{
         System.load("/data/data/"+ RateappName +"/lib/libCycling2013.so");
        }
        catch (UnsatisfiedLinkError f) {
			reinstallmessage=true;
		}
        }
	} 

 /**
  * The codes follow the renderer's language value. Any code not listed, including 6, falls back to
  * the English sentence with STORENAME appended.
  */
 private String MessageRateIt(int mylang) {
	 	String rateitgame="Would you like to give your feedback on " ;
	 	if (mylang==1){
        	rateitgame ="你想给你的反馈" +STORENAME+ "?";
        }else if (mylang==31){
        	rateitgame ="你想給你的反饋" +STORENAME+ "?";       	
        }else if (mylang==9){
        	rateitgame= "Voulez vous laisser un commentaire sur le  " +STORENAME+ " ?";
        }else if (mylang==7){	
        	rateitgame= "あなたは"+STORENAME+"にあなたのフィードバックを与えるしますか?";
        }else if (mylang==13){
        	rateitgame="Dé su opinión sobre " +STORENAME+ " ?";
        }else if (mylang==8){
        	rateitgame="Lascia la tua opinione su " +STORENAME+ " ?";
        }else if (mylang==4){
        	rateitgame="Möchten Sie Ihr Feedback zu " +STORENAME+ " geben ?";
        }else if (mylang==2){
        	rateitgame="Оставьте свой комментарий в " +STORENAME+ " ?";
        }else{
        	rateitgame= rateitgame+STORENAME+ " ?";
        }
        return rateitgame;
   }

 /**
  * Unlisted language codes keep the English default. The same holds for MessageYes and MessageNo.
  */
 private String MessageQuit(int mylang) {
 		String Quitgame="Do you want to quit the game?";
 		if (mylang==1){
 			Quitgame ="你要退出游戏吗?";
 		}else if (mylang==31){
 			Quitgame ="你要退出遊戲嗎?";
 		}else if (mylang==9){
    		Quitgame= "Souhaitez-vous quitter le jeu?";
    	}else if (mylang==7){	
    		Quitgame= "あなたはゲームを終了してもよろしいですか?";
     	}else if (mylang==13){
     		Quitgame="¿Quieres salir del juego?";
     	}else if (mylang==8){
     		Quitgame="Vuoi uscire dal gioco?";
     	}else if (mylang==4){
    		Quitgame="Wollen Sie das Spiel beenden?";
    	}else if (mylang==2){
    		Quitgame="Вы хотите выйти из игры?";
    	}else if (mylang==6){
    		Quitgame="게임을 그만 하시겠습니까?";
    	}
        return Quitgame;

  }

  private String MessageYes(int mylang) {
		String Mbyes="Yes";
		if (mylang==1){
 			Mbyes ="是";
 		}else if (mylang==31){
 			Mbyes ="是";
 		}else if (mylang==9){
    		Mbyes= "Oui";
    	}else if (mylang==7){	
    		Mbyes= "はい";
     	}else if (mylang==13){
     		Mbyes="Sí";
     	}else if (mylang==8){
     		Mbyes="Sì";
     	}else if (mylang==4){
    		Mbyes="Ja";
    	}else if (mylang==2){
    		Mbyes="да";
    	}else if (mylang==6){
    		Mbyes="예";
    	}    		
    	return Mbyes;
  }
 
   private String MessageNo(int mylang) {
		String Mbno="No";
		if (mylang==1){
 			Mbno ="没有";
 		}else if (mylang==31){
 			Mbno ="沒有";
 		}else if (mylang==9){
    		Mbno= "Non";
    	}else if (mylang==7){	
    		Mbno= "ノー";
     	}else if (mylang==13){
     		Mbno="No";
     	}else if (mylang==8){
     		Mbno="No";
     	}else if (mylang==4){
    		Mbno="Nein";
    	}else if (mylang==2){
    		Mbno="нет";
    	}else if (mylang==6){
    		Mbno="아니";
    	}    		
    	return Mbno;
  }


	protected void onCreate(Bundle savedInstanceState) {

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE); // On some devices we get OnCreate even if app is in in the background
		// finish() does not stop onCreate, so setup below still runs. needtoclose makes onStart
		// finish again and stops run() before its polling loop.
		if (!pm.isScreenOn())
		{
			System.out.println("Closing app on PowerManager.isScreenOn==false");
	        finish();
			needtoclose = true;
		}		

		MANUFACTURER= Build.MANUFACTURER;
	   	// Amazon devices get Amazon store links. Listed Kindle models also get a fixed
	   	// orientation, and the renderer is told through reverseScreen.
	   	if ("Amazon".equals(MANUFACTURER)) {	
	   		
	   		MarketLink="http://www.amazon.com/gp/mas/dl/android?p=";
	   		WebLink="http://www.amazon.com/gp/mas/dl/android?p="; 	   		
	   		STORENAME="Amazon Appstore";
	   	
	   		String MODEL= Build.MODEL;
	   		if ("WFJWI".equals(MODEL) || "WFJWA".equals(MODEL) || "KFTT".equals(MODEL) || (MODEL != null && MODEL.startsWith("KF") && !MODEL.equals("KFOT"))) {
	   			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
	   			reverseScreen = true;
	   		}
	   	}
	   	 	
 	   	// requestWindowFeature must come before any setContentView, so this stays ahead of the
 	   	// layout and GL view setup.
 	   	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	   	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);	
		
	   	// Keep screen on
	   	this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	   		   	
		super.onCreate(savedInstanceState);

		// Set the current view
		setContentView(R.layout.main);
		myactivity = this;
		//Get Data folder
		File Path = this.getDir("Data", Context.MODE_PRIVATE);

		File Media = new File (Path + "/media9.zip");	// before render view (not under a non GL thread, cause temporary stopping renderer may peek some resume error)
		// Read here on the UI thread, before the worker starts, so run() sees the value from
		// launch time.
		mediaexists = Media.exists();

		/*
		In case we are coming back (Opened > Closed > reOpened), we keep for the mediaexist, which is useless but in cas media is not all
		Uninstalled, conditions are exactly the same than application was closed while resuming from pause/multitasking
		*/

		// Get the display size
		Display display =getWindowManager().getDefaultDisplay();

		// Create our 3D surface view; it is shown only once the wait thread is done
		System.out.println("Creating GLES SurfaceView...");	
		myGLView = new MyGLSurfaceView(this,display.getWidth(),display.getHeight());
		myGLView.setReverseScreen(reverseScreen);
		mGLView = myGLView;

		launchWait();	//Launch the wait thread, cause there is no point to create the surfaceview when asset are not there

	}

	private void launchWait() {
		Thread t = new Thread(this);
		t.start();
	}	

	/** This method will be called when the thread will be started*/
	public void run() {
		/*	Get our assets ready
		Note: In case we are comming back lowering severity exit, need to wait and not call copyassets*/
		if (mediaexists){
			// wait just for screen switch animation
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();	
			}			
		}else{
			System.out.println("Getting Assets...");
			try {
				CopyAssets();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		returnServiceResponse(1);     // Now all static assets are copied
		
		if (!needtoclose){
			// onResume is not going to be call so call mainGameJni init resume myloadedOnce thread
			if (myGLView != null){
				myGLView.myinit();
				// Code 4 has no branch in handleMessage, so it currently triggers nothing.
				returnServiceResponse(4);
			}else{
				System.out.println("Need to close cause no GLView");
				needtoclose = true;
			}
			
			// Polls the renderer every 300 ms until myQuit or an earlier close sets needtoclose.
			while (! needtoclose){
				scanFunction();
			}		
		}
	}

	public void returnServiceResponse(int arg) {
		//Once thread has ended lassets are in place we can configure views
		handler.sendEmptyMessage(arg);
	}

	private Handler handler = new Handler() {		// Handler for treating messages from jni to handle by java (or for target that need to be in main thread)
       @Override
       public void handleMessage(Message msg)
       {
			if (msg.what == 1) {
				// All assets are ready we can show the 3D surface to the user
				{
					// Swaps the placeholder layout for the GL view. This happens on the main
					// thread because the handler was created there.
					setContentView(mGLView);
				}	
			}else if (msg.what == 5) {
				// Ask the user to rate the app
				onRateitPressed();
			}
		}       
	};

	protected void scanFunction(){	
		try {
					// Sleep 300 mil seconds
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
			}
			
		// Each flag is cleared before it is acted on, so one renderer request yields one action.
		if(myGLView.mRenderer.askrateit){
			myGLView.mRenderer.askrateit=false;
			returnServiceResponse(5);
		}			
		if(myGLView.mRenderer.rateit){
			myGLView.mRenderer.rateit=false;
			try{
				// The market: scheme needs a store app. If no activity handles it, the same id
				// opens as a web link.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MarketLink+RateappName)));
			}catch(ActivityNotFoundException anfe){
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WebLink+RateappName)));
			}
		}
		if(myGLView.mRenderer.fullversion){

			myGLView.mRenderer.fullversion=false;
			// redirectionstarted: 1 after the full-version redirect, 2 set by the renderer to
			// retry through the web link, 3 quits. A 2 becomes 3 and reaches myQuit in the same
			// pass.
			myGLView.mRenderer.redirectionstarted=1;
			try{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MarketLink+FullappName)));
			}catch(ActivityNotFoundException anfe){
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WebLink+FullappName)));
			}
		}	
		if (myGLView.mRenderer.redirectionstarted==2)
		{
			myGLView.mRenderer.redirectionstarted=3;
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WebLink+FullappName)));
		}
		if (myGLView.mRenderer.redirectionstarted==3)
		{
			myQuit();
		}
	}

	/* Méthode pour envoyer le contenu d'un InputStream vers un OutputStream*/
	protected void copyInputStream(InputStream in, OutputStream out) throws IOException
  	{
  		// Both streams are closed after the end-of-stream -1 or a failure, which is passed on to
  		// the caller.
  		try {
	  		byte[] buffer = new byte[8192];
	    	int len;
	    	while((len = in.read(buffer, 0, buffer.length)) > -1 ) {
	      		out.write(buffer, 0, len);
	    	}
		}finally {
	    	in.close();
	    	out.close();
		} 
  	}


	protected void CopyAssets() throws IOException {
		File Path = this.getDir("Data", Context.MODE_PRIVATE);
		File Media = new File (Path + "/media9.zip");
		// media9.zip marks that the copy was already done, so later launches skip it.
		if (!Media.exists()){	//only if file doesn't exists 
			/* Copy all assets */
			AssetManager assetManager = getAssets();
			String[] files = null;

			try {
				files = assetManager.list("");
			} catch (IOException e) {
			   e.printStackTrace();
			}
			// Only top-level asset names are read. The four folders listed are skipped, and only
			// names containing ".xmf" are copied.
			for (int i = 0; i < files.length ; i++) {
				if ( !files[i].equals("images") && 
					 !files[i].equals("webkit") && 
					 !files[i].equals("fonts") && 
					 !files[i].equals("sounds") ){
							 
					 System.out.println("Get asset:" + files[i]);
                     //copy the xmf as zip
                     String strFileOut = files[i];
                     if (strFileOut.contains(".xmf")){
                      	// replaceAll takes a regex, where the dot matches any character. For
                      	// example, media9.xmf is written as media9.zip, the file tested above.
                      	strFileOut = strFileOut.replaceAll(".xmf", ".zip");
						InputStream in = null;
						OutputStream out = null;
						try {
							in = assetManager.open(files[i]);
							if (in != null){
						  		out = new FileOutputStream(Path + "/" + strFileOut);

							  	if (out != null)copyInputStream(in, out);									
							}
						}catch (IOException e) {
							// A failed copy leaves no partial zip, so the next launch copies again.
							e.printStackTrace();
							new File(Path + "/" + strFileOut).delete();
							if (in != null) in.close();
						}
					}
				}
			}
		}
	}
	/*Fonction qui permet de copier un fichier depuis son flux d'entrée vers celui de sortie*/
	protected void copyFile(InputStream in, OutputStream out) throws IOException {
		// Leaves both streams open; the caller owns closing them.
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1){
		  out.write(buffer, 0, read);
		}
	}

	protected void onPause() {
		super.onPause();
		if (myGLView != null){		
			// Forwards to MyGLSurfaceView.onPause, which pauses the GL thread and notifies the renderer.
			myGLView.onPause();	// Pause GLSurfaceView
		}
	}

	protected void onResume() {			// We always reach this phase after first launch
		super.onResume();
		if (mGLView != null){		
			mGLView.onResume();	// Resume GLSurfaceView
		}
		// Override the View Flag of the main layout to reappear the action bar when menu button is touch
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Keep screen on
	   	this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
	}

	protected void onStart() {
		super.onStart();
		if (needtoclose)
		{
			System.out.println("Closing app on needtoclose");
	        finish();
			needtoclose = true;
		}
	}


	public void myQuit(){
		// Setting needtoclose also ends the polling loop in run().
		finish(); 						
		needtoclose=true;
	}

	public void onRateitPressed(){
		// Create the Builder class
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Set the message to display
		builder.setMessage(MessageRateIt(myGLView.mRenderer.language));
		// Add the button
		builder.setPositiveButton(MessageYes(myGLView.mRenderer.language),
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// When the button is clicked, close the dialog
				dialog.dismiss();
				// Only "yes" sets rateitaccepted; "no" just dismisses.
				myGLView.mRenderer.rateitaccepted=1;
			}						
		});						
		builder.setNegativeButton(MessageNo(myGLView.mRenderer.language),
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// When the button is clicked, close the dialog
				dialog.dismiss();							
			}						
		});							
		// Create the alert dialog and show it
		AlertDialog alert = builder.create();
		alert.show();
	}

		/**
		 * super.onBackPressed is not called, so back only closes the activity after confirmation.
		 */
		public void onBackPressed() {
			// Create the Builder class
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Set the message to display
			builder.setMessage(MessageQuit(myGLView.mRenderer.language));
			// Add the button
			builder.setPositiveButton(MessageYes(myGLView.mRenderer.language),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// When the button is clicked, close the dialog
					dialog.dismiss();
					myQuit();
				}						
			});						
			builder.setNegativeButton(MessageNo(myGLView.mRenderer.language),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// When the button is clicked, close the dialog
					dialog.dismiss();							
				}						
			});							
			// Create the alert dialog and show it
			AlertDialog alert = builder.create();
			alert.show();

		}
   
			
}
