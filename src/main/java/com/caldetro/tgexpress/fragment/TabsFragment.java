/*
 * Hosts a five-tab TabHost and fills each tab's content container with a fragment the first time
 * that tab is shown. The tab tag is also the fragment tag, and that tag is how updateTab tells
 * whether a tab has been filled. onTabChanged records the tab index in mCurrentTab, sets the title
 * and invalidates the menu. onPrepareOptionsMenu then shows only the items that belong to that
 * index. For the Coupon and History tabs, a logged-out user gets a guest fragment and a toast. The
 * listener is attached only after the first tab is selected, which is why Home is filled by a
 * direct call.
 */
package com.caldetro.tgexpress.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.caldetro.tgexpress.R;
import com.caldetro.tgexpress.model.Login;
import com.caldetro.tgexpress.util.Utility;

public class TabsFragment extends Fragment implements TabHost.OnTabChangeListener {
    /**
     * These tags name the tabs and also tag the fragments in updateTab, so each string must stay
     * unique.
     */
    public static final String TAB_MENU = "Menu";
    public static final String TAB_HOME = "Home";
    public static final String TAB_COUPON = "Coupon";
    public static final String TAB_HISTORY = "History";
    public static final String TAB_MORE = "More";
    
    private View mRoot;
    private TabHost mTabHost;
    /**
     * Index of the selected tab (Home 0, Menu 1, Coupon 2, History 3, More 4).
     * onPrepareOptionsMenu compares against these numbers, so the order in setupTabs must match.
     */
    private int mCurrentTab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the full-screen flag on the host activity's window, so it affects every screen in
        // that activity.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Required for onPrepareOptionsMenu to be called on this fragment.
        setHasOptionsMenu(true);
    }
    @Override
    public void onAttach (Activity activity){
    	super.onAttach(activity);
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {   
        // The root is kept in mRoot because newTab needs the tabs widget inside it while the tabs
        // are being added.
        mRoot = inflater.inflate(R.layout.tabs_fragment, null);
        mTabHost = (TabHost) mRoot.findViewById(android.R.id.tabhost);
        setupTabs();
        // Selected before the listener exists, so this selection fires no onTabChanged.
        mTabHost.setCurrentTab(0);
        return mRoot;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The retained instance keeps mCurrentTab across configuration changes, so the line after
        // restores the same tab.
        setRetainInstance(true);      
        // Registered only now so that the earlier setCurrentTab(0) in onCreateView does not
        // trigger fragment transactions.
        mTabHost.setOnTabChangedListener(this);
        mTabHost.setCurrentTab(mCurrentTab);

        // Home was selected before the listener existed, so its fragment is added directly here.
        updateTab(TAB_HOME, R.id.tab_home);
    }

    private void setupTabs() {
        // TabHost must be set up before addTab. Tabs are added in the index order that mCurrentTab
        // uses.
        mTabHost.setup(); // important!
        mTabHost.addTab(newTab(TAB_HOME, "Home", R.id.tab_home));
        mTabHost.addTab(newTab(TAB_MENU, "Menu", R.id.tab_menu));
        mTabHost.addTab(newTab(TAB_COUPON, "Coupon", R.id.tab_coupon));
        mTabHost.addTab(newTab(TAB_HISTORY, "History", R.id.tab_history));
        mTabHost.addTab(newTab(TAB_MORE, "More", R.id.tab_more));        
    }

    /**
     * Builds a TabSpec whose indicator is an inflated label view and whose content is the
     * container view with the given id.
     */
    private TabHost.TabSpec newTab(String tag, String labelString, int tabContentId) {
        // The tabs widget is passed as parent for layout params, but with attach false, because
        // TabHost adds the indicator itself.
        View indicator = LayoutInflater.from(getActivity()).inflate(
                R.layout.tab,
                (ViewGroup) mRoot.findViewById(android.R.id.tabs), false);
        TextView tvLabel = (TextView) indicator.findViewById(R.id.text);
        tvLabel.setText(labelString);        
        
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
        tabSpec.setIndicator(indicator);
        tabSpec.setContent(tabContentId);
        return tabSpec;
    }

    @Override
    public void onTabChanged(String tabId) {
    	// A plain if, not part of the chain below, but the tags are distinct, so at most one
    	// branch runs.
    	if (TAB_HOME.equals(tabId)) {
            mCurrentTab = 0;
            updateTab(tabId, R.id.tab_home);
            // Invalidating makes the activity call onPrepareOptionsMenu again with the updated
            // mCurrentTab.
            getActivity().supportInvalidateOptionsMenu();
            getActivity().setTitle("Home");
        }
        if (TAB_MENU.equals(tabId)) {
            mCurrentTab = 1;
            updateTab(tabId, R.id.tab_menu);
            getActivity().supportInvalidateOptionsMenu();  

            // The title follows whichever child screen is on the Menu tab, checked in this order:
            // MenuItem, ConfirmOrder, Summary, then plain Menu.
            FragmentManager fm = getFragmentManager();
            if (fm.findFragmentByTag("MenuItem")!= null){
            	getActivity().setTitle("Menu Detail");            	
            } else if (fm.findFragmentByTag("ConfirmOrder")!= null){
            	getActivity().setTitle("Confirm Order");
            } else if (fm.findFragmentByTag("Summary")!= null){
            	getActivity().setTitle("Summary");            	
            } else {
            	getActivity().setTitle("Menu");            	
            }
        }
        else if (TAB_COUPON.equals(tabId)) {
            mCurrentTab = 2;
            updateTab(tabId, R.id.tab_coupon);
            getActivity().supportInvalidateOptionsMenu();
            getActivity().setTitle("Coupon List");
        }
        else if (TAB_HISTORY.equals(tabId)) {
            mCurrentTab = 3;
            updateTab(tabId, R.id.tab_history);            
            getActivity().supportInvalidateOptionsMenu(); 
            getActivity().setTitle("History");
        }
        else if (TAB_MORE.equals(tabId)) {
            mCurrentTab = 4;
            updateTab(tabId, R.id.tab_more);            
            getActivity().supportInvalidateOptionsMenu(); 
            getActivity().setTitle("More");
        }
    }
   
    /**
     * Only the current child fragment's menu items are present, so each lookup may be null. Each
     * group is matched by presence and shown only when mCurrentTab equals the tab that owns it.
     * For example, on tab 0, a menu holding menu_refresh has refresh hidden.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    	 
        MenuItem menu_category = menu.findItem(R.id.menu_category);
        MenuItem menu_checkout = menu.findItem(R.id.menu_checkout);
        MenuItem menu_next = menu.findItem(R.id.menu_next);
        MenuItem menu_back = menu.findItem(R.id.menu_back);
        MenuItem menu_picture = menu.findItem(R.id.menu_picture);
        MenuItem menu_delete = menu.findItem(R.id.menu_delete);
        
        MenuItem menu_redeem = menu.findItem(R.id.menu_redeem);
        MenuItem menu_back_redeem = menu.findItem(R.id.menu_back_redeem);
        
        MenuItem menu_back_to_menu = menu.findItem(R.id.menu_back_to_menu); 
        
        MenuItem menu_back_to_history = menu.findItem(R.id.menu_back_to_history);
        
        MenuItem menu_back_to_more = menu.findItem(R.id.menu_back_to_more);

        MenuItem menu_save = menu.findItem(R.id.menu_save);
        
        MenuItem menu_refresh = menu.findItem(R.id.menu_refresh);
        
        MenuItem menu_giftredeem = menu.findItem(R.id.menu_giftredeem);
        MenuItem menu_back_giftredeem = menu.findItem(R.id.menu_back_giftredeem);

        // Menu-tab groups form one chain: the first group found wins, and each shows only on index
        // 1. When menu_category is found, menu_checkout is assumed to be present too.
        if (menu_category != null){
        	if (mCurrentTab != 1){        		
        		menu_category.setVisible(false);
        		menu_checkout.setVisible(false);
        	}
        	else {
        		menu_category.setVisible(true);
        		menu_checkout.setVisible(true);
        	}            	
        } 
        else if(menu_next != null && menu_back != null){
        	if (mCurrentTab != 1){        		
        		menu_next.setVisible(false);
        		menu_back.setVisible(false);
        	}
        	else{
        		menu_next.setVisible(true);
        		menu_back.setVisible(true);
        	}        			
        }
        else if(menu_picture != null && menu_back != null){
        	if (mCurrentTab != 1){        		
        		menu_picture.setVisible(false);
        		menu_back.setVisible(false);
        	}
        	else {
        		menu_picture.setVisible(true);
        		menu_back.setVisible(true);
        	}        			
        }
        else if(menu_delete != null && menu_back != null){
        	if (mCurrentTab != 1){        		
        		menu_delete.setVisible(false);
        		menu_back.setVisible(false);
        	}
        	else {
        		menu_delete.setVisible(true);
        		menu_back.setVisible(true);
        	}        			
        }
        else if (menu_back_to_menu != null){
        	if (mCurrentTab != 1){
        		menu_back_to_menu.setVisible(false);
        	}
        	else {
        		menu_back_to_menu.setVisible(true);
        	}        			
        }  
        // Redeem actions belong to the Coupon tab, index 2.
        if(menu_redeem != null && menu_back_redeem != null) {
        	if (mCurrentTab != 2){
        		menu_redeem.setVisible(false);
            	menu_back_redeem.setVisible(false);
        	}
        	else {
        		menu_redeem.setVisible(true);
            	menu_back_redeem.setVisible(true);
        	}            			        	
        }
        // History tab, index 3: refresh when present, otherwise back-to-history.
        if (menu_refresh != null){
        	if (mCurrentTab != 3){
        		menu_refresh.setVisible(false);
        	}
        	else {
        		menu_refresh.setVisible(true);
        	}
        } else if (menu_back_to_history != null) {
        	if (mCurrentTab != 3){
        		menu_back_to_history.setVisible(false);
        	}
        	else {
        		menu_back_to_history.setVisible(true);
        	}
        }
        // More tab, index 4: save with back, else the gift redeem pair, else back alone; the first
        // match wins.
        if (menu_save != null && menu_back_to_more != null){
        	if (mCurrentTab != 4){
        		menu_save.setVisible(false);
        		menu_back_to_more.setVisible(false);
        	}
        	else {
        		menu_save.setVisible(true);
        		menu_back_to_more.setVisible(true);
        	}
        } else if(menu_giftredeem != null && menu_back_giftredeem != null){
        	if (mCurrentTab != 4){
        		menu_giftredeem.setVisible(false);
        		menu_back_giftredeem.setVisible(false);
        	}
        	else {
        		menu_giftredeem.setVisible(true);
        		menu_back_giftredeem.setVisible(true);
        	}
        } else if (menu_back_to_more != null){
        	if (mCurrentTab != 4){
        		menu_back_to_more.setVisible(false);
        	}
        	else {
        		menu_back_to_more.setVisible(true);
        	}
        }
        
        super.onPrepareOptionsMenu(menu);        
    }    
    /**
     * Adds the tab's fragment into its placeholder under tabId. Nothing is replaced once a
     * fragment holds that tag, so the login check runs only on the first visit.
     */
    private void updateTab(String tabId, int placeholder) {
        FragmentManager fm = getFragmentManager();
        // commit is asynchronous, so the new fragment becomes findable by tag only after the
        // transaction runs.
        if (fm.findFragmentByTag(tabId) == null) {
             switch (placeholder){
	           case R.id.tab_home:
	        	   fm.beginTransaction().replace(
	        	            placeholder, new HomeFragment(), tabId).commit();
	        	   break;
	           case R.id.tab_menu:
	        	   fm.beginTransaction().replace(
    	            placeholder, new MenuFragment(), tabId).commit();	   	
	        	   break;
	           case R.id.tab_coupon:	        		
	        	   // Logged-out users get a GuestFragment under the same tag, together with a long
	        	   // toast asking them to register.
	        	   SharedPreferences preferences = Utility.getSharedPreferences(getActivity());
		           if (Login.isLogin(preferences)){
		        	   fm.beginTransaction().replace(
		                    placeholder, new CouponFragment(), tabId).commit();	        		
		           } else {
		        	   fm.beginTransaction().replace(
		                    placeholder, new GuestFragment(), tabId).commit();
		        	   Toast.makeText(getActivity(),getResources().getString(R.string.please_register_access_feature), Toast.LENGTH_LONG).show(); 
		           }		
	        	   break;
	           case R.id.tab_history:	        		
	        	   // Same login gate as the Coupon tab: HistoryFragment when logged in, otherwise
	        	   // a guest fragment and the toast.
	        	   SharedPreferences prefs = Utility.getSharedPreferences(getActivity());
		           if (Login.isLogin(prefs)){
		        	   fm.beginTransaction().replace(
		                    placeholder, new HistoryFragment(), tabId).commit();	        		
		           } else {
		        	   fm.beginTransaction().replace(
		                    placeholder, new GuestFragment(), tabId).commit();
		        	   Toast.makeText(getActivity(),getResources().getString(R.string.please_register_access_feature), Toast.LENGTH_LONG).show(); 
		           }	
	        	   break;
	           case R.id.tab_more:	
        	    // More needs no login and always gets a MoreFragment.
        	    fm.beginTransaction().replace(
        	            placeholder, new MoreFragment(), tabId).commit();	
        	    break;
            }  
        }
    }
    
}
