/*
 * Shows the rules text from a string resource rendered as HTML with tappable links; Up and Back
 * close the screen with the finish animations.
 */
package lt.ixvelia.glober;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

public class RulesActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rules);
		
		TextView text = (TextView)findViewById(R.id.rules_text);
		// Without the LinkMovementMethod set next, links parsed from the HTML would show but not
		// respond to taps.
		text.setText(Html.fromHtml(getString(R.string.rules_main)));
		text.setMovementMethod(LinkMovementMethod.getInstance());

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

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
		// super.onBackPressed() finishes the activity, so the animation set right after applies to
		// this close.
		super.onBackPressed();
		overridePendingTransition(R.anim.anim_left_finish, R.anim.anim_right_finish);
	}
}
