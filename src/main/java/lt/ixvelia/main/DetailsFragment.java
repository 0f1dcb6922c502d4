/*
 * Shows one page of per-country call statistics, with the page chosen by the position argument.
 * onCreate picks the period, queries CallDatabase and builds the adapter. Each row shows the total
 * minutes, the country name and a flag image. Each row's background level is scaled against the
 * first row bound, and the cursor is closed in onDestroy.
 */
package lt.ixvelia.main;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.Calendar;

import lt.ixvelia.b.CallDatabase;
import lt.ixvelia.b.Utils;
import lt.ixvelia.glober.R;

public class DetailsFragment extends ListFragment
{
	private int position = 0;
	private DetailsAdapter adapter = null;
	private Cursor cursor = null;
	
	/**
	 * The position is stored in the arguments Bundle and read back in onCreate, so it also
	 * survives when the system re-creates the fragment.
	 */
	public static DetailsFragment newInstance(int position)
	{
		DetailsFragment df = new DetailsFragment();
		Bundle args = new Bundle();
        args.putInt("position", position);
        df.setArguments(args);
        return df;
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		position = getArguments().getInt("position");
		if(adapter==null)
		{
			// Position 0 uses the int overload with 0. Positions 1 to 3 pass a Calendar set to the
			// current month, the previous month and two months back, built by subtracting 0, 1 and
			// 2 months from now. Any other position leaves the cursor null.
			switch(position)
			{
				case 0:
					cursor = CallDatabase.getInstance(getActivity()).getCountryCallStats(0);		
				break;
				case 1:
				{
					// The local c shadows nothing callable: getActivity() on the next line still calls the
					// method.
					Calendar c = Calendar.getInstance();
					cursor = CallDatabase.getInstance(getActivity()).getCountryCallStats(c);
				}
				break;
				case 2:
				{
					Calendar c = Calendar.getInstance();
					c.add(Calendar.MONTH, -1);
				
					cursor = CallDatabase.getInstance(getActivity()).getCountryCallStats(c);
				}
				break;
				case 3:
				{
					Calendar c = Calendar.getInstance();
					c.add(Calendar.MONTH, -2);
				
					cursor = CallDatabase.getInstance(getActivity()).getCountryCallStats(c);
				}
				break;
				default:
			}
		
			// The adapter is built on this fragment's own cursor field, which is why onDestroy
			// closes it there.
			adapter = new DetailsAdapter(getActivity(), cursor);
			setListAdapter(adapter);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.details_page, container, false);
		return view;
	}
	@Override
	public void onResume()
	{
		super.onResume();
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(cursor!=null)
			cursor.close();
	}
	private class DetailsAdapter extends CursorAdapter
	{
		private LayoutInflater inflater;
		/**
		 * first and maxDuration carry state from one bindView call to the next, so the scaling
		 * depends on the order in which rows are bound.
		 */
		boolean first = true;
		long maxDuration = 0;
		
		DetailsAdapter(Context context, Cursor cursor)
		{
			super(context, cursor, false);
			inflater = LayoutInflater.from(context);
		}
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			View view = null;
			
			view = inflater.inflate(R.layout.details_item, parent, false);
			DetailsViewHolder viewHolder = new DetailsViewHolder();
			
			viewHolder.savingsText = (TextView) view.findViewById(R.id.savings_and_duration);
			viewHolder.countryText = (TextView) view.findViewById(R.id.country);
			viewHolder.flagView = (ImageView) view.findViewById(R.id.flag);
			
			view.setTag(viewHolder);
			return view;
		}
		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			DetailsViewHolder viewHolder = (DetailsViewHolder)view.getTag();
			long duration = cursor.getLong(cursor.getColumnIndex("duration_minutes_sum"));
			
			// The first bound row holds the largest duration; others are scaled against it
			if(first)
			{
				maxDuration = duration;
				first = false;
				// A level of 10000 is the top of a Drawable's level range, so the first row is
				// drawn at full length.
				view.getBackground().setLevel(10000);
			}
			else
			{
				// For example, with maxDuration 120 and duration 30, 30/120 = 0.25 gives a level
				// of 2500, a quarter-length bar.
				int level = (int)((double)duration/maxDuration*10000.0);
				view.getBackground().setLevel(level);
			}
			
			String durationString = Utils.formatMinutes(duration, true, false, 0);
			viewHolder.savingsText.setText(durationString);
			viewHolder.countryText.setText(""+cursor.getString(cursor.getColumnIndex("country_name")));
			
			String flag = cursor.getString(cursor.getColumnIndex("flag"));
			
			// The flag code is lowercased to match a drawable name. getIdentifier returns 0 when
			// no drawable has that name, and the unknown image is then used instead.
			int resId = getResources().getIdentifier(flag.toLowerCase(), "drawable", getActivity().getPackageName());
			if(resId==0)
				resId = R.drawable.unknown;
			
			// Picasso loads the chosen drawable resource into this row's flag view.
			Picasso.with(context)
				.load(resId)
				.into(viewHolder.flagView);
		}
		private class DetailsViewHolder
		{
			TextView savingsText;
			TextView countryText;
			ImageView flagView;
		}
	}
}
