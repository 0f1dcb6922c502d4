/*
 * Application subclass whose only member is a package-visible analytics Tracker field, initially
 * null.
 */
package lt.ixvelia.glober;

import android.app.Application;

public class AnalyticsApplication extends Application {
	
	com.google.android.gms.analytics.Tracker tracker = null;
}
