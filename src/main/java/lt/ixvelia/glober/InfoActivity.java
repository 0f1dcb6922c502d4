/*
 * Information screen that applies Roboto Condensed typefaces from Utils to its texts and makes the
 * four how-to lines clickable. A tap on a how-to line starts an outside activity chosen by the
 * view id, either a phone call or a web page. Up or Back close the screen with the finish
 * animations.
 */
package lt.ixvelia.glober;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import lt.ixvelia.b.Utils;

public class InfoActivity extends SherlockActivity implements View.OnClickListener {

	/**
	 * Kept as fields for setup in onCreate; onClick tells the lines apart by view id, not by these
	 * references.
	 */
	TextView howto1, howto2, howto3, howto4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);

		
		TextView info_graphtext1 = (TextView)findViewById(R.id.tv_info_graphtext1);
		info_graphtext1.setTypeface(Utils.getRobotoCondensedRegular(this));

		TextView info_graphtext2 = (TextView)findViewById(R.id.tv_info_graphtext2);
		info_graphtext2.setTypeface(Utils.getRobotoCondensedRegular(this));
		
		TextView info_graphtext3 = (TextView)findViewById(R.id.tv_info_graphtext3);
		info_graphtext3.setTypeface(Utils.getRobotoCondensedRegular(this));
		
		TextView title1 = (TextView)findViewById(R.id.tv_info_title1);
		title1.setTypeface(Utils.getRobotoCondensedBold(this));
		
		TextView title2 = (TextView)findViewById(R.id.tv_info_title2);
		title2.setTypeface(Utils.getRobotoCondensedBold(this));
		
		howto1 = (TextView)findViewById(R.id.tv_howto1);
		howto2 = (TextView)findViewById(R.id.tv_howto2);
		howto3 = (TextView)findViewById(R.id.tv_howto3);
		howto4 = (TextView)findViewById(R.id.tv_howto4);
		
		howto1.setTypeface(Utils.getRobotoCondensedRegular(this));
		howto2.setTypeface(Utils.getRobotoCondensedRegular(this));
		howto3.setTypeface(Utils.getRobotoCondensedRegular(this));
		howto4.setTypeface(Utils.getRobotoCondensedRegular(this));
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The activity is the single listener for all four lines.
		howto1.setOnClickListener(this);
		howto2.setOnClickListener(this);
		howto3.setOnClickListener(this);
		howto4.setOnClickListener(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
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
	
	@Override
    public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.anim_left_finish, R.anim.anim_right_finish);
	}
	
	@Override
	public void onClick(View v) {
		Intent i;
		switch(v.getId())
		{
		// default shares the tv_howto3 branch. So tv_howto4, which has no case of its own, and any
		// other id open that same page, and i is assigned on every path.
		default:
		case R.id.tv_howto3:
			i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.operator.example/privatiems/pagalba/salonai"));
			break;
		case R.id.tv_howto1:
			// ACTION_CALL places the call without showing the dialer and needs the CALL_PHONE
			// permission; without it startActivity throws a SecurityException.
			i = new Intent(Intent.ACTION_CALL);
			i.setData(Uri.parse("tel:555"));
			break;
		case R.id.tv_howto2:
			i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.operator.example/mano"));
			break;
		}
		startActivity(i);
	}
}
