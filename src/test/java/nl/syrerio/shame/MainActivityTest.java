/*
 * Robolectric tests that launch MainActivity and check its labels, sounds, shake bell, saved
 * settings and wake lock across pause, resume and destroy. Before each test a shadow accelerometer
 * is added to the shadow sensor manager, so samples sent here reach whatever listener the activity
 * registers. Bells are counted from playbacks on the activity's own SoundPool, read by reflection.
 * Every sample carries the same timestamp, so only the real sleeps between sends separate them in
 * time.
 */
package nl.syrerio.shame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private ShadowSensorManager sensors;

	@Before
	public void addAccelerometer() {
		// Fetched per test so the listener checks and sends use the sensor manager of the current
		// application.
		sensors = shadowOf(context.getSystemService(SensorManager.class));
		sensors.addSensor(accelerometer);
	}

	/** Starts MainActivity as the launcher does. */
	private ActivityController<MainActivity> launch() {
		// setup() takes the activity through create, start and resume; each call makes a new
		// instance that shares the same preferences and sensor manager.
		return Robolectric.buildActivity(MainActivity.class,
				context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
	}

	private static ShadowSoundPool sounds(MainActivity activity) {
		// Reads the private field by its name, so renaming soundPool in MainActivity breaks every
		// sound check.
		return shadowOf((android.media.SoundPool) ReflectionHelpers.getField(activity, "soundPool"));
	}

	private static int bells(MainActivity activity) {
		// Counts both bells together, so shake checks don't depend on which bell the activity
		// picks.
		return sounds(activity).getResourcePlaybacks(R.raw.bell1).size()
				+ sounds(activity).getResourcePlaybacks(R.raw.bell2).size();
	}

	/** Sends an accelerometer sample with every axis at value. */
	private void send(float value) {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {value, value, value}).setTimestamp(1).build());
	}

	/** Sends a sample a little over 100 ms after the last. */
	private void sample(float value) throws InterruptedException {
		Thread.sleep(150);
		send(value);
	}

	/** Shakes once after a rest longer than the 600 ms bell gap; returns the bells that rang. */
	private int shake(MainActivity activity) throws InterruptedException {
		int before = bells(activity);
		// 500 ms here plus 150 ms in sample(0) puts the first sample 650 ms after anything
		// earlier, past the 600 ms bell gap; the 20 follows 150 ms later.
		Thread.sleep(500);
		sample(0);
		sample(20);
		return bells(activity) - before;
	}

	private static SharedPreferences settings(Context context) {
		return context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
	}

	@Test
	public void launchShowsTheScreenWithSavedSettingsSensorBannerAndLock() {
		MainActivity activity = launch().get();
		// Index-aligned with words: views[i] must show words[i].
		int[] views = {R.id.shameBtn, R.id.bell1Btn, R.id.bell2Btn, R.id.motionCheckbox, R.id.screenCheckbox};
		int[] words = {R.string.shame, R.string.bell1, R.string.bell2, R.string.motion, R.string.screen};
		Typeface font = Typeface.createFromAsset(activity.getAssets(), "castellar.ttf");
		for (int i = 0; i < views.length; i++) {
			TextView view = activity.findViewById(views[i]);
			assertEquals(activity.getString(words[i]), view.getText().toString());
			assertEquals(font, view.getTypeface());
		}
		// Both boxes start checked when nothing has been saved yet.
		assertTrue(((CheckBox) activity.findViewById(R.id.motionCheckbox)).isChecked());
		assertTrue(((CheckBox) activity.findViewById(R.id.screenCheckbox)).isChecked());
		// Exactly one listener is registered once the activity has resumed.
		assertEquals(1, sensors.getListeners().size());
		RelativeLayout layout = activity.findViewById(R.id.mainlayout);
		// The banner is expected as the layout's last child, pinned to the bottom.
		AdView banner = (AdView) layout.getChildAt(layout.getChildCount() - 1);
		assertTrue(((RelativeLayout.LayoutParams) banner.getLayoutParams())
				.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM) != 0);
		assertTrue(activity.mWakeLock.isHeld());
	}

	@Test
	public void shamePlaysEachOfTheThreeShameSounds() {
		MainActivity activity = launch().get();
		// Sixty clicks make it very likely that all three shame sounds appear; the total of 60
		// means each click plays exactly one of them.
		for (int i = 0; i < 60; i++) {
			activity.findViewById(R.id.shameBtn).performClick();
		}
		int played = 0;
		for (int sound : new int[] {R.raw.shame1, R.raw.shame2, R.raw.shame3}) {
			assertTrue(sounds(activity).wasResourcePlayed(sound));
			played += sounds(activity).getResourcePlaybacks(sound).size();
		}
		assertEquals(60, played);
		assertEquals(0, bells(activity));
	}

	@Test
	public void bellButtonsPlayTheirOwnBell() {
		MainActivity activity = launch().get();
		activity.findViewById(R.id.bell1Btn).performClick();
		assertTrue(sounds(activity).wasResourcePlayed(R.raw.bell1));
		assertFalse(sounds(activity).wasResourcePlayed(R.raw.bell2));
		activity.findViewById(R.id.bell2Btn).performClick();
		assertEquals(1, sounds(activity).getResourcePlaybacks(R.raw.bell2).size());
	}

	@Test
	public void shakeRingsOneBellWithinItsGates() throws InterruptedException {
		MainActivity activity = launch().get();
		sample(0);
		// Sent at once after the 0, inside the 100 ms gate, so it is ignored.
		send(20);
		assertEquals("a sample within 100 ms of the last", 0, bells(activity));
		// 150 ms later a jump from 0 to 20 on every axis rings a bell.
		sample(20);
		assertEquals(1, bells(activity));
		sample(0);
		assertEquals("a second bell within 600 ms", 1, bells(activity));
		// 600 ms plus 150 ms puts this sample 750 ms after the bell, clear of the gap, yet a
		// change of 0.5 is too small to ring.
		Thread.sleep(600);
		sample(0.5f);
		assertEquals("a gentle move", 1, bells(activity));
		sample(20);
		assertEquals(2, bells(activity));
		// With the screen reported off, a full shake rings nothing.
		shadowOf(context.getSystemService(PowerManager.class)).setIsScreenOn(false);
		assertEquals("screen off", 0, shake(activity));
	}

	@Test
	public void motionSettingIsSavedAndTurnsTheShakeBellOffAndOn() throws InterruptedException {
		MainActivity activity = launch().get();
		CheckBox motion = activity.findViewById(R.id.motionCheckbox);
		motion.performClick();
		// The default true means a false result proves the click wrote the setting.
		assertFalse(settings(activity).getBoolean("motion", true));
		assertEquals(0, shake(activity));
		// A fresh launch reads the saved false.
		assertFalse(((CheckBox) launch().get().findViewById(R.id.motionCheckbox)).isChecked());
		motion.performClick();
		assertTrue(settings(activity).getBoolean("motion", false));
		assertEquals(1, shake(activity));
	}

	@Test
	public void screenSettingIsSavedAndHoldsTheLockOnlyWhenOn() {
		MainActivity activity = launch().get();
		activity.findViewById(R.id.screenCheckbox).performClick();
		assertFalse(settings(activity).getBoolean("screen", true));
		// Turning the setting off releases the held lock.
		assertFalse(activity.mWakeLock.isHeld());
		MainActivity next = launch().get();
		CheckBox screen = next.findViewById(R.id.screenCheckbox);
		assertFalse(screen.isChecked());
		// Launching with the setting off leaves mWakeLock null; the lock is only created once the
		// box is checked, as the next click shows.
		assertNull(next.mWakeLock);
		screen.performClick();
		assertTrue(settings(next).getBoolean("screen", false));
		assertTrue(next.mWakeLock.isHeld());
	}

	@Test
	public void optionsMenuHandlesSettings() {
		MainActivity activity = launch().get();
		// True means the activity handled the settings menu item.
		assertTrue(activity.getWindow().performPanelIdentifierAction(
				Window.FEATURE_OPTIONS_PANEL, R.id.action_settings, 0));
	}

	@Test
	public void pauseStopsTheSensorAndLockUntilResumeAndCloseReleasesTheLock() throws InterruptedException {
		ActivityController<MainActivity> controller = launch();
		MainActivity activity = controller.get();
		// Pausing removes the listener and releases the lock, so a shake then rings nothing.
		controller.pause();
		assertEquals(0, sensors.getListeners().size());
		assertFalse(activity.mWakeLock.isHeld());
		assertEquals(0, shake(activity));
		// Resuming restores both the listener and the lock.
		controller.resume();
		assertEquals(1, sensors.getListeners().size());
		assertTrue(activity.mWakeLock.isHeld());
		assertEquals(1, shake(activity));
		// After destroy the lock must not stay held.
		controller.pause().stop().destroy();
		assertFalse(activity.mWakeLock.isHeld());
	}
}
