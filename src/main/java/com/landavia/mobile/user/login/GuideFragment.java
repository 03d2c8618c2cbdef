/*
 * Displays one guide image, chosen by the page position given to newInstance.
 */
package com.landavia.mobile.user.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.landavia.mobile.user.R;

public class GuideFragment extends Fragment {

	public static Fragment newInstance(int position) {
		Fragment ft = new GuideFragment();
		Bundle args = new Bundle();
		// The position is kept in the fragment arguments rather than a field, because the
		// framework restores arguments when it recreates the fragment.
		args.putInt("Position", position);
		ft.setArguments(args);
		return ft;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guide_fragment, container, false);
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		guideImage = (ImageView) view.findViewById(R.id.guide_image);
		Bundle args =getArguments();
		if (args != null) {
			// With no arguments, position stays 0 and the first image is shown.
			position= args.getInt("Position", 0);
		}
		// A position past the array, such as 3, leaves the layout's own image in place instead of
		// throwing.
		if(position < resource.length){
			guideImage.setImageResource(resource[position]);
		}
		super.onViewCreated(view, savedInstanceState);
	}
	
	private ImageView guideImage;
	private int[] resource = { R.drawable.img_guide1, R.drawable.img_guide2,
			R.drawable.img_guide3 };

	private int position = 0;
}
