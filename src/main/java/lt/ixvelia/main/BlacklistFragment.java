/*
 * Shows the user's blacklist of foreign phone numbers as a list, and lets the user add entries
 * from the system contact picker or remove them with a per-row button. Both add paths start the
 * picker with request code 1. onActivityResult then checks the picked number and inserts it into
 * CallDatabase. BlacklistAdapter renders the rows, and RemoveClickListener deletes the row it
 * belongs to. Because the adapter never requeries on its own, each insert or delete is followed by
 * changeCursor with a fresh getBlacklist() cursor.
 */
package lt.ixvelia.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import lt.ixvelia.b.CallDatabase;
import lt.ixvelia.b.Utils;
import lt.ixvelia.glober.R;

public class BlacklistFragment extends com.actionbarsherlock.app.SherlockListFragment implements OnClickListener
{
	/**
	 * Set in onAttach and cleared in onDetach. The menu, result and remove handlers all
	 * dereference it, so they depend on the fragment being attached when they run.
	 */
	com.actionbarsherlock.app.SherlockFragmentActivity host = null;
	BlacklistAdapter adapter = null;
	/**
	 * One holder is created per inflated row and stored with setTag. bindView can then reuse the
	 * looked-up views, and the row's remove listener can read the same views later.
	 */
	class BlacklistViewHolder
	{
		TextView nameView;
		TextView numberView;
		ImageButton removeButton;

