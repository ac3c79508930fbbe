/*
 * Hosts five tabs in a TabHost whose tabs all draw into one shared container, with a separate
 * fragment stack per tab in mStacks keyed by tab label. Changing tabs records the tab in
 * mCurrentTab, then either puts a root fragment on an empty stack or shows the top one again.
 * pushFragments and popFragments move within the current tab's stack, and activity results go to
 * that tab's top fragment. Selecting Menu submits an HourTask to a single-thread executor;
 * setHourResponse moves hours onto the UI thread through guiThread, stores them and shows the
 * returned message. Tapping outside a focused text field hides the keyboard.
 */
package com.caldetro.tgexpress.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.caldetro.tgexpress.R;
import com.caldetro.tgexpress.datasource.HourDataSource;
import com.caldetro.tgexpress.fragment.CouponFragment;
import com.caldetro.tgexpress.fragment.GuestFragment;
import com.caldetro.tgexpress.fragment.HistoryFragment;
import com.caldetro.tgexpress.fragment.HomeFragment;
import com.caldetro.tgexpress.fragment.MenuFragment;
import com.caldetro.tgexpress.fragment.MoreFragment;
import com.caldetro.tgexpress.fragment.RewardFragment;
import com.caldetro.tgexpress.model.Hour;
import com.caldetro.tgexpress.model.Login;
import com.caldetro.tgexpress.util.Utility;
import com.caldetro.tgexpress.webservice.HourTask;

import java.util.HashMap;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.joda.time.DateTime;

public class AppMainTabActivity extends FragmentActivity {

    private TabHost mTabHost;

    /**
     * Keys are the five tab labels, which are also the tab ids given to newTabSpec; any other id
     * makes mStacks.get return null.
     */
    private HashMap<String, Stack<Fragment>> mStacks;

    private String mCurrentTab;

    private static final String TAB_HOME = "Home";
    private static final String TAB_MENU = "Menu";
    private static final String TAB_COUPON = "Coupon";
    private static final String TAB_HISTORY = "History";
    private static final String TAB_MORE = "More";

    private Handler guiThread;

    private ExecutorService wsExecutor;

