/*
 * Shows call-duration details as four swipeable pages: a ViewPager fed by DetailsPagerAdapter,
 * with a TabPageIndicator drawing the page titles. Each page is a DetailsFragment built for its
 * position. Each title combines a label with a CallDatabase total formatted by
 * Utils.formatMinutes. The totals are overall, for the current date, and for dates one and two
 * months back. The action bar's Up button and Back both close the screen with the same finish
 * animations.
 */
package lt.ixvelia.glober;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.viewpagerindicator.TabPageIndicator;

import java.util.Calendar;

import lt.ixvelia.main.DetailsFragment;
import lt.ixvelia.b.CallDatabase;
import lt.ixvelia.b.Constants;
import lt.ixvelia.b.Utils;

public class DetailsActivity extends SherlockFragmentActivity {

	private ViewPager pager = null;
	TabPageIndicator indicator = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        pager = (ViewPager) findViewById(R.id.pager);
        indicator = (TabPageIndicator)findViewById(R.id.indicator);
        
        
        // Set the adapter before attaching the indicator, because TabPageIndicator reads the page
        // count and titles from the pager's adapter.
        pager.setAdapter(new DetailsPagerAdapter(getSupportFragmentManager()));
        indicator.setViewPager(pager);
        
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up is consumed here by returning true; any other item goes to the superclass.
		boolean ret = true;
		switch(item.getItemId())
		{
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.anim_left_finish, R.anim.anim_right_finish);			
			break;

		default:	
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}
	
	private class DetailsPagerAdapter extends FragmentPagerAdapter {

        public DetailsPagerAdapter(FragmentManager fm) {
        	super(fm);
        }
        
		@Override
		public int getCount() {
			// Must match the cases in getPageTitle(int) below. Any other position gets an empty title.
			return 4;
		}

		@Override
		public Fragment getItem(int pos) {
			// FragmentPagerAdapter calls this only when the fragment manager does not already hold
			// the fragment for a position, so pages are reused, while getPageTitle queries the
			// database on every call.
			return DetailsFragment.newInstance(pos);
		}
		
		@Override
		public CharSequence getPageTitle(int pos)
		{
			CharSequence cs = "";
			Calendar calendar = null;
			// Position 0 gives the overall total with the first label and 1 the total for now with
			// the second label. Positions 2 and 3 give totals one and two months back, each
			// labelled with that month's name.
			switch(pos)
			{
			case 0:
				String timeF = Utils.formatMinutes(CallDatabase.getInstance(DetailsActivity.this).getTotalDurationMinutes(), false, true, 100L);
				// details_indicator is a format taking the label and then the time; the result is
				// parsed as HTML.
				cs = Html.fromHtml(String.format(getString(R.string.details_indicator), getString(R.string.details_indicator1), timeF));
				break;
				
			case 1:
				calendar = Calendar.getInstance();
				timeF = Utils.formatMinutes(CallDatabase.getInstance(DetailsActivity.this).getTotalDurationMinutes(calendar), false, true, 100L);
				cs = Html.fromHtml(String.format(getString(R.string.details_indicator), getString(R.string.details_indicator2), timeF));
				break;
				
			case 2:
				calendar = Calendar.getInstance();
				// Calendar.add carries across the year: in January this moves to December of the
				// previous year, so MONTH is 11.
				calendar.add(Calendar.MONTH, -1);
				timeF = Utils.formatMinutes(CallDatabase.getInstance(DetailsActivity.this).getTotalDurationMinutes(calendar), false, true, 100L);
				// Calendar.MONTH is 0-based (January = 0) and is used directly as the index into
				// Constants.MONTH_NAMES.
				cs = Html.fromHtml(String.format(getString(R.string.details_indicator), Constants.MONTH_NAMES[calendar.get(Calendar.MONTH)], timeF));
				break;
				
			case 3:
				calendar = Calendar.getInstance();
				calendar.add(Calendar.MONTH, -2);
				timeF = Utils.formatMinutes(CallDatabase.getInstance(DetailsActivity.this).getTotalDurationMinutes(calendar), false, true, 100L);
				cs = Html.fromHtml(String.format(getString(R.string.details_indicator), Constants.MONTH_NAMES[calendar.get(Calendar.MONTH)], timeF));
				break;
			}
			return cs;
		}

	}
	
	@Override
    public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.anim_left_finish, R.anim.anim_right_finish);
	}

}
