/*
 * Runs a soundboard screen: three buttons play short clips from a SoundPool, and shaking the
 * device plays a random bell. Clips are loaded once in onCreate and looked up through soundPoolMap
 * by the app's own ids, which the buttons and the accelerometer callback both pass to playSound.
 * Two checkboxes save the motion and screen settings in shared preferences. The motion flag gates
 * shake handling, and the screen flag drives a dim wake lock that the lifecycle methods release on
 * pause and acquire again on resume.
 */
package nl.syrerio.shame;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.Random;

public class MainActivity extends ActionBarActivity implements SensorListener {

	/**
	 * Keys into soundPoolMap. The shame ids are consecutive, so randInt(SHAME1, SHAME3) picks one
	 * of the three, and BELL1 and BELL2 work the same way for the shake bells.
	 */
	public  static final int SHAME1 = 1;
	public  static final int SHAME2 = 2;
	public  static final int SHAME3 = 3;
	
	public  static final int BELL1 = 4;
	public  static final int BELL2 = 5;
	
	public  static final String PREFS_NAME = "ShameSettings";
	
	private MediaPlayer player = new MediaPlayer();
	private SoundPool soundPool;
	private HashMap<Integer, Integer> soundPoolMap;
	/**
	 * Time in milliseconds of the last bell triggered by a shake, used to keep bells at least 600
	 * ms apart.
	 */
	private long lastPlayback = 0;
	
	private boolean motion;
	private boolean screenOn;
	private AdView adView;
	
	private CheckBox motionCheckbox;
	private CheckBox screenCheckbox;
	
	private Button shameBtn;
	private Button bell1Btn;
	private Button bell2Btn;
	
	private SensorManager sensorMgr;
	/**
	 * lastUpdate is the time of the last accepted accelerometer sample, and last_x, last_y and
	 * last_z hold its readings for the next comparison.
	 */
	private long lastUpdate;
	private float last_x, last_y, last_z;
	private static final int SHAKE_THRESHOLD = 800;
	protected PowerManager.WakeLock mWakeLock;
	
	/**
	 * Set in onPause and cleared in onResume so that sensor events arriving while paused are
	 * ignored.
	 */
	private boolean paused = false;
	
	private void initSounds()
	{
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
	    soundPoolMap = new HashMap<Integer, Integer>();  
	    // load returns the pool's sample id, which is what play needs, so the map translates the
	    // app's ids into those.
	    soundPoolMap.put(SHAME1, soundPool.load(this, R.raw.shame1, 1));
	    soundPoolMap.put(SHAME2, soundPool.load(this, R.raw.shame2, 1));
	    soundPoolMap.put(SHAME3, soundPool.load(this, R.raw.shame3, 1));
	    soundPoolMap.put(BELL1, soundPool.load(this, R.raw.bell1, 1));
	    soundPoolMap.put(BELL2, soundPool.load(this, R.raw.bell2, 1));
	}
	
