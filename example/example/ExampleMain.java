/*
 * Drives ExampleActivity through one Robolectric test and prints the result. It brings up the
 * server on port 9400 and builds the activity. It then keeps draining the main looper until the
 * flow fails, two chat rows exist, or 15 s pass. texts flattens each row's views into one
 * printable line.
 */
package example;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import imserver.IMServerStandIn;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs ExampleActivity under Robolectric (the Android host) against the IM server stand-in on
 * 127.0.0.1:9400, starting it when none runs, and prints what happened and the rows the chat
 * list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain {
	@Test
	public void run() throws Exception {
		try {
			new IMServerStandIn(9400).start();
			System.out.println("started the IM server stand-in on 127.0.0.1:9400");
		} catch (IOException e) {
			System.out.println("using the IM server stand-in already on 127.0.0.1:9400");
		}
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			// SDK callbacks arrive as posts to the main looper, so unless the looper is idled
			// here, log and chatView never change.
			ShadowLooper.idleMainLooper();
			if (activity.log.toString().contains("failure") || activity.chatView != null && activity.chatView.getAdapter().getCount() >= 2) {
				break;
			}
		}
		activity.log.forEach(System.out::println);
		ListAdapter rows = activity.chatView == null ? null : activity.chatView.getAdapter();
		// rows is null when login never succeeded, and then the loop prints nothing.
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			System.out.println("row " + i + ":" + texts(rows.getView(i, null, activity.chatView)));
		}
	}

	/** The texts a row shows, in layout order, after the side of its bubble. */
	private static String texts(View view) {
		// Recursive: a right bubble holding a TextView that reads Hello gives " right: [Hello]".
		// Hidden views and empty texts add nothing.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			String text = ((TextView)view).getText().toString();
			return text.isEmpty() ? "" : " [" + text + "]";
		}
		String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
		StringBuilder texts = new StringBuilder(name.equals("im_left") ? " left:" : name.equals("im_right") ? " right:" : "");
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) {
			texts.append(texts(((ViewGroup)view).getChildAt(i)));
		}
		return texts.toString();
	}
}
