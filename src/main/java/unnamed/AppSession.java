/*
 * Makes the single shared instance lazily, synchronized so concurrent first calls get the same
 * one; pause only sets its flag.
 */
package unnamed;

/** App-wide session state, shared by the screens. */
public class AppSession {

	private static AppSession instance;

	private boolean paused;

	public static synchronized AppSession getInstance() {
		if (instance == null) {
			instance = new AppSession();
		}
		return instance;
	}

	public void pause() {
		paused = true;
	}
}
