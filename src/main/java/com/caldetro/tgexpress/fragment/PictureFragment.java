/*
 * Shows a fixed list of drawables in an ImageSwitcher and moves between them with horizontal
 * swipes. onStart wires the switcher to this fragment as its view factory, shows the first image
 * and installs a touch listener. That listener records the x position on touch down and on touch
 * up, then hands both to changePicture, which picks the next index and the slide direction. The
 * index wraps at both ends, so swiping keeps cycling through the list.
 */
package com.caldetro.tgexpress.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.caldetro.tgexpress.R;

public class PictureFragment extends Fragment implements ViewSwitcher.ViewFactory {

	

	
	private ImageSwitcher images;
	/**
	 * Drawable ids in display order; curIndex indexes into this array.
	 */
	Integer[] imageList = {
			R.drawable.ic_home,
			R.drawable.ic_action_share,
		    R.drawable.default_menu,
			
    };
    

	int curIndex = 0;
	/**
	 * Minimum horizontal travel in pixels before a touch counts as a swipe.
	 */
	private static final int DIFF_X = 50;
	int downX;
	int upX;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.picture, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();

		getActivity().setTitle("Picture");
		images = (ImageSwitcher) getView().findViewById(R.id.images);
		images.setFactory(this);
		images.setInAnimation(AnimationUtils.loadAnimation(getActivity(),
				android.R.anim.fade_in));
		images.setOutAnimation(AnimationUtils.loadAnimation(getActivity(),
				android.R.anim.fade_out));
		images.setImageResource(imageList[0]);
		
		
		// Returning true for ACTION_DOWN claims the gesture so the matching ACTION_UP reaches this
		// listener too.
		images.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent ev) {

				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					downX = (int) ev.getX();
					return true;
				} else if (ev.getAction() == MotionEvent.ACTION_UP) {
					upX = (int) ev.getX();
					return changePicture();
				}				
				return false;
			}
		});

	
	}
	
	
	/**
	 * Compares the stored down and up x positions. For example, down at 300 and up at 200 gives
	 * downX - upX = 100 > 50, so the next image slides in from the right. Down at 100 and up at
	 * 200 goes back one image instead. Travel of 50 or less returns false and leaves the image
	 * unchanged.
	 */
	private boolean changePicture() {
		
		if (upX - downX > DIFF_X) {
			curIndex--;

			// Going back from index 0 wraps to the last image.
			if (curIndex < 0) {
				curIndex = imageList.length - 1;
			}

			images
					.setInAnimation(AnimationUtils.loadAnimation(getActivity(),
							android.R.anim.slide_in_left));
			images.setOutAnimation(AnimationUtils.loadAnimation(getActivity(),
					android.R.anim.slide_out_right));
			
			images.setImageResource(imageList[curIndex]);			
		} else if (downX - upX > DIFF_X) {
			curIndex++;

			// Going forward past the last image wraps to index 0.
			if (curIndex >= imageList.length) {
				curIndex = 0;
			}
			images.setInAnimation(AnimationUtils.loadAnimation(getActivity(),
					R.anim.slide_in_right));
			images.setOutAnimation(AnimationUtils.loadAnimation(getActivity(),
					R.anim.slide_out_left));
			
			images.setImageResource(imageList[curIndex]);
			
		} else {
			return false;
		}
		
		return true;
	}

	/**
	 * The switcher calls this to build the views it swaps between; each one fills the frame and
	 * letterboxes the image on black.
	 */
	@Override
	public View makeView() {

		ImageView iView = new ImageView(getActivity());
		iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iView.setLayoutParams(lp);
		iView.setBackgroundColor(Color.BLACK);
		return iView;
	}

	private final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
}
