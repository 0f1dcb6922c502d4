/*
 * One page of the first-run introduction inside MainActivity's ViewPager. The position argument
 * picks the text and image. Pages 0 and 1 have a button that scrolls the pager to the next page.
 * Page 2 restyles that button, and clicking it records in CallDatabase that the first run is over,
 * then recreates MainActivity.
 */
package lt.ixvelia.main;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import lt.ixvelia.b.CallDatabase;
import lt.ixvelia.b.Utils;
import lt.ixvelia.custom.MyImageView;
import lt.ixvelia.glober.MainActivity;
import lt.ixvelia.glober.R;

public class IntroFragment extends com.actionbarsherlock.app.SherlockFragment implements OnClickListener
{
	private int position = 0;
	private ViewPager pager = null;
	
	/**
	 * The page index goes into the arguments Bundle, which onCreateView reads back.
	 */
	public static IntroFragment newInstance(int position)
	{
		IntroFragment fragment = new IntroFragment();
		Bundle args = new Bundle();
		args.putInt("position", position);
		fragment.setArguments(args);
		return fragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.intro, container, false);
		Button introButton = (Button)view.findViewById(R.id.intro_button);
		introButton.setOnClickListener(this);
		MyImageView imageView = (MyImageView)view.findViewById(R.id.intro_image);
		TextView introMainText = (TextView)view.findViewById(R.id.intro_main_text);
		introMainText.setTypeface(Utils.getRobotoCondensedRegular(getActivity()));
		introButton.setTypeface(Utils.getRobotoCondensedRegular(getActivity()));
		// The cast requires the host activity to be MainActivity, which owns the pager that
		// onClick moves.
		pager = ((MainActivity)getActivity()).getPager();
		
		position = getArguments().getInt("position");
		// Positions 0 to 2 are handled. Any other position keeps the layout's default text, image
		// and button.
		switch(position)
		{
			case 0:
			{
				introMainText.setText(getActivity().getString(R.string.intro_text1));
				imageView.setImageResource(R.drawable.ic_image1);
			}
			break;
			case 1:
			{
				introMainText.setText(getActivity().getString(R.string.intro_text2));
				imageView.setImageResource(R.drawable.ic_image2);
			}
			break;
			case 2:
			{
				introMainText.setText(getActivity().getString(R.string.intro_text3));
				imageView.setImageResource(R.drawable.ic_image3);
				// Changing the background resets padding, so keep the current values
				int paddingBottom = introButton.getPaddingBottom();
				int paddingTop = introButton.getPaddingTop();
				int paddingRight = introButton.getPaddingRight();
				int paddingLeft = introButton.getPaddingLeft();
				introButton.setText(getActivity().getString(R.string.intro_button1));
				introButton.setBackgroundResource(R.drawable.btn_intro_last);
				
				introButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
				introButton.setTextColor(getResources().getColorStateList(R.color.btn_intro_text_last));
			}
			break;
		}
		return view;
	}
	@Override
	public void onClick(View v)
	{
		switch(position)
		{
			// Moves to the next page with a smooth scroll.
			case 0: pager.setCurrentItem(pager.getCurrentItem()+1, true); break;
			case 1: pager.setCurrentItem(pager.getCurrentItem()+1, true); break;
			case 2:
				// The flag is saved before recreate() so that the re-created MainActivity reads it
				// as no longer the first run.
				CallDatabase.getInstance(getActivity()).setFirstTime(false);
				((MainActivity)getSherlockActivity()).recreate();
				break;
		}
		
	}
}
