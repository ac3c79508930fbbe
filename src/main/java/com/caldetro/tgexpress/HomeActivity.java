/*
 * Full-screen host for the home layout that sends the Back key to whichever overlay fragment is
 * showing. onBackPressed finds the Summary and RedeemCoupon fragments by tag and the tabs fragment
 * by id, and lets the first one present handle Back.
 */
package com.caldetro.tgexpress;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.WindowManager;

import com.caldetro.tgexpress.fragment.RedeemFragment;
import com.caldetro.tgexpress.fragment.SummaryFragment;
import com.caldetro.tgexpress.fragment.TabsFragment;

public class HomeActivity extends FragmentActivity {
	
	final ActionBarHelper mActionBarHelper = ActionBarHelper.createInstance(this);
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 		
 		getWindow().setFlags(
 				WindowManager.LayoutParams.FLAG_FULLSCREEN,
 				WindowManager.LayoutParams.FLAG_FULLSCREEN);
 		
        setContentView(R.layout.home);
    }
    
	public void onBackPressed() {
		FragmentManager fragManager = getSupportFragmentManager();
		TabsFragment tabsFragment 			= (TabsFragment) fragManager.findFragmentById(R.id.tabs_fragment);
		SummaryFragment sumFragment 		= (SummaryFragment) fragManager.findFragmentByTag("Summary");
        RedeemFragment redeemFragment 		= (RedeemFragment) fragManager.findFragmentByTag("RedeemCoupon"); 
		// Summary wins when both overlays exist; with neither overlay and a tabs fragment present,
		// Back does nothing, so the activity only finishes when the layout has no tabs fragment.
		if (sumFragment != null) {
			sumFragment.onBackPressed();
		} else if (redeemFragment != null) {
			redeemFragment.onBackPressed();
		} else if (tabsFragment == null) {
			super.onBackPressed();
		}
	}
}
