/*
 * Checks the info and rules screens: their fonts, the intent each info line starts, the clickable
 * links in the rules text, and that the home item finishes both screens. Started intents are read
 * from the shadow activity in the order they were started.
 */
package lt.ixvelia.glober;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static lt.ixvelia.glober.AppTestSupport.font;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

  /**
   * Clicks the view and returns the intent it started. The shadow drops that intent from its
   * queue, so consecutive calls each read their own click's intent.
   */
  private static Intent click(Activity activity, int id) {
    activity.findViewById(id).performClick();
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test
  public void infoLinesCallAndOpenPages() {
    InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
    // The title uses the bold condensed font and the how-to lines the regular one.
    assertEquals("fonts/RobotoCondensed-Bold.ttf", font((TextView) activity.findViewById(R.id.tv_info_title1)));
    assertEquals("fonts/RobotoCondensed-Regular.ttf", font((TextView) activity.findViewById(R.id.tv_howto1)));

    // The first line places a call to 555 straight away with ACTION_CALL. The next three open web
    // pages, and the last two open the same page.
    Intent call = click(activity, R.id.tv_howto1);
    assertEquals(Intent.ACTION_CALL, call.getAction());
    assertEquals(Uri.parse("tel:555"), call.getData());
    assertEquals(Uri.parse("http://www.operator.example/mano"), click(activity, R.id.tv_howto2).getData());
    Uri salons = Uri.parse("http://www.operator.example/privatiems/pagalba/salonai");
    assertEquals(salons, click(activity, R.id.tv_howto3).getData());
    assertEquals(salons, click(activity, R.id.tv_howto4).getData());

    assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void rulesShowTappableLinks() {
    RulesActivity activity = Robolectric.buildActivity(RulesActivity.class,
        new Intent().setClassName("lt.ixvelia.glober", RulesActivity.class.getName())).setup().get();
    TextView text = (TextView) activity.findViewById(R.id.rules_text);
    assertTrue(text.getText().toString().startsWith("Naudojimosi taisyklės"));
    assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
    // The rules text is a Spanned whose URL spans open their own URL. Clicking the first span must
    // start an intent whose data is that URL.
    URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
    assertTrue(links.length > 0);
    links[0].onClick(text);
    assertEquals(Uri.parse(links[0].getURL()), shadowOf(activity).getNextStartedActivity().getData());

    // The up arrow finishes the rules screen just as it does the info screen.
    assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
    assertTrue(activity.isFinishing());
  }
}
