package lt.ixvelia.glober;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import lt.ixvelia.b.CallDatabase;

/** Each test gets a new Application: the database singleton must follow it. */
public final class AppTestSupport {

  private AppTestSupport() {
  }

  public static CallDatabase resetDatabase() throws Exception {
    Field instance = CallDatabase.class.getDeclaredField("INSTANCE");
    instance.setAccessible(true);
    instance.set(null, null);
    return CallDatabase.getInstance(RuntimeEnvironment.getApplication());
  }
}