	public void playSound(int sound)
    {
		AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	    int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
	    // An id missing from the map yields null, and unboxing it throws NullPointerException.
	    soundPool.play(soundPoolMap.get(sound), streamVolume, streamVolume, 1, 0, 1f);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initSounds();
		
		
		
		//Initialize AdMob
		RelativeLayout layout = findViewById(R.id.mainlayout);
		// Ad setup has its own try block, so a failure there only prints a stack trace and the
		// rest of onCreate still runs.
		try{
			adView = new AdView(this);
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		    adView.setAdSize(AdSize.BANNER);
		    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		    // Pins the banner to the bottom of the main layout.
		    p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, layout.getId());
		    
		    layout.addView(adView, p);
		    
		    AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	    
	    //Load saved settings
	    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Both settings default to true when nothing has been saved yet.
        motion = settings.getBoolean("motion", true);
        screenOn = settings.getBoolean("screen", true);
	    
		//Find all the buttons
        shameBtn = findViewById(R.id.shameBtn);
        bell1Btn = findViewById(R.id.bell1Btn);
        bell2Btn = findViewById(R.id.bell2Btn);
        
        // Turns off the system click sound so that only the pool clip is heard.
        shameBtn.setSoundEffectsEnabled(false);
        bell1Btn.setSoundEffectsEnabled(false);
        bell2Btn.setSoundEffectsEnabled(false);
        
        //Find the checkboxes
        motionCheckbox = findViewById(R.id.motionCheckbox);
        screenCheckbox = findViewById(R.id.screenCheckbox);
        
        //Set the checkbox values to saved state
        motionCheckbox.setChecked(motion);
        // The checked state is restored before the listeners are attached, so restoring it does
        // not write preferences or touch the wake lock.
        screenCheckbox.setChecked(screenOn);
        
        //Set custom font
        Typeface font = Typeface.createFromAsset(getAssets(), "castellar.ttf");
        shameBtn.setTypeface(font);
        bell1Btn.setTypeface(font);
        bell2Btn.setTypeface(font);
        motionCheckbox.setTypeface(font);
        screenCheckbox.setTypeface(font);
        
        //Add event responders to checkboxes
        motionCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				//Persist state to storage
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		        SharedPreferences.Editor editor = settings.edit();
		        editor.putBoolean("motion", isChecked);
		        editor.commit();
		        motion = isChecked;
			}
        });
        
        screenCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try
				{
					//Persist state to storage
					SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			        SharedPreferences.Editor editor = settings.edit();
			        editor.putBoolean("screen", isChecked);
			        editor.commit();
			        screenOn = isChecked;
			        
			        // Turning the setting off releases the lock. Turning it on creates the lock if
			        // onCreate skipped it, then acquires it.
			        if(screenOn == false)
			        {
			        	mWakeLock.release();
			        }
			        else
			        {
			        	//The wake lock is only created at start-up when the setting was on
			        	if(mWakeLock == null)
			        	{
			        		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			        		mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
			        	}
			        	mWakeLock.acquire();
			        }
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
        });
        
        //Initialize accelerometer
        sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorMgr.registerListener(this, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
        
        //Add responders to buttons
        shameBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try{
			    // randInt(1, 3) returns 1, 2 or 3, and each is a shame clip id.
			    playSound(randInt(SHAME1, SHAME3));}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
        });
        
        bell1Btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try
				{
					playSound(BELL1);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
        });
        
        bell2Btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				playSound(BELL2);
			}
        });
        
        //Initialize power manager for keeping wake lock
        if(screenOn)
        {
	        // Acquired only when the saved setting is on. onPause releases it and onResume acquires
	        // it again; onDestroy releases it if it is still held.
	        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
	        mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
	        mWakeLock.acquire();
        }
	}
	
	@Override
	protected void onDestroy()
	{
		try{
			// The null check covers a lock that was never created, and isHeld skips a lock that
			// onPause already released.
			if(mWakeLock != null && mWakeLock.isHeld())
			{
				mWakeLock.release();
			}
			soundPool.release();
			player.release();
			adView.destroy();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onAccuracyChanged(int sensor, int accuracy) {
	}
	
	@Override
    protected void onPause() {
		paused = true;
		sensorMgr.unregisterListener(this);
		if(mWakeLock != null && mWakeLock.isHeld())
		{
			mWakeLock.release();
		}
		adView.destroy();
        super.onPause();
    }
	
	@Override
	protected void onResume() {
		paused = false;
		sensorMgr.registerListener(this, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
		// With the default reference counting, acquiring a lock that is already held would need
		// two releases, so it is acquired only when not held.
		if(screenOn && !mWakeLock.isHeld())
		{
			mWakeLock.acquire();
		}
	    super.onResume();
	}
	
	@Override
	public void onSensorChanged(int sensor, float[] values) {
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		
		// Read on every event so that shakes are ignored while the display is off.
		boolean isScreenOn = powerManager.isScreenOn();
		
	  // Shake bells only fire with the screen on, the activity not paused and the motion setting
	  // enabled. The sensor listener is unregistered on pause and registered again on resume.
	  if (sensor == SensorManager.SENSOR_ACCELEROMETER && isScreenOn && !paused && motion) {
	    long curTime = System.currentTimeMillis();
	    // only allow one update every 100ms.
	    if ((curTime - lastUpdate) > 100) {
	      long diffTime = (curTime - lastUpdate);
	      lastUpdate = curTime;

	      float x = values[SensorManager.DATA_X];
	      float y = values[SensorManager.DATA_Y];
	      float z = values[SensorManager.DATA_Z];

	      // The change in x+y+z per millisecond is scaled by 10000. A change of 9 over 100 ms
	      // gives 9 / 100 * 10000 = 900, which is above the 800 threshold, while a change of 6
	      // gives 600 and plays nothing.
	      float speed = Math.abs(x+y+z - last_x - last_y - last_z) / diffTime * 10000;

	      if (speed > SHAKE_THRESHOLD) {
	        try
	        {
	        	// Continuous shaking keeps the speed high across many samples, so this check lets
	        	// a bell sound at most once every 600 ms.
	        	if(System.currentTimeMillis()-lastPlayback>600)
	        	{
	        		lastPlayback = System.currentTimeMillis();
		        	playSound(randInt(BELL1, BELL2));
	        	}
	        }
	        catch(Exception ex)
	        {
	        	ex.printStackTrace();
	        }
	      }
	      // Stored for every accepted sample, shake or not, so the next comparison is against the
	      // previous accepted reading.
	      last_x = x;
	      last_y = y;
	      last_z = z;
	    }
	  }
	}
	
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	public static int randInt(int min, int max) {
	    // nextInt(max - min + 1) yields 0 to max - min, which is shifted by min so that both
	    // bounds are included: randInt(4, 5) gives 4 or 5.
	    return new Random().nextInt((max - min) + 1) + min;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed with no further action, and any other item goes to the
		// superclass.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
