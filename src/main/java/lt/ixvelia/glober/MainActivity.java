/*
 * Entry screen that branches on CallDatabase.isFirstTime(). On a first run it hides the action
 * bar, shows a three-page intro pager with an icon indicator, and starts ContactSyncTask in the
 * background. Otherwise it hosts MainFragment as the whole content. ContactSyncTask uses the
 * phone-lookup helpers to check for the service-number contact and the batch writer to keep it
 * under the current name. recreate() adds a restart path for platforms older than Honeycomb.
 */
package lt.ixvelia.glober;

import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.viewpagerindicator.IconPageIndicator;

import java.util.ArrayList;

import lt.ixvelia.main.IntroFragment;
import lt.ixvelia.main.MainFragment;
import lt.ixvelia.b.CallDatabase;
import lt.ixvelia.b.Utils;

public class MainActivity extends SherlockFragmentActivity {

	private ViewPager pager = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The pager is only created on this branch, so getPager() returns null whenever
		// MainFragment is shown.
		if(CallDatabase.getInstance(this).isFirstTime())
		{
			getSupportActionBar().hide();
			// Contact checks and writes run off the UI thread while the intro layout is set up
			// below.
			Utils.executeAsyncTask(new ContactSyncTask(), new Void[0]);
			
			setContentView(R.layout.main);
			pager = (ViewPager) findViewById(R.id.pager);
			pager.setAdapter(new IntroPagerAdapter(super.getSupportFragmentManager()));
			IconPageIndicator indicator = (IconPageIndicator)findViewById(R.id.indicator);
			indicator.setViewPager(pager);
			
		}
		else
		{			
			// On re-creation the fragment manager restores the earlier MainFragment, so it is
			// added only into an empty container.
			if(super.getSupportFragmentManager().findFragmentById(android.R.id.content) == null)
			{
				super.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MainFragment()).commit();				
			}
		
		}
	}

	
	/**
	 * Inserts one device-local contact, with null account type and name, holding the current
	 * display name and the service number as a mobile phone, all in a single applyBatch call.
	 */
	private void addContact()
	{
		String newDisplayName = getString(R.string.contact_name);

		ArrayList<ContentProviderOperation> op_list = new ArrayList<ContentProviderOperation>();
		// Always 0 here; the data rows below back-reference it, so they attach to the raw contact
		// id created by the first operation of the same batch.
		int rawContactInsertIndex = op_list.size();
		op_list.add(ContentProviderOperation
				.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
				.build());
		if (newDisplayName != null) {
			op_list.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID,
							rawContactInsertIndex)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
									.withValue(
											ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
											newDisplayName).build());
		}

		op_list.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
						rawContactInsertIndex)
				.withValue(
						ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(
						ContactsContract.CommonDataKinds.Phone.NUMBER,
						"+15555550123")
						.withValue(
								ContactsContract.CommonDataKinds.Phone.TYPE,
								ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
								.build());
		
		try {
			// The back references resolve only because all operations run in one batch. Any
			// exception is logged and swallowed, so the caller cannot tell whether the insert
			// happened.
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, op_list);
		} catch(Exception e)
		{
			Log.e("Glober", "error adding contact", e);
		}
	}

	/**
	 * Looks up every contact matching the service number and deletes, by lookup key, each one
	 * whose display name equals the old contact name ignoring case. Contacts with other names are
	 * kept, and the cursor is closed on every path.
	 */
	private void removeContact()
	{
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode("+15555550123"));
	    Cursor c =
	            getContentResolver().query(
	            		uri, null, null, null, null);
	    try
	    {
	    if (c != null && c.moveToFirst()) {
	        do {
	        	String name = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
	        	if(name.equalsIgnoreCase(getString(R.string.contact_name_old)))
	        	{
		            String lookupKey = c.getString(c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
		            Uri uri2 = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
		            getContentResolver().delete(uri2, null, null);
	        	}
	        } while (c.moveToNext());
	    }
	    }catch(Exception e)
	    {
	    	Log.e("Glober", "error removing contact", e);
	    } finally
	    {
	    	if(c!=null)
	    		c.close();
	    }
	}
	
	/**
	 * Reads only the first phone-lookup match and compares its name case-sensitively. So a
	 * differently cased name, or the right name on a later match, returns false.
	 */
	private boolean hasContactWithName(String number, String name)
	{
		String contactName = null;
		Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = getContentResolver().query(contactUri, new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
		if(cursor!=null && cursor.moveToFirst()) 
		{
			contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
		}
		if(cursor != null && !cursor.isClosed())
			cursor.close();
		return contactName != null && contactName.equals(name);
	}
	
	/**
	 * True when the phone lookup returns at least one row, whatever the contact's name.
	 */
	private boolean hasContact(String number)
	{
		boolean found = false;
		Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		
		Cursor cursor = getContentResolver().query(contactUri, new String[] {ContactsContract.PhoneLookup.NUMBER}, null, null, null);
		if(cursor!=null && cursor.moveToFirst()) 
		{
			found = true;
		}
		
		if(cursor != null)
			cursor.close();
		return found;
	}

	// Adds the service contact, or replaces it when it carries an outdated name
	private class ContactSyncTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * With no match the contact is added. If the first match has a name other than the current
		 * one, old-named entries are removed and a fresh contact is added. If it already has the
		 * current name, nothing changes.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			
			CallDatabase.getInstance(MainActivity.this).warmUp();

			if(!hasContact("+15555550123"))
			{
				addContact();
			} 
			else 
			{
				if(!hasContactWithName("+15555550123", getString(R.string.contact_name)))
				{
					removeContact();
					addContact();
				}
			}

			return null;
		}
	}
	
	/**
	 * Intro pages 0 to 2, each an IntroFragment for its position, all using the same indicator
	 * icon.
	 */
	private class IntroPagerAdapter extends FragmentPagerAdapter implements com.viewpagerindicator.IconPagerAdapter {

        public IntroPagerAdapter(FragmentManager fm) {
        	super(fm);
        }

		@Override
		public Fragment getItem(int pos) {
			return IntroFragment.newInstance(pos);
		}

		@Override
		public int getIconResId(int index) {
			return R.drawable.intro_indicator;
		}

		@Override
		public int getCount() {
			return 3;
		}

	}

	public ViewPager getPager()
	{
		return pager;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void recreate() {
		// Activity.recreate() exists only from Honeycomb (API 11), so older versions restart by
		// finishing and starting the same intent.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	        finish();
	        startActivity(getIntent());
	    } 
	    else
	    {
	        super.recreate();
	    }
	}

}
