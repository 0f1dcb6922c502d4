/*
 * Resolves the launcher activity through the package manager rather than naming a class. It then
 * starts that activity with the launcher intent and prints the visible text of its window to
 * standard output.
 */
package lt.ixvelia.glober;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: the README's start command. Starts the manifest's launcher activity the way the
 * phone's launcher does and prints the texts its first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(context.getPackageName());
    // The first activity answering MAIN/LAUNCHER in this package is taken; get(0) throws if the
    // manifest declares none.
    ResolveInfo info = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
    launcher.setClassName(context, info.activityInfo.name);
    // The class comes from the manifest entry, so the unchecked cast holds only if that class
    // extends Activity.
    @SuppressWarnings("unchecked")
    Class<? extends Activity> activityClass =
        (Class<? extends Activity>) Class.forName(info.activityInfo.name);
    Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
    System.out.println("Started " + info.activityInfo.name);
    print(activity.getWindow().getDecorView());
  }

  /**
   * Walks the view tree depth-first and prints each shown, non-empty TextView in layout order. A
   * view that is not shown, or has no part inside the window's visible area, is skipped together
   * with all its children.
   */
  private static void print(View view) {
    if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
      return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0)
      System.out.println(((TextView) view).getText());
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        print(((ViewGroup) view).getChildAt(i));
  }
}