    /**
     * Holds only the latest submission, so the next getHours can cancel it.
     */
    private Future<?> wsFuture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_main_tab_fragment_layout);

        // All five stacks must exist before the tab listener can fire, since it reads the stack
        // size for whichever tab is chosen.
        mStacks = new HashMap<String, Stack<Fragment>>();
        mStacks.put(TAB_HOME, new Stack<Fragment>());
        mStacks.put(TAB_MENU, new Stack<Fragment>());
        mStacks.put(TAB_COUPON, new Stack<Fragment>());
        mStacks.put(TAB_HISTORY, new Stack<Fragment>());
        mStacks.put(TAB_MORE, new Stack<Fragment>());

        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // Registered before setupTabs so that when adding the first tab makes it current, Home
        // already gets its root fragment.
        mTabHost.setOnTabChangedListener(listener);
        mTabHost.setCurrentTab(-3);

        setupTabs();

        // Created on the UI thread in onCreate, so runnables posted to it run on the UI thread.
        guiThread = new Handler();
        // A single worker thread, so hour requests run one at a time in submission order.
        wsExecutor = Executors.newSingleThreadExecutor();
    }

    private void setupTabs() {
        mTabHost.setup(); // important!
        Drawable iconHome = getResources().getDrawable(R.drawable.icon_tab_home_selector);
        Drawable iconMenu = getResources().getDrawable(R.drawable.icon_tab_menu_selector);
        Drawable iconCoupon = getResources().getDrawable(R.drawable.icon_tab_coupon_selector);
        Drawable iconHistory = getResources().getDrawable(R.drawable.icon_tab_history_selector);
        Drawable iconMore = getResources().getDrawable(R.drawable.icon_tab_more_selector);

        mTabHost.addTab(newTab(TAB_HOME, iconHome));
        mTabHost.addTab(newTab(TAB_MENU, iconMenu));
        mTabHost.addTab(newTab(TAB_COUPON, iconCoupon));
        mTabHost.addTab(newTab(TAB_HISTORY, iconHistory));
        mTabHost.addTab(newTab(TAB_MORE, iconMore));
    }

    private TabHost.TabSpec newTab(String labelString, Drawable drawable) {
        View indicator = LayoutInflater.from(this).inflate(R.layout.tab, null);
        TextView textView = (TextView) indicator.findViewById(R.id.text);
        textView.setText(labelString);
        textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(labelString);
        tabSpec.setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                // Every tab returns the same realtabcontent view, so switching tabs never swaps
                // containers; what a tab shows comes only from the fragment replaced into it.
                return findViewById(R.id.realtabcontent);
            }
        });
        tabSpec.setIndicator(indicator);
        return tabSpec;
    }

    TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            // Set before any push, because pushFragments always pushes onto mCurrentTab's stack.
            mCurrentTab = tabId;
            if (mStacks.get(tabId).size() == 0) {
                if (tabId.equals(TAB_HOME)) {
                    pushFragments(tabId, new HomeFragment(), false, true);
                } else if (tabId.equals(TAB_MENU)) {
                    pushFragments(tabId, new MenuFragment(), false, true);
                } else if (tabId.equals(TAB_COUPON)) {
                    // Coupon's root depends on login: CouponFragment when logged in, otherwise
                    // GuestFragment plus a long toast.
                    whenClickCouponTab(tabId);
                } else if (tabId.equals(TAB_HISTORY)) {
                    pushFragments(tabId, new HistoryFragment(), false, true);
                } else if (tabId.equals(TAB_MORE)) {
                    pushFragments(tabId, new MoreFragment(), false, true);
                }
            } else {
                /*
                *    We are switching tabs, and target tab is already has atleast one fragment.
                *    No need of animation, no need of stack pushing. Just show the target fragment
                */
                pushFragments(tabId, mStacks.get(tabId).lastElement(), false, false);
            }

            if (tabId.equals(TAB_MENU)) {
                // Runs on every selection of Menu, including a return to a tab whose stack is
                // already filled.
                getHours();
            }
        }
    };


    private void whenClickRewardTab(String tabId) {
        if (Login.isLogin(getSharedPreferences(this))) {
            pushFragments(tabId, new RewardFragment(), false, true);
        } else {
            pushFragments(tabId, new GuestFragment(), false, true);
            Toast.makeText(this, getResources().getString(R.string.please_register_access_feature), Toast.LENGTH_LONG).show();
        }
    }

    private void whenClickHistoryTab(String tabId) {
        if (Login.isLogin(getSharedPreferences(this))) {
            pushFragments(tabId, new HistoryFragment(), false, true);
        } else {
            pushFragments(tabId, new GuestFragment(), false, true);
            Toast.makeText(this, getResources().getString(R.string.please_register_access_feature), Toast.LENGTH_LONG).show();
        }
    }

    private void whenClickCouponTab(String tabId) {
        if (Login.isLogin(getSharedPreferences(this))) {
            pushFragments(tabId, new CouponFragment(), false, true);
        } else {
            pushFragments(tabId, new GuestFragment(), false, true);
            Toast.makeText(this, getResources().getString(R.string.please_register_access_feature), Toast.LENGTH_LONG).show();
        }
    }

    public void setCurrentTab(int index) {
        mTabHost.setCurrentTab(index);
    }

    /**
     * The fragment goes on the current tab's stack, the one popFragments pops, whatever tag names:
     * a checkout begun on History pushes with "Menu" and stays on History. It is pushed only when
     * shouldAdd is set, and is always shown.
     */
    public void pushFragments(String tag, Fragment fragment, boolean shouldAnimate, boolean shouldAdd) {
        if (shouldAdd) {
            mStacks.get(mCurrentTab).push(fragment);
        }

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.replace(R.id.realtabcontent, fragment);
        // commit schedules the replacement; it does not run it at once.
        ft.commit();
    }

    /**
     * Needs at least two fragments on the current stack, or elementAt throws. Example: [Menu,
     * Detail, Cart] shows Detail and leaves [Menu, Detail].
     */
    public void popFragments() {
        /*
         *    Select the second last fragment in current tab's stack..
         *    which will be shown after the fragment transaction given below
         */
        Fragment fragment = mStacks.get(mCurrentTab).elementAt(mStacks.get(mCurrentTab).size() - 2);

        /*pop current fragment from stack.. */
        mStacks.get(mCurrentTab).pop();

        /* We have the target fragment in hand.. Just show it.. */
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.replace(R.id.realtabcontent, fragment);
        ft.commit();
    }

    /**
     * Keeps fragments 0 to index and shows the one at index, removing from the top down so lower
     * indices stay valid. Example: a stack of 4 with index 1 removes positions 3 and 2, leaving 2;
     * an index at or past the size throws.
     */
    public void popFragments(int index) {
        Fragment fragment = mStacks.get(mCurrentTab).elementAt(index);
        for (int i = mStacks.get(mCurrentTab).size() - 1; i > index; i--) {
            mStacks.get(mCurrentTab).remove(i);
        }
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.replace(R.id.realtabcontent, fragment);
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored
    }

    @Override
    protected void onDestroy() {
        // Interrupts a running HourTask and makes later submissions fail, which getHours then
        // catches and logs.
        wsExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the current tab's top fragment gets the result; with an empty stack it is dropped.
        if (mStacks.get(mCurrentTab).size() != 0) {
            mStacks.get(mCurrentTab).lastElement().onActivityResult(requestCode, resultCode, data);
        }
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        // One private preferences file, read by the login checks; any Context passed here reaches
        // the same file.
        return context.getSharedPreferences("MainPreferences", Context.MODE_PRIVATE);
    }

    private void getHours() {
        if (wsFuture != null) {
            // Cancels with interruption, so only the latest Menu selection's request stays
            // pending: a queued one is dropped and a running one is interrupted.
            wsFuture.cancel(true);
        }

        try {
            HourTask hourTask = new HourTask(this, "104");
            wsFuture = wsExecutor.submit(hourTask);
        } catch (RejectedExecutionException ree) {
            // Reached once onDestroy has shut the executor down; the request is skipped.
            Log.d("TGExpress", "RejectedExecutionException", ree);
        }
    }

    public void getNoData() {
    }

    public void setHourResponse(final Hour[] hours) {
        // Hands the work to guiThread so the storing and the dialog run on the UI thread, whatever
        // thread calls this.
        guiThread.post(new Runnable() {
            public void run() {
                // An empty array stores nothing and shows no message.
                if (hours.length > 0) {
                    Log.d("TGExpress", String.format("AppMainTabActivity - Hours = %d", hours.length));
                    HourDataSource.defaultHour(getApplicationContext()).insertHours(hours);
                    int restaurantId = Integer.valueOf("104");
                    DateTime orderTime = new DateTime();
                    // The string returned for the current time is shown as is in the dialog.
                    String result = HourDataSource.defaultHour(getApplicationContext()).isAvailableBusinessHoursTime(restaurantId, orderTime);
                    showMessageBox("Information", result);
                }
            }
        });

    }

    private void showMessageBox(final String title, final String message) {
        // Posts again even from the UI thread, so the dialog opens on a later pass of the message
        // loop.
        guiThread.post(new Runnable() {
            public void run() {
                Utility.messageBox(title, message, AppMainTabActivity.this);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only the first press of a gesture is checked; moves and releases pass straight through.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                // Raw screen coordinates are tested against the field's on-screen visible
                // rectangle, so taps on the field itself keep the keyboard open.
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        // The touch always goes on as usual, so a tap outside the field still reaches whatever
        // view it lands on.
        return super.dispatchTouchEvent(event);
    }
}
