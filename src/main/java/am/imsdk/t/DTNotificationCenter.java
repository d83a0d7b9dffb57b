/*
 * A process-wide map from key to a list of observers. Adding and removing are locked. A post
 * copies the key's list under the lock and calls each java.util.Observer outside it, with a null
 * Observable and the data, so changes made during a post take effect from the next post.
 */
package am.imsdk.t;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observer;

/**
 * Observers by key. A post runs the key's observers at once, in the poster's thread; they may
 * add or remove observers while they run.
 */
public final class DTNotificationCenter {
	private static final DTNotificationCenter sInstance = new DTNotificationCenter();
	private final HashMap<String, ArrayList<Observer>> mObservers = new HashMap<>();

	public static DTNotificationCenter getInstance() {
		return sInstance;
	}

	public synchronized void addObserver(String key, Observer observer) {
		// The same observer added twice is called twice per post.
		mObservers.computeIfAbsent(key, k -> new ArrayList<>()).add(observer);
	}

	public synchronized void removeObservers(String key) {
		// Drops every observer of the key at once.
		mObservers.remove(key);
	}

	public synchronized void removeObserver(String key, Observer observer) {
		ArrayList<Observer> observers = mObservers.get(key);
		if (observers != null) {
			// Removes only the first occurrence, and the possibly empty list stays in the map.
			observers.remove(observer);
		}
	}

	public void postNotification(String key) {
		postNotification(key, null);
	}

	public void postNotification(String key, Object data) {
		ArrayList<Observer> observers;
		synchronized (this) {
			observers = mObservers.get(key);
			// Posting to a key nobody observes does nothing.
			if (observers == null) {
				return;
			}
			observers = new ArrayList<>(observers);
		}
		for (Observer observer : observers) {
			observer.update(null, data);
		}
	}
}
