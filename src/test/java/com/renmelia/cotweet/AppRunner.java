/*
 * Runs app activities under Robolectric the way the system would, for tests. It keeps its own back
 * stack of activity controllers, and a parallel list of the requests that started them. Every call
 * that waits drives the app through step(). Each step advances the main looper, then either builds
 * the activity the top one started or removes a finishing top activity and returns its result to
 * the one below. Between steps it sleeps briefly, so request threads can deliver their answers.
 */
package com.renmelia.cotweet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import com.renmelia.cotweet.api.requests.Request;

import stubserver.StubServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app under Robolectric as the system would: starts the activities that the app starts,
 * hands results back to the activity that asked for them, and lets the main looper and the
 * request threads run.
 */
public class AppRunner {
	/**
	 * Controllers in start order, top last; never empty once a runner has pushed its first
	 * activity, since pop() runs only while more than one remains.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/**
	 * Parallel to stack, same index: the request that started each activity. Entries are added and
	 * removed together with their controllers; requestCode -1 marks a plain start with no result.
	 */
	private final List<IntentForResult> requests = new ArrayList<>();

	/** Starts the server stand-in with its seed state and points the app at it over plain HTTP. */
	public static void useStandIn() {
		// Runs before the reset, so threads from an earlier test cannot write into the fresh
		// server state or the re-initialised app.
		finishEarlierRequests();
		StubServer.start();
		StubServer.reset();
		// commit() writes synchronously, so the preference is stored before init() runs below.
		PreferenceManager.getDefaultSharedPreferences(SocialEngageApplication.getInstance()).edit()
				.putBoolean("cotweetUsesSecureConnection", false).commit();
		SocialEngageApplication.getInstance().init();
	}

