/*
 * Lists logged calls from CallDatabase, one row per call showing name, country, date and duration.
 * The fragment is retained, so its adapter and cursor outlive configuration changes. The
 * database's refresh flag decides when the cursor is replaced: it is cleared after the first load,
 * and onResume requeries only when the flag is set. onDestroy releases the cursor.
 */
package lt.ixvelia.main;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import lt.ixvelia.b.CallDatabase;
import lt.ixvelia.b.Utils;
import lt.ixvelia.glober.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CallLogFragment extends com.actionbarsherlock.app.SherlockListFragment
{
	private com.actionbarsherlock.app.SherlockFragmentActivity host = null;
	private CallLogAdapter adapter = null;
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Stored so the lifecycle and menu methods can reach the activity's action bar and the
		// database. It is cleared again in onDetach.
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
		// With the instance retained, onActivityCreated finds the adapter already built after a
		// rotation and skips the query.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.call_log, container, false);
		
		TextView emptyTitle = (TextView)v.findViewById(R.id.empty_title);
		emptyTitle.setTypeface(Utils.getRobotoCondensedBold(getActivity()));
		TextView emptyDetails = (TextView)v.findViewById(R.id.empty_details);
		emptyDetails.setTypeface(Utils.getRobotoCondensedRegular(getActivity()));
		
		return v;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		host.setTitle(host.getString(R.string.activity_call_log));
		host.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		if(adapter==null)
		{
			Cursor cursor = CallDatabase.getInstance(host).getCallLog();
			adapter = new CallLogAdapter(host, cursor);
			setListAdapter(adapter);
			// Clearing the flag after the first load stops onResume() from immediately querying the same
			// data again.
			CallDatabase.getInstance(host).setRefreshNeeded(false);
		}
	}
	@Override
	public void onResume()
	{
		super.onResume();
		// Requery only when flagged. changeCursor closes the old cursor. adapter is assumed
		// non-null because onActivityCreated() created it.
		if(CallDatabase.getInstance(host).isRefreshNeeded())
		{
			Cursor cursor = CallDatabase.getInstance(host).getCallLog();
			adapter.changeCursor(cursor);
			CallDatabase.getInstance(host).setRefreshNeeded(false);
		}
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// changeCursor(null) closes the cursor the adapter holds.
		adapter.changeCursor(null);
	}
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
	{
		boolean toReturn = true;
		// Only the home button is handled. It closes the activity with the finish animation, and
		// any other item goes to the superclass.
		switch(item.getItemId())
		{
		case android.R.id.home:
			host.finish();
			host.overridePendingTransition(R.anim.anim_left_finish, R.anim.anim_right_finish);
			toReturn = true;
			break;
		default:
			toReturn = super.onOptionsItemSelected(item);
		}
		return toReturn;
	}
	private class CallLogAdapter extends CursorAdapter
	{
		private LayoutInflater inflater;
		
		CallLogAdapter(Context context, Cursor cursor)
		{
			// autoRequery is false, so new calls appear only through the refresh flag checked in
			// onResume.
			super(context, cursor, false);
			inflater = LayoutInflater.from(context);
		}
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			View view = null;
			
			view = inflater.inflate(R.layout.call_log_item, parent, false);
			// The holder is stored with setTag so that bindView can fill the four text views
			// without looking them up again.
			CallLogViewHolder viewHolder = new CallLogViewHolder();
			
			viewHolder.nameView = (TextView) view.findViewById(R.id.name);
			viewHolder.countryView = (TextView) view.findViewById(R.id.country);
			viewHolder.dateView = (TextView) view.findViewById(R.id.date);
			viewHolder.durationView = (TextView) view.findViewById(R.id.duration);
			
			viewHolder.nameView.setTypeface(Utils.getRobotoCondensedRegular(getActivity()));
			viewHolder.countryView.setTypeface(Utils.getRobotoCondensedRegular(getActivity()));
			viewHolder.dateView.setTypeface(Utils.getRobotoCondensedRegular(getActivity()));
			viewHolder.durationView.setTypeface(Utils.getRobotoCondensedRegular(getActivity()));
			
			view.setTag(viewHolder);
			return view;
		}
		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			CallLogViewHolder viewHolder = (CallLogViewHolder)view.getTag();
			viewHolder.nameView.setText(cursor.getString(cursor.getColumnIndex("fullname")));
			// The country value is wrapped in parentheses, so a value X shows as "(X)".
			viewHolder.countryView.setText("("+cursor.getString(cursor.getColumnIndex("country"))+")");
			// Date reads this value as milliseconds since the epoch. The pattern below renders it
			// in the device's default time zone as year-month-day and hours:minutes.
			long unixTime = cursor.getLong(cursor.getColumnIndex("date"));
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String date = df.format(new Date(unixTime));
			viewHolder.dateView.setText(date);
			long duration = cursor.getLong(cursor.getColumnIndex("duration"));
			// The text is the duration string resource, then the formatted duration, then a
			// period.
			viewHolder.durationView.setText(context.getString(R.string.duration)+Utils.formatDuration(duration)+".");
		}
		private class CallLogViewHolder
		{
			TextView nameView;
			TextView countryView;
			TextView dateView;
			TextView durationView;
		}
		
	}
}
