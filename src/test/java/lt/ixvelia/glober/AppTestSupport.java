/*
 * Helpers shared by the Robolectric tests: one rebuilds the CallDatabase singleton on the current
 * test's Application, the other reads which font asset a text view was styled with.
 */
package lt.ixvelia.glober;

import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;

import java.lang.reflect.Field;

import lt.ixvelia.b.CallDatabase;

/** Each test gets a new Application: the database singleton must follow it. */
public final class AppTestSupport {

  private AppTestSupport() {
  }

  /**
   * Clears the private static INSTANCE by reflection so that getInstance builds a new database on
   * the current Application. Call it in setUp before anything reaches the database, or the
   * previous test's instance and rows carry over.
   */
  public static CallDatabase resetDatabase() throws Exception {
    Field instance = CallDatabase.class.getDeclaredField("INSTANCE");
    instance.setAccessible(true);
    instance.set(null, null);
    return CallDatabase.getInstance(RuntimeEnvironment.getApplication());
  }

  /** The asset a text view's typeface was made from. */
  public static String font(TextView view) {
    // Robolectric's shadow typeface keeps the asset path it was created from as its family name.
    ShadowLegacyTypeface typeface = Shadow.extract(view.getTypeface());
    return typeface.getFontDescription().getFamilyName();
  }
}
