package lt.ixvelia.glober;

import android.os.Bundle;
import android.support.v4.app.i;
import android.support.v4.app.o;
import android.support.v4.app.t;
import android.support.v4.view.ViewPager;
import android.text.Html;

import com.actionbarsherlock.a.d;
import com.actionbarsherlock.b.f;
import com.viewpagerindicator.TabPageIndicator;

import java.util.Calendar;

import lt.ixvelia.main.DetailsFragment;
import lt.ixvelia.b.CallDatabase;
import lt.ixvelia.b.Constants;
import lt.ixvelia.b.Utils;

/**
 * Shows four tabbed pages of call-duration totals, with the totals shown in the tab titles.
 */
public class DetailsActivity extends d {

	private ViewPager pager = null;
	TabPageIndicator indicator = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.details);
        i().a(true);
        pager = (ViewPager) findViewById(R.id.pager);
        indicator = (TabPageIndicator)findViewById(R.id.indicator);
        
        
        pager.setAdapter(new DetailsPagerAdapter(f()));
        // The adapter must already be set on the pager. The indicator reads its page count and
        // titles from it.
        indicator.setViewPager(pager);
        
    }
    
	@Override
	public boolean a(f item) {
		boolean ret = true;
		switch(item.c())
		{
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.anim_left_finish, R.anim.anim_right_finish);			
			break;

		default:	
			ret = super.a(item);
		}

		return ret;
	}
	
	private class DetailsPagerAdapter extends t {

        public DetailsPagerAdapter(o fm) {
        	super(fm);
        }
        
		@Override
		public int b() {
			// Must match the cases in c(int) below. Any other position gets an empty title.
			return 4;
		}

		@Override
		public i a(int pos) {
			return DetailsFragment.newInstance(pos);
		}
		
		@Override
		public CharSequence c(int pos)
		{
			// Stays empty for positions outside 0..3.
			CharSequence cs = "";
			Calendar calendar = null;
			switch(pos)
			{
			case 0:
				// Position 0 uses the overload without a calendar. Position 1 passes the current
				// time.
				String timeF = Utils.formatMinutes(CallDatabase.getInstance(DetailsActivity.this).getTotalDurationMinutes(), false, true, 100L);
				cs = Html.fromHtml(String.format(getString(R.string.details_indicator), getString(R.string.details_indicator1), timeF));
				break;
				
			case 1:
				calendar = Calendar.getInstance();
				timeF = Utils.formatMinutes(CallDatabase.getInstance(DetailsActivity.this).getTotalDurationMinutes(calendar), false, true, 100L);
				cs = Html.fromHtml(String.format(getString(R.string.details_indicator), getString(R.string.details_indicator2), timeF));
				break;
				
			case 2:
				calendar = Calendar.getInstance();
				// Calendar.add rolls the year over. In January this gives December of the previous
				// year, with MONTH = 11.
				calendar.add(Calendar.MONTH, -1);
				timeF = Utils.formatMinutes(CallDatabase.getInstance(DetailsActivity.this).getTotalDurationMinutes(calendar), false, true, 100L);
				// Calendar.MONTH is 0-based (January = 0) and is used directly as the index into
				// Constants.COUNTRY_NAMES.
				cs = Html.fromHtml(String.format(getString(R.string.details_indicator), Constants.COUNTRY_NAMES[calendar.get(Calendar.MONTH)], timeF));
				break;
				
			case 3:
				calendar = Calendar.getInstance();
				// Two months back. In February this gives December of the previous year.
				calendar.add(Calendar.MONTH, -2);
				timeF = Utils.formatMinutes(CallDatabase.getInstance(DetailsActivity.this).getTotalDurationMinutes(calendar), false, true, 100L);
				cs = Html.fromHtml(String.format(getString(R.string.details_indicator), Constants.COUNTRY_NAMES[calendar.get(Calendar.MONTH)], timeF));
				break;
			}
			return cs;
		}

	}
	
	@Override
    public void onBackPressed() {
		super.onBackPressed();
		finish();
		// The animation call has to come after finish to take effect.
		overridePendingTransition(R.anim.anim_left_finish, R.anim.anim_right_finish);
	}

}
