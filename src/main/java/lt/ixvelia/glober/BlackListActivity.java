/*
 * Hosts BlacklistFragment as the activity's full content and plays the finish animations when Back
 * closes it.
 */
package lt.ixvelia.glober;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import lt.ixvelia.main.BlacklistFragment;

public class BlackListActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// On re-creation the fragment manager restores the earlier fragment, so adding only into
		// an empty container avoids a duplicate.
		if(super.getSupportFragmentManager().findFragmentById(android.R.id.content) == null)
		{
			super.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new BlacklistFragment()).commit();				
		}
		
	}
	
	@Override
    public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.anim_left_finish, R.anim.anim_right_finish);
	}

}
