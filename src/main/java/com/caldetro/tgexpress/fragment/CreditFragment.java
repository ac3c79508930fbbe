/*
 * Shows the credit screen and hides a staff-login menu item until the user long-presses the action
 * bar title. The long press shows the item and saves a flag in shared preferences, and
 * onCreateOptionsMenu reads that flag so the item stays visible on later visits. Choosing the item
 * opens StaffLoginFragment on the "More" stack.
 */
package com.caldetro.tgexpress.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.caldetro.tgexpress.R;
import com.caldetro.tgexpress.base.BaseFragment;
import com.caldetro.tgexpress.model.Login;
import com.caldetro.tgexpress.util.Utility;

public class CreditFragment extends BaseFragment {

    /**
     * Set in onCreateOptionsMenu and used by the long-press listener to reach the hidden item.
     */
    Menu myMenu;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setHasOptionsMenu(true);
    	
		getActivity().setTitle("Credit");
		// The framework's action bar title view has no public R constant, so its id is looked up
		// by name at run time.
		int abTitleId = getResources().getIdentifier("action_bar_title", "id", "android");
		getActivity().findViewById(abTitleId).setOnLongClickListener(new View.OnLongClickListener() {
	        @Override
	        public boolean onLongClick(View v) {
	        	// The listener is attached to the activity's view and can outlive this fragment;
	        	// with no activity the press is left unhandled.
	        	if(getActivity() != null) {
					//Show option item
					MenuItem item = myMenu.findItem(R.id.menu_staff_login);
					item.setVisible(true);
					SharedPreferences prefs = Utility.getSharedPreferences(getActivity());
					//Save to enable login
					Login.setSharedPreferencesForStaffLogin(prefs, true);
					return true;
	        	}
	        	return false;
	        }
	    });
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.credit, container, false);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		myMenu = menu;
		inflater.inflate(R.menu.credit, menu);
		SharedPreferences prefs = Utility.getSharedPreferences(getActivity());
		boolean staffLoginPrefs = Login.getStaffLoginFlag(prefs);
		// The item is hidden unless the saved flag is true.
		if(!staffLoginPrefs) {
			MenuItem item = menu.findItem(R.id.menu_staff_login);
			item.setVisible(false);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    case R.id.menu_back_to_more:
			mActivity.popFragments();
			break;
	    case R.id.menu_staff_login:
	    	staffLogin();
	    	break;
	    default:
			break;
	    }
	    // The superclass result is returned even for items handled above.
	    return super.onOptionsItemSelected(item);
	}
	
	private void staffLogin() {
		StaffLoginFragment fragment = new StaffLoginFragment();
		mActivity.pushFragments("More", fragment, true, true);
	}
}