		private BlacklistViewHolder()
		{
		}
	}
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		host = (com.actionbarsherlock.app.SherlockFragmentActivity)activity;
	}
	@Override
	public void onDetach()
	{
		super.onDetach();
		host = null;
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the adapter field across configuration changes, so
		// onActivityCreated does not query the blacklist again.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.blacklist, container, false);
		TextView emptyDetails = (TextView)v.findViewById(R.id.empty_details);
		emptyDetails.setTypeface(Utils.getRobotoCondensedRegular(getActivity()));
		TextView emptyTitle = (TextView)v.findViewById(R.id.empty_title);
		emptyTitle.setTypeface(Utils.getRobotoCondensedBold(getActivity()));
		Button addButton = (Button)v.findViewById(R.id.add_button);
		addButton.setTypeface(Utils.getRobotoCondensedRegular(getActivity()));
		addButton.setOnClickListener(this);
		return v;
	}
	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater)
	{
		inflater.inflate(R.menu.blacklist, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
	{
		boolean toReturn = true;
		switch (item.getItemId())
		{
		case android.R.id.home:
			host.finish();
			host.overridePendingTransition(R.anim.anim_left_finish, R.anim.anim_right_finish);
			toReturn = true;
			break;
		// Starts the same picker request as the empty-state add button in onClick. Both share
		// request code 1, so one branch of onActivityResult serves both.
		case R.id.action_add:
			Intent intent = new Intent(Intent.ACTION_PICK, CommonDataKinds.Phone.CONTENT_URI);
			startActivityForResult(intent, 1);
			host.overridePendingTransition(R.anim.anim_right_start, R.anim.anim_left_start);
			break;
		default:
			toReturn = super.onOptionsItemSelected(item);
		}
		return toReturn;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only picks that come back with request code 1 and RESULT_OK are handled. A cancelled
		// pick is ignored.
		if ((requestCode == 1) && (resultCode == Activity.RESULT_OK))
		{
			// The picked URI ends in the Phone row's _ID, which is queried again to read that
			// row's display name and number.
			String phoneId = data.getData().getLastPathSegment();
			Cursor cursor = host.getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI, null, CommonDataKinds.Phone._ID + " = ?", new String[] {phoneId}, null);
			// The entry is added only if exactly one row matches. The cursor is closed afterwards
			// whatever the outcome.
			if ((cursor.getCount() == 1) && (cursor.moveToFirst()))
			{
				String name = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME));
				String phoneNumber = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER));
				// Checks run in order: the number must be foreign, then its whitespace-stripped
				// form must not already be blacklisted, and only then is it inserted.
				if (!Utils.isForeignNumber(phoneNumber))
				{
					Toast.makeText(host, host.getString(R.string.error_only_foreign), Toast.LENGTH_LONG).show();
				}
				else if (CallDatabase.getInstance(host).isBlacklisted(phoneNumber.replaceAll("\\s+", "")))
				{
					Toast.makeText(host, host.getString(R.string.error_already_added), Toast.LENGTH_LONG).show();
				}
				else
				{
					CallDatabase.getInstance(host).insertBlacklistEntry(name, phoneNumber);
					// changeCursor closes the previous cursor. adapter must already exist, since
					// it is created only in onActivityCreated().
					adapter.changeCursor(CallDatabase.getInstance(host).getBlacklist());
				}
			}
			cursor.close();
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		host.setTitle(host.getString(R.string.activity_blacklist));
		host.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Null only on the first creation. A retained instance keeps its adapter and cursor.
		if (adapter == null)
		{
			Cursor cursor = CallDatabase.getInstance(host).getBlacklist();
			adapter = new BlacklistAdapter(host, cursor);
			setListAdapter(adapter);
		}
	}
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.add_button:
			Intent intent = new Intent(Intent.ACTION_PICK, CommonDataKinds.Phone.CONTENT_URI);
			startActivityForResult(intent, 1);
			host.overridePendingTransition(R.anim.anim_right_start, R.anim.anim_left_start);
			break;
		default:
		}
	}
	/**
	 * A row's view can be recycled for another entry, but bindView writes the new entry into this
	 * same holder. Reading the text at click time therefore deletes whatever entry the row
	 * currently shows, matched by both name and number.
	 */
	private class RemoveClickListener implements OnClickListener
	{
		final BlacklistViewHolder holder;
		
		RemoveClickListener(BlacklistViewHolder holder)
		{
			this.holder = holder;
		}
		@Override
		public void onClick(View v)
		{
			String name = holder.nameView.getText().toString();
			String number = holder.numberView.getText().toString();
			
			CallDatabase.getInstance(host).deleteBlacklistEntry(name, number);
			// Requeries so the deleted row disappears, because the adapter was built without
			// auto-requery.
			adapter.changeCursor(CallDatabase.getInstance(host).getBlacklist());
		}
	}
	class BlacklistAdapter extends CursorAdapter
	{
		private LayoutInflater inflater;
		
		BlacklistAdapter(Context context, Cursor cursor)
		{
			// autoRequery is false, so database changes show only after an explicit changeCursor
			// call.
			super(context, cursor, false);
			inflater = LayoutInflater.from(context);
		}
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			View view = null;
			view = inflater.inflate(R.layout.blacklist_item, parent, false);
			final BlacklistViewHolder holder = new BlacklistViewHolder();
			holder.nameView = (TextView)view.findViewById(R.id.name);
			holder.numberView = (TextView)view.findViewById(R.id.number);
			holder.removeButton = (ImageButton)view.findViewById(R.id.remove_button);
			
			OnClickListener listener = new RemoveClickListener(holder);
			holder.removeButton.setOnClickListener(listener);
			
			holder.nameView.setTypeface(Utils.getRobotoCondensedRegular(getActivity()));
			holder.numberView.setTypeface(Utils.getRobotoCondensedRegular(getActivity()));
			
			view.setTag(holder);
			return view;
		}
		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			BlacklistViewHolder holder = (BlacklistViewHolder)view.getTag();
			// Reads the fullname and phonenumber columns of the getBlacklist() cursor, the same
			// values that RemoveClickListener later passes back for deletion.
			String name = cursor.getString(cursor.getColumnIndex("fullname"));
			holder.nameView.setText(name);
			String number = cursor.getString(cursor.getColumnIndex("phonenumber"));
			holder.numberView.setText(number);
		}
	}
}
