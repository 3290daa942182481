package com.mimenix.tournamental;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import com.mimenix.tournamental.util.ServiceHandleAlarm;
import com.parse.Parse;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import standins.StandIns;

/** Plays Android's part for the app: starts the stand-ins, launches the app and follows it */
public class AppHarness {

	/** The lifecycle of each activity started, to pause and resume it as Android would */
	static Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

	@Before
	public void startStandIns() throws Exception {
		controllers.clear();
		StandIns.start();
		StandIns.parse.pushes.clear();
	}

	/**
	 * Parse keeps static state between tests in one JVM: reset it as a new process would have it.
	 * Its eventually-queue may be made again by a background thread meanwhile, and may not close
	 * cleanly: the plug-ins are reset all the same.
	 */
	@After
	public void resetParse() throws Exception {
		Field eventuallyQueue = Parse.class.getDeclaredField("eventuallyQueue");
		eventuallyQueue.setAccessible(true);
		eventuallyQueue.set(null, null);
		try {
			invokeStatic(Parse.class, "destroy");
		} catch (InvocationTargetException e) {
			eventuallyQueue.set(null, null);
			Method getInstance = Class.forName("com.parse.ParseCorePlugins").getMethod("getInstance");
			getInstance.setAccessible(true);
			Object corePlugins = getInstance.invoke(null);
			Method reset = corePlugins.getClass().getDeclaredMethod("reset");
			reset.setAccessible(true);
			reset.invoke(corePlugins);
			invokeStatic(Class.forName("com.parse.ParsePlugins"), "reset");
		}
	}

	static void invokeStatic(Class<?> owner, String name) throws Exception {
		Method method = owner.getDeclaredMethod(name);
		method.setAccessible(true);
		method.invoke(null);
	}

	static ApplicationGlobals globals() {
		return (ApplicationGlobals) RuntimeEnvironment.getApplication();
	}

	/** Starts the launcher activity as Android does, and follows the activities it opens */
	static Activity launch(Intent intentLauncher) throws Exception {
		Activity activity = start(intentLauncher);
		Intent intentNext;
		while ((intentNext = shadowOf(activity).getNextStartedActivity()) != null && activity.isFinishing())
			activity = start(intentNext);
		return activity;
	}

	static Activity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		return launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	@SuppressWarnings("unchecked")
	static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> classActivity = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(classActivity, intent).setup();
		controllers.put(controller.get(), controller);
		idle();
		return controller.get();
	}

	/** Loads tournament number index of the served list as a user would, and returns the main screen */
	static ActivityMainNavigationDrawer loadTournament(int index) throws Exception {
		Activity main = launch();
		((ActivityMainNavigationDrawer) main).doSelectItem(0);
		idle();
		main.findViewById(R.id.buttonLoadTournament).performClick();
		Activity load = start(shadowOf(main).getNextStartedActivity());
		ListView list = (ListView) load.findViewById(R.id.listViewLoadTournamentButtons);
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > index);
		list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
		idleUntil(() -> shadowOf(load).peekNextStartedActivity() != null);
		return (ActivityMainNavigationDrawer) launch(shadowOf(load).getNextStartedActivity());
	}

	/** Opens a section of the main screen as a tap on its drawer item would */
	static View section(ActivityMainNavigationDrawer main, int position) {
		main.doSelectItem(position);
		idle();
		return main.findViewById(R.id.container);
	}

	/**
	 * Fires the app's newest alarm of that type as Android would: its broadcast reaches
	 * ReceiverAlarms, and the service that starts is run
	 */
	static void fireAlarm(String type) throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) globals().getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarmFound = null;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (type.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("AlarmType")))
				alarmFound = alarm;
		}
		alarms.fireAlarm(alarmFound);
		idle();
		runStartedService();
	}

	/** Runs the service the app last started, as Android would */
	static void runStartedService() {
		Robolectric.buildService(ServiceHandleAlarm.class, shadowOf(globals()).getNextStartedService()).create().startCommand(0, 1);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background downloads finish and their results reach the UI thread */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out waiting");
	}

	/** The text of every shown TextView below the view, one a line */
	static String text(View view) {
		StringBuilder text = new StringBuilder();
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			text.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				text.append(text(((ViewGroup) view).getChildAt(i)));
		}
		return text.toString();
	}

	static String text(Activity activity) {
		return text(activity.getWindow().getDecorView());
	}
}
