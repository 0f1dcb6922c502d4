/*
 * Drives MainActivity from a launcher intent through the first-run intro, and checks the service
 * contact that startup writes to the contacts provider. Each test resets the database so the
 * first-time flag is set again. ContactSyncTask then runs synchronously, so its batched operations
 * and deletions can be read from the shadow resolver as soon as the activity is up.
 */
package lt.ixvelia.glober;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.List;

import lt.ixvelia.b.CallDatabase;
import lt.ixvelia.main.MainFragment;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

  private static final String SERVICE_NUMBER = "+15555550123";

  @Before
  public void setUp() throws Exception {
    AppTestSupport.resetDatabase();
    // ContactSyncTask runs on the calling thread, so its work is done once the activity is up.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
  }

  /**
   * Builds the activity with the same MAIN/LAUNCHER intent the home screen sends, and setup()
   * takes it through create, start and resume.
   */
  private ActivityController<MainActivity> launch() {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("lt.ixvelia.glober", MainActivity.class.getName());
    return Robolectric.buildActivity(MainActivity.class, launcher).setup();
  }

  /**
   * FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>", so this
   * finds the page's fragment and then the view with the given id inside it. It throws
   * NullPointerException if that page is not attached.
   */
  private static TextView pageView(MainActivity activity, int page, int id) {
    return (TextView) activity.getSupportFragmentManager()
        .findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView().findViewById(id);
  }

  @Test
  public void introPagesLeadToTheMainScreen() {
    ActivityController<MainActivity> controller = launch();
    MainActivity activity = controller.get();

    // On first run the action bar is hidden and the pager holds three intro pages.
    assertFalse(activity.getSupportActionBar().isShowing());
    ViewPager pager = activity.getPager();
    assertEquals(3, pager.getAdapter().getCount());
    assertEquals(activity.getString(R.string.intro_text1),
        pageView(activity, 0, R.id.intro_main_text).getText().toString());

    // Each intro button moves the pager one page on. The last page's button carries the
    // intro_button1 text instead.
    pageView(activity, 0, R.id.intro_button).performClick();
    assertEquals(1, pager.getCurrentItem());
    pageView(activity, 1, R.id.intro_button).performClick();
    assertEquals(2, pager.getCurrentItem());
    TextView last = pageView(activity, 2, R.id.intro_button);
    assertEquals(activity.getString(R.string.intro_button1), last.getText().toString());

    // Clicking the last button and draining the main looper clears the first-time flag. After
    // that, the controller's activity shows its action bar and has MainFragment in the content
    // frame.
    last.performClick();
    shadowOf(Looper.getMainLooper()).idle();

    assertFalse(CallDatabase.getInstance(activity).isFirstTime());
    MainActivity recreated = controller.get();
    assertTrue(recreated.getSupportActionBar().isShowing());
    assertTrue(recreated.getSupportFragmentManager().findFragmentById(android.R.id.content)
        instanceof MainFragment);
  }

  /** The values of the n-th operation, the raw contact it refers to taken as id 7. */
  private static ContentValues values(List<ContentProviderOperation> ops, int n) {
    // Back references in the data rows point at the raw contact insert's result, so a one-element
    // result array whose URI ends in 7 resolves them. n is passed as the operation's own index.
    ContentProviderResult[] raw = {new ContentProviderResult(Uri.parse("content://x/7"))};
    return ops.get(n).resolveValueBackReferences(raw, n);
  }

  @Test
  public void serviceContactIsAddedWhenMissing() {
    MainActivity activity = launch().get();
    ShadowContentResolver resolver = shadowOf(activity.getContentResolver());

    // With no matching contact, the app batches three operations (the raw contact insert, the
    // display name row and the phone row) and deletes nothing.
    List<ContentProviderOperation> ops = resolver.getContentProviderOperations(ContactsContract.AUTHORITY);
    assertEquals(3, ops.size());
    assertEquals(ContactsContract.RawContacts.CONTENT_URI, ops.get(0).getUri());
    assertEquals(activity.getString(R.string.contact_name),
        values(ops, 1).getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
    assertEquals(SERVICE_NUMBER, values(ops, 2).getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
    assertTrue(resolver.getDeletedUris().isEmpty());
    // the database was opened and seeded on the way
    assertTrue(CallDatabase.getInstance(activity).getCountryForNumber("+4930123456") > 0);
  }

  @Test
  public void serviceContactUnderTheOldNameIsReplaced() {
    // A phone lookup for the service number returns one contact under the old name, with lookup
    // key key7.
    RoboCursor contact = new RoboCursor();
    contact.setColumnNames(Arrays.asList(ContactsContract.PhoneLookup.DISPLAY_NAME,
        ContactsContract.PhoneLookup.NUMBER, ContactsContract.Contacts.LOOKUP_KEY));
    contact.setResults(new Object[][]{{
        RuntimeEnvironment.getApplication().getString(R.string.contact_name_old), SERVICE_NUMBER, "key7"}});
    ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
    resolver.setCursor(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
        Uri.encode(SERVICE_NUMBER)), contact);

    // Launching deletes that contact through its lookup URI, then adds the full three-operation
    // contact anew.
    launch();

    assertEquals(Arrays.asList(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, "key7")),
        resolver.getDeletedUris());
    assertEquals(3, resolver.getContentProviderOperations(ContactsContract.AUTHORITY).size());
  }
}
