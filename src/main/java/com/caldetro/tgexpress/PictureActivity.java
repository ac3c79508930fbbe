/*
 * Image viewer that cycles through a fixed list of drawables with horizontal swipes. onCreate sets
 * up an ImageSwitcher whose views come from makeView, shows the first image and stores the x where
 * a touch starts; when the finger lifts, changePicture compares the two x values and steps the
 * index back or forward with wraparound, using slide animations that match the direction.
 */
package com.caldetro.tgexpress;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

public class PictureActivity extends FragmentActivity   implements ViewSwitcher.ViewFactory{
	private ImageSwitcher images;
	/**
	 * The array order is the swipe order; curIndex always stays within its bounds.
	 */
	Integer[] imageList = { R.drawable.ic_home,
            R.drawable.ic_action_share,
            R.drawable.default_menu };

	int curIndex = 0;
	private final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
	/**
	 * Smallest horizontal travel, in pixels, that counts as a swipe; shorter moves leave the image
	 * unchanged and return false.
	 */
	private static final int DIFF_X = 50;
	int downX,upX;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.picture);

	setTitle("Pad Thai");

	images = (ImageSwitcher) findViewById(R.id.images);
	images.setFactory(this);
	images.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
	images.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
	images.setImageResource(imageList[0]);
	images.setOnTouchListener(new View.OnTouchListener()
	{
	public boolean onTouch(View v, MotionEvent event)
	{
	boolean evtConsumed = false;
	// Returning true on ACTION_DOWN keeps the later ACTION_UP coming to this listener.
	if(event.getAction() == MotionEvent.ACTION_DOWN) {
	//---at the time the finger touches the screen---
	downX = (int)event.getX();
	evtConsumed = true;
	} else if(event.getAction() == MotionEvent.ACTION_UP) {
	//---at the time the finger is lifted---
	upX = (int)event.getX();
	evtConsumed = changePicture();
	}
	return evtConsumed;
	}
	});
	}
	/**
	* 左右滑动的图片屏幕的核心算法
	*/
	private boolean changePicture()
	{
	// With DIFF_X 50: down at 200 and up at 300 is +100, so the index goes back, 0 wrapping to 2;
	// down at 300 and up at 230 is 70, so it goes forward, 2 wrapping to 0; a 40-pixel move
	// changes nothing.
	boolean result = false;
	//---swipe from left to right---
	if(upX - downX > DIFF_X) {
	curIndex--;
	if(curIndex < 0) {
	curIndex = imageList.length - 1;
	}
	// Animations are set again on each swipe because they depend on the direction: backward uses
	// platform slides, forward uses the app's own animations.
	images.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
	images.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right));
	images.setImageResource(imageList[curIndex]);
	result = true;
	} else if(downX - upX > DIFF_X) {
	curIndex++;
	if(curIndex >= imageList.length) {
	curIndex = 0;
	}
	images.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
	images.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_left));
	images.setImageResource(imageList[curIndex]);
	result = true;
	}
	return result;
	}
	/**
	 * ImageSwitcher calls this through setFactory for each child view; each one fills the frame,
	 * scales the image to fit centered and sits on black.
	 */
	public View makeView() {
	ImageView iView = new ImageView(this);
	iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	iView.setLayoutParams(lp);
	iView.setBackgroundColor(Color.BLACK);
	return iView;
	}
	}
