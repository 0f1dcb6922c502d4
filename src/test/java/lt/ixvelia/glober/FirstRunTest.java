package lt.ixvelia.glober;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

  @Before
  public void setUp() throws Exception {
    AppTestSupport.resetDatabase();
  }

  @Test
  public void launcherStartsOnTheFirstIntroPage() {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("lt.ixvelia.glober", MainActivity.class.getName());
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

    assertFalse(activity.getSupportActionBar().isShowing());
    ViewPager pager = activity.getPager();
    assertNotNull(pager);
    assertEquals(3, pager.getAdapter().getCount());
    TextView text = (TextView) pager.findViewById(R.id.intro_main_text);
    assertEquals(activity.getString(R.string.intro_text1), text.getText().toString());
  }
}
