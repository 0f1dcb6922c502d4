/*
 * Opens the blacklist screen when its view is clicked, starting the activity through the given
 * MainFragment and applying the same slide transition that fragment uses for its other screens.
 */
package lt.ixvelia.main;

import android.content.Intent;
import android.view.View;

import lt.ixvelia.glober.BlackListActivity;
import lt.ixvelia.glober.R;

class BlackListClickListener implements View.OnClickListener {

  final MainFragment fragment;

  BlackListClickListener(MainFragment f) {
    this.fragment = f;
  }

  @Override
  public void onClick(View v) {
    Intent intent = new Intent(fragment.activity, BlackListActivity.class);
    fragment.startActivity(intent);
    fragment.activity.overridePendingTransition(R.anim.anim_right_start, R.anim.anim_left_start);
  }
}