	/**
	 * Lets requests that an earlier test left running end, and runs their answers, so that they
	 * cannot reach this test's app.
	 */
	private static void finishEarlierRequests() {
		// Only threads alive at this moment are joined, each for at most ten seconds.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof Request) {
				try {
					thread.join(10000);
				} catch (InterruptedException e) {
					// Restores the interrupt flag that join cleared, and moves on to the next
					// thread.
					Thread.currentThread().interrupt();
				}
			}
		}
		// Runs whatever the finished threads posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		// Each call takes one pending start off the application's queue; the loop drains them so
		// this runner never sees them.
		while (shadowOf(SocialEngageApplication.getInstance()).getNextStartedActivityForResult() != null) {
			// started by an earlier test's activities
		}
	}

	/** Saves credentials as a returning user's, as Login does after signing in. */
	public static void saveCredentials(String email, String password) {
		PreferenceManager.getDefaultSharedPreferences(SocialEngageApplication.getInstance()).edit()
				.putString("cotweetUsername", email).putString("cotweetPassword", password).commit();
	}

	/** Signs in with the seed account's saved credentials and waits for the inbox. */
	public static AppRunner signedIn() {
		useStandIn();
		saveCredentials(StubServer.seedEmail(), StubServer.seedPassword());
		// Loading is expected to lead on to Messages by itself; waitFor fails after ten seconds if
		// it doesn't.
		AppRunner app = launch(Loading.class);
		app.waitFor(Messages.class);
		return app;
	}

	public static AppRunner launch(Class<? extends Activity> activity) {
		return launch(activity, null);
	}

	/**
	 * A null intent builds the activity without one. The request gets code -1, so finishing this
	 * bottom activity hands nothing back.
	 */
	public static AppRunner launch(Class<? extends Activity> activity, Intent intent) {
		AppRunner runner = new AppRunner();
		runner.push(activity, intent);
		return runner;
	}

	public Activity current() {
		// Throws if the stack is empty; push() always adds, so this happens only on a runner that
		// was never launched.
		return stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T current(Class<T> type) {
		// Unchecked: a wrong type shows up as a ClassCastException where the caller uses the
		// result.
		return (T) current();
	}

	/** Runs the app for the given time: the main looper, started activities and finished ones. */
	public AppRunner run(long millis) {
		long end = System.currentTimeMillis() + millis;
		// do-while, so even a zero duration runs one step.
		do {
			step();
		} while (System.currentTimeMillis() < end);
		return this;
	}

	/** Runs the app until the given activity is on top, for at most ten seconds. */
	public <T extends Activity> T waitFor(Class<T> type) {
		long end = System.currentTimeMillis() + 10000;
		// A finishing activity stays on the stack until a later step pops it, so it does not count
		// as being on top.
		while (!type.isInstance(current()) || current().isFinishing()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("expected " + type.getSimpleName() + " but " + current().getClass().getSimpleName() + " is on top");
			}
			step();
		}
		return type.cast(current());
	}

	/** The message list on screen, once it holds messages. */
	public ListView messageList() {
		// Looked up once, in the activity on top now; waiting does not follow a later activity.
		ListView list = (ListView) current().findViewById(R.id.message_list);
		until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	/** Taps a row of the list as a user would, once it is scrolled into view. */
	public void tap(ListView list, int position) {
		list.setSelection(position);
		// setSelection only takes effect once layout runs, so steps are driven until the row is
		// between the first and last visible positions.
		until(() -> list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition());
		// Children are indexed from the first visible row: with rows 3 onward shown, position 5 is
		// child 2.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
	}

	/** Runs the app until the condition holds, for at most ten seconds. */
	public void until(java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met; on top: " + current().getClass().getSimpleName());
			}
			step();
		}
	}

	/**
	 * Advances at most one activity transition per call: a newly started activity wins over
	 * popping a finishing one.
	 */
	private void step() {
		// Moves the looper's clock 100 ms forward and runs everything due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		IntentForResult started = shadowOf(current()).getNextStartedActivityForResult();
		// A start without a component, such as a chooser, is taken off the queue and dropped here.
		// A test that wants such an intent must read it before the next step.
		if (started != null && started.intent.getComponent() != null) {
			push(classOf(started.intent), started);
		} else if (current().isFinishing() && stack.size() > 1) {
			pop();
		}
		try {
			// Real time for request threads, which do not run on the looper.
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Used for launches: code -1 makes pop() hand back no result.
	 */
	private void push(Class<? extends Activity> type, Intent intent) {
		push(type, new IntentForResult(intent, -1));
	}

	private void push(Class<? extends Activity> type, IntentForResult request) {
		Intent intent = request.intent;
		if (!stack.isEmpty()) {
			int top = stack.size() - 1;
			// Only the top is paused; the ones below were paused when they were covered.
			Activity below = stack.get(top).pause().get();
			// Like the system, a noHistory activity finishes when another starts over it, and
			// CLEAR_TOP finishes the target's instance in the stack and every activity above it.
			if (noHistory(below)) {
				below.finish();
			}
			// CLEAR_TOP searches from the top down for an instance of the new activity's class.
			// That instance and everything above it are finished, and a new instance is built
			// below, not reused.
			for (int i = top; i >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0; i--) {
				if (type.isInstance(stack.get(i).get())) {
					for (int j = i; j <= top; j++) {
						stack.get(j).get().finish();
					}
					break;
				}
			}
			// Removes finished activities from the top only, with their requests and without
			// handing back results. A finished one under a live one stays until it surfaces.
			while (!stack.isEmpty() && current().isFinishing()) {
				requests.remove(requests.size() - 1);
				stack.remove(stack.size() - 1).stop().destroy();
			}
		}
		ActivityController<? extends Activity> controller = intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent);
		// Like the system, an activity that finishes in onCreate is neither started nor resumed.
		controller.create();
		// An activity that finished in onCreate still goes on the stack; the next step pops it and
		// hands its result back.
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible();
		}
		stack.add(controller);
		requests.add(request);
	}

	private static boolean noHistory(Activity activity) {
		try {
			// Reads the activity's manifest flags; a missing entry fails the test.
			return (activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).flags & ActivityInfo.FLAG_NO_HISTORY) != 0;
		} catch (PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private void pop() {
		// Activity and request leave together, keeping the two lists aligned.
		ActivityController<? extends Activity> finished = stack.remove(stack.size() - 1);
		IntentForResult request = requests.remove(requests.size() - 1);
		// Taken before destroy, so the result code and data set by the finished activity are still
		// read from it.
		ShadowActivity shadow = shadowOf(finished.get());
		finished.pause().stop().destroy();
		ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
		// started with startActivity (no request code): no result to hand back
		if (request.requestCode >= 0) {
			// Passes the original request intent back, so the activity below receives the result
			// for its own request.
			shadowOf(below.get()).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
		}
		// Resumed only after the result is delivered, matching the system's order.
		below.resume();
	}

	/** The text of every TextView on screen, one a line. */
	public String visibleText() {
		StringBuilder text = new StringBuilder();
		collect(current().getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		// isShown is false if this view or any ancestor is hidden, so whole hidden subtrees are
		// skipped.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence s = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			if (s != null && s.length() > 0) {
				text.append(s).append('\n');
			} else if (hint != null) {
				text.append('[').append(hint).append("]\n");
			}
		}
		if (view instanceof ViewGroup) {
			// Depth-first in child order, so lines follow the view tree's order.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	/** Draws the screen into a PNG file. */
	public void png(String path) throws IOException {
		View decor = current().getWindow().getDecorView();
		// Bitmap.createBitmap rejects a zero width or height, which a view that was never laid out
		// has, so each side is at least 1 pixel.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			// PNG is lossless; the quality argument is ignored for it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
