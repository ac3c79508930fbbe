/*
 * Shows a restaurant menu as an expandable list grouped by category, and lets the user open an
 * item or go to checkout. Each onStart shows a progress dialog and submits a WSDBUpdateTask, given
 * the stored database timestamp, on a fresh single-thread executor. setWSDBUpdateResponse saves
 * downloaded tables and a new timestamp, and getNoData keeps the stored data. Both post to the
 * main thread through guiThread, close the dialog, and then read the saved menu through a
 * CursorLoader on RestaurantContentProvider into the static RestaurantMenu. The adapter reads that
 * menu by position, and the options menu filters it to one category or pushes the confirm screen.
 */
package com.caldetro.tgexpress.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.caldetro.tgexpress.R;
import com.caldetro.tgexpress.base.BaseFragment;
import com.caldetro.tgexpress.contentprovider.RestaurantContentProvider;
import com.caldetro.tgexpress.datasource.HourDataSource;
import com.caldetro.tgexpress.datasource.WSDBUpdateDataSource;
import com.caldetro.tgexpress.model.Hour;
import com.caldetro.tgexpress.model.RestaurantMenuItem;
import com.caldetro.tgexpress.util.ImageLoader;
import com.caldetro.tgexpress.util.Utility;
import com.caldetro.tgexpress.webservice.HourTask;
import com.caldetro.tgexpress.webservice.WSDBUpdateTask;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;

public class MenuFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>{

    private ProgressDialog dialog;
    private ExecutorService wsExecutor;
    private Future<?> wsFuture;
    private Future<?> wsFutureHour;

    private Handler guiThread;
    /**
     * Static, so the parsed menu outlives this fragment instance and is reused when the view is
     * rebuilt. startLoaderMenuDetail queries the database only while it is empty, and
     * setWSDBUpdateResponse swaps in a new empty menu to force a reload.
     */
    private static RestaurantMenu menu = new RestaurantMenu();
    private MyExpandableListAdapter adapter;
    private ExpandableListView elView;

    /**
     * Columns for the menu query. The rowid is aliased to _id, the column name Android cursor
     * adapters look for, and several columns are qualified by table name.
     */
    protected static final String[] MENU_PROJECTION = new String[] {
            "b_menus_items.rowid _id",
            "b_menus.i_menu_id",
            "c_menu_name",
            "b_menus_items.i_item_no",
            "c_item_name",
            "c_item_description",
            "n_price",
            "b_menus_items.c_item_option",
            "b_menus.i_active_period"
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked, so the category and checkout actions would not appear.
        setHasOptionsMenu(true);

        return inflater.inflate(R.layout.menu, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        getActivity().setTitle("Menu");

        // Runs on every start, so returning to this screen asks the server again each time.
        getWSDBUpdate();
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStart shows the dialog and asks for updates again.
        dialog.dismiss();
        // Once shut down, the executor rejects new tasks with RejectedExecutionException, which
        // getWSDBUpdate and getHours catch. A task already running may still finish and post to
        // guiThread, which is why those callbacks check getActivity().
        wsExecutor.shutdown();
    }

    private void startLoaderMenuDetail() {

        elView = (ExpandableListView)getView().findViewById(R.id.menu_list);

        // Only an empty menu is reloaded. Destroying loader 0 first makes initLoader create a
        // fresh CursorLoader, so onLoadFinished fills the menu again instead of a loader from an
        // earlier start handing back its old cursor.
        if (menu.isEmpty()) {
            getActivity().getSupportLoaderManager().destroyLoader(0);
            getActivity().getSupportLoaderManager().initLoader(0, null, this);
        }

        // A new adapter is bound each time because menu may have been replaced, and the adapter
        // keeps the reference it is given, so it has to be built after that swap.
        adapter = new MyExpandableListAdapter(menu);
        elView.setAdapter(adapter);

        elView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                openMenuItem(groupPosition, childPosition);
                return true;
            }
        });


    }

    private void getWSDBUpdate() {

        // The dialog stays up until getNoData, setWSDBUpdateResponse or onStop dismisses it.
        dialog = ProgressDialog.show(getActivity(), "", "Updating data, Please wait..", true);

        Log.i("TGExpress", "MenuFragment - getWSDBUpdate");

        // A new Handler and executor are made on each call, because onStop shut the previous
        // executor down and it cannot accept work again.
        guiThread = new Handler();
        wsExecutor = Executors.newSingleThreadExecutor();

        // Cancelling with interrupt stops a request still pending from an earlier start.
        if (wsFuture != null) {
            wsFuture.cancel(true);
        }

        try {
            // The last saved database timestamp goes to the task along with the fixed restaurant
            // id string; setWSDBUpdateResponse advances it only after a save.
            String lastUpdate = WSDBUpdateDataSource.defaultWSDBUpdate(getActivity()).getDBTimeStamp();
            WSDBUpdateTask wsDBUpdateTask = new WSDBUpdateTask(this, "104", lastUpdate);
            wsFuture = wsExecutor.submit(wsDBUpdateTask);

        } catch (final RejectedExecutionException e) {
            Log.d("TGExpress", "RejectedExecutionException", e);
        }
    }

    /**
     * Uses the same cancel-then-submit pattern as getWSDBUpdate, on the executor that call
     * creates, so it has to run between getWSDBUpdate and onStop. After onStop the submit is
     * rejected and only logged.
     */
    private void getHours() {

        if (wsFutureHour != null) {
            wsFutureHour.cancel(true);
        }

        try {
            HourTask hourTask = new HourTask(this, "104");
            wsFutureHour = wsExecutor.submit(hourTask);

        } catch (final RejectedExecutionException e) {
            Log.d("TGExpress", "RejectedExecutionException", e);
        }
    }

    /**
     * May be called off the main thread, so the work is posted to guiThread. It stores the hours,
     * checks the current time against them through HourDataSource, and shows whatever string that
     * returns.
     */
    public void setHourResponse(final Hour[] hours) {
        guiThread.post(new Runnable() {
            public void run() {
                // An empty array stores nothing and shows no message.
                if (hours.length > 0) {

                    Log.d("TGExpress", String.format("MenuFragment - Hours = %d", hours.length));

                    HourDataSource.defaultHour(MenuFragment.this.getActivity()).insertHours(hours);

                    int restaurantId = Integer.valueOf("104");
                    DateTime orderTime = new DateTime();

                    String result = HourDataSource.defaultHour(MenuFragment.this.getActivity()).isAvailableBusinessHoursTime(restaurantId, orderTime);
                    // showMessageBox posts again, so the box appears after this runnable returns.
                    showMessageBox("", result);
                }
            }
        });
    }

    /**
     * Posting keeps Utility.messageBox on the main thread even when it is called from elsewhere.
     */
    private void showMessageBox(final String title, final String message) {
        guiThread.post(new Runnable() {
            public void run() {
                Utility.messageBox(title, message, MenuFragment.this.getActivity());
            }
        });

    }

    /**
     * Dismisses the dialog and shows the list from what is already stored, writing nothing and
     * leaving the timestamp unchanged.
     */
    public void getNoData() {
        guiThread.post(new Runnable(){
            public void run(){
                // The screen may have gone (its activity destroyed) while the request ran.
                if (getActivity() == null) {
                    return;
                }
                dialog.dismiss();

                Log.d("TGExpress", "MenuFragment - getNoData");

                startLoaderMenuDetail();
            }
        });
    }

    /**
     * Takes one JSON array per table plus the new timestamp, and does all of its work on the main
     * thread through guiThread.
     */
    public void setWSDBUpdateResponse(final JSONArray menus, final JSONArray menuItems, final JSONArray optionGroups, final JSONArray options, final JSONArray itemPrices, final JSONArray businessHour, final JSONArray charges, final JSONArray settings, final String newTimeStamp) {

        guiThread.post(new Runnable() {
            public void run() {
                // The screen may have gone (its activity destroyed) while the request ran.
                if (getActivity() == null) {
                    return;
                }
                dialog.dismiss();

                // The tables are saved before the timestamp. If saving throws, the old timestamp
                // is kept and is sent again on the next start.
                WSDBUpdateDataSource.defaultWSDBUpdate(MenuFragment.this.getActivity()).insertWSDBUpdate(menus, menuItems, optionGroups, options, itemPrices, businessHour, charges, settings);

                WSDBUpdateDataSource.defaultWSDBUpdate(MenuFragment.this.getActivity()).setDBTimeStamp(newTimeStamp);

                // Convert string to correct format
                DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyyMMdd");
                // newTimeStamp must be in yyyyMMdd form, or Joda's parseDateTime throws
                // IllegalArgumentException, after the data and timestamp are already saved. The
                // date is printed again as month/day/year for the toast.
                DateTime newTimeStampDate = fmt.parseDateTime(newTimeStamp);
                fmt = DateTimeFormat.forPattern("MM/dd/yyyy");
                String newTimeString = newTimeStampDate.toString(fmt);

                String message = "Data Updated! - Last update : " + newTimeString;

                displayLongToast(message);

                Log.d("TGExpress", "MenuFragment - setWSDBUpdateResponse");

                // A new empty menu makes startLoaderMenuDetail reload from the database and bind a
                // fresh adapter to it, so rows from the old data are not mixed in.
                menu = new RestaurantMenu();
                startLoaderMenuDetail();
            }
        });
    }

    private void displayLongToast(String message){
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Returns a new CursorLoader

        CursorLoader cursorLoader = new CursorLoader(
                getActivity(),   // Parent activity context
                RestaurantContentProvider.MENU_URI,        // Table to query
                MENU_PROJECTION,     // We need to return column in this projection
                null,          // No selection clauses
                null,        // Nothing to select, so no selection arguments
                null      		   // Default sort order
        );
        // The loader runs this query off the main thread and hands the cursor to onLoadFinished;
        // it returns every row of the menu URI in provider order.
        return cursorLoader;

    }

    /**
     * Appends each row to the static menu, then refreshes the adapter, which already holds this
     * menu. A row whose category and item numbers are already present replaces that item, so
     * loading the same data twice adds no duplicates.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // Fill the menu from the result cursor

        int i_menu_id_idx 				= data.getColumnIndex("i_menu_id");
        int c_menu_name_idx 			= data.getColumnIndex("c_menu_name");
        int i_item_no_idx 				= data.getColumnIndex("i_item_no");
        int c_item_name_idx 			= data.getColumnIndex("c_item_name");
        int c_item_description_idx 		= data.getColumnIndex("c_item_description");
        int n_price_idx 				= data.getColumnIndex("n_price");
        int c_item_option_idx 			= data.getColumnIndex("c_item_option");
        int i_active_period_idx     	= data.getColumnIndex("i_active_period");

        // moveToFirst returns false on an empty cursor, so no rows leaves the menu empty.
        if (data.moveToFirst()) {
            do {
                menu.add(data.getInt(i_menu_id_idx), data.getString(c_menu_name_idx),
                         data.getInt(i_item_no_idx), data.getString(c_item_name_idx),
                         data.getString(c_item_description_idx), data.getDouble(n_price_idx),
                         data.getString(c_item_option_idx), data.getString(i_active_period_idx));
            } while (data.moveToNext());
        }

        adapter.notifyDataSetChanged();

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }


    /**
     * Passes the tapped item to a NewMenuItemFragment in add mode and has the activity push it
     * under the "Menu" tag.
     */
    private void openMenuItem(int groupPosition, int childPosition) {

        NewMenuItemFragment menuItemFragment = new NewMenuItemFragment();

        Bundle args = new Bundle();
        args.putInt("com.caldetro.tgexpress.menuitemmode", NewMenuItemFragment.MODE_ADD);
        // Positions are resolved through menu, so under a category filter group 0 maps to the
        // selected category.
        args.putParcelable("com.caldetro.tgexpress.restaurantmenuitem", menu.getItem(groupPosition, childPosition));
        menuItemFragment.setArguments(args);

        mActivity.pushFragments("Menu", menuItemFragment, true, true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        AlertDialog alert;

        switch (item.getItemId()) {
            case R.id.menu_category:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Menu Category");
                // Index 0 of the list is "(ALL)". Choosing n shows only the n-th category in
                // first-seen order, leaving one group, which is then expanded.
                builder.setItems(menu.getCategories(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                menu.selectCategory(which);
                                adapter.notifyDataSetChanged();
                                if (which > 0)
                                    elView.expandGroup(0);
                            }
                        });
                alert = builder.create();
                alert.show();
                break;

            case R.id.menu_checkout:
                checkout();
                break;

        }
        // The superclass result is returned for every item, including the two handled here.
        return super.onOptionsItemSelected(item);
    }

    private void checkout() {
        mActivity.pushFragments("Menu", new ConfirmFragment(), true, true);
    }


    /**
     * Exposes RestaurantMenu to ExpandableListView by position. Every count and lookup goes
     * through the menu's category filter, so one adapter serves both the full and the filtered
     * view.
     */
    class MyExpandableListAdapter extends BaseExpandableListAdapter {

        private LayoutInflater inflater = null;
        RestaurantMenu menu;
        public ImageLoader imageLoader;

        public MyExpandableListAdapter(RestaurantMenu menu) {
            this.menu = menu;
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            imageLoader= new ImageLoader(getActivity().getApplicationContext());
        }

        public void setMenu(RestaurantMenu menu) {
            this.menu = menu;
        }

        public Object getChild(int groupPosition, int childPosition) {
            return menu.getItem(groupPosition, childPosition);
        }

        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        public int getChildrenCount(int groupPosition) {

            return menu.getItemCount(groupPosition);
        }

        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

            View v = convertView;

            // Rows are inflated once and their subviews cached in a ChildViewHolder tag; recycled
            // rows reuse the holder and only their contents are reset.
            if (v == null) {

                v = inflater.inflate(R.layout.menu_child_row, null);

                final ChildViewHolder childViewHolder = new ChildViewHolder();
                childViewHolder.menuTitleText = (TextView) v.findViewById(R.id.menu_title);
                childViewHolder.menuDetailText = (TextView) v.findViewById(R.id.menu_detail);
                childViewHolder.menuPriceText = (TextView) v.findViewById(R.id.menu_price);
                childViewHolder.thumbImage = (ImageView) v.findViewById(R.id.menu_thumb_image);

                v.setTag(childViewHolder);

            }

            RestaurantMenuItem item = (RestaurantMenuItem) getChild(groupPosition, childPosition);
            if (item != null) {
                final ChildViewHolder childViewHolder = (ChildViewHolder) v.getTag();
                childViewHolder.menuTitleText.setText(item.getName());
                childViewHolder.menuDetailText.setText(item.getDescription());
                childViewHolder.menuPriceText.setText(String.format("%s", item.getFormattedPrice()));


                // The thumbnail address is built from the restaurant id and the category and item
                // numbers padded to three digits, so category 2, item 15 ends in -002-015.jpg.
                // Both listener methods return false, so Glide still sets the image itself. The
                // listener hides the view on failure and shows it on success, which also restores
                // rows recycled from a failed item.
                Glide.with(getActivity().getApplicationContext())
                        .load(String.format("http://images.example/menu/%s-%03d-%03d.jpg", "104", item.getCategoryNo(), item.getItemNo()))
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                childViewHolder.thumbImage.setVisibility(View.GONE);

                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                childViewHolder.thumbImage.setVisibility(View.VISIBLE);

                                return false;
                            }
                        })
                        .into(childViewHolder.thumbImage);

            }

            return v;
        }

        public Object getGroup(int groupPosition) {
            return menu.getCategory(groupPosition);
        }

        public int getGroupCount() {
            return menu.getCategoryCount();
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {

            View v = convertView;

            if (v == null) {
                inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.menu_cat, null);

                final GroupViewHolder groupViewHolder = new GroupViewHolder();
                groupViewHolder.groupText = (TextView) v.findViewById(R.id.menu_cat);

                v.setTag(groupViewHolder);
            }


            final GroupViewHolder groupViewHolder = (GroupViewHolder) v.getTag();
            groupViewHolder.groupText.setText(getGroup(groupPosition).toString());


            // Even and odd group positions alternate two colour pairs. Under a filter the single
            // group is position 0 and takes the first pair.
            if (groupPosition % 2 == 0) {
                groupViewHolder.groupText.setBackgroundResource(R.color.menu_cat_bg1);
                groupViewHolder.groupText.setTextColor(getResources().getColor(R.color.menu_cat_text1));
            } else {
                groupViewHolder.groupText.setBackgroundResource(R.color.menu_cat_bg2);
                groupViewHolder.groupText.setTextColor(getResources().getColor(R.color.menu_cat_text2));
            }

            return groupViewHolder.groupText;
        }

        public boolean hasStableIds() {
            return true;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }

    /**
     * Holders cache row subviews so recycled rows skip findViewById.
     */
    static class ChildViewHolder {
        protected TextView menuTitleText;
        protected TextView menuDetailText;
        protected TextView menuPriceText;
        protected ImageView thumbImage;
    }

    static class GroupViewHolder {
        protected TextView groupText;
    }

    /**
     * Keeps menu items grouped by category number and remembers the order in which categories and
     * items first arrive, so they can be addressed by list position.
     */
    private static class RestaurantMenu {

        /**
         * cats maps category number to name; items maps category number to a map of item number to
         * item.
         */
        private SparseArray<String> cats = null;
        private SparseArray<SparseArray<RestaurantMenuItem>> items = null;
        /**
         * catNoList and itemNoList hold the first-seen order of category numbers and, per
         * category, of item numbers. List positions index these lists.
         */
        private ArrayList<Integer> catNoList = null;
        private SparseArray<ArrayList<Integer>> itemNoList = null;
        /**
         * 0 means all categories. A value n above 0 selects catNoList entry n-1, matching the
         * offset that "(ALL)" adds in getCategories.
         */
        private int selCat = 0;


        public RestaurantMenu() {
            cats = new SparseArray<String>();
            items = new SparseArray<SparseArray<RestaurantMenuItem>>();
            catNoList = new ArrayList<Integer>();
            itemNoList = new SparseArray<ArrayList<Integer>>();
        }

        public boolean isEmpty() {
            return (cats == null || items == null) || (cats.size() == 0 && items.size() == 0);
        }

        /**
         * A repeated category or item number overwrites the name and the item object but adds no
         * list entry, so positions and counts stay in step.
         */
        public void add(int catNo, String cat, int itemNo, String name, String desc, double price, String option, String activePeriod) {

            if (!catNoList.contains(catNo)) {
                catNoList.add(catNo);
            }

            this.cats.put(catNo, cat);
            SparseArray<RestaurantMenuItem> map = items.get(catNo);
            if (map == null) {
                map = new SparseArray<RestaurantMenuItem>();
                items.put(catNo, map);
            }

            map.put(itemNo, new RestaurantMenuItem(catNo, cat, itemNo, name, desc, price, option, activePeriod));

            ArrayList<Integer> catItemNoList = itemNoList.get(catNo);
            if (catItemNoList == null) {
                catItemNoList = new ArrayList<Integer>();
                itemNoList.put(catNo, catItemNoList);
            }
            if (!catItemNoList.contains(itemNo)) {
                catItemNoList.add(itemNo);
            }
        }

        public void selectCategory(int selCat) {
            this.selCat = selCat;
        }

        public String[] getCategories() {
            // One slot more than the number of categories, for "(ALL)" at index 0. If categories 7
            // and then 3 are added, the result is "(ALL)", the name of 7, the name of 3.
            String[] array  = new String[cats.size()+1];
            array[0] = "(ALL)";
            for (int i=0; i<cats.size(); i++)
                array[i+1] = cats.get(catNoList.get(i));
            return array;
        }

        public int getCategoryCount() {
            // With a filter the list shows just one group.
            return selCat > 0 ? 1 : cats.size();
        }

        private int getCatNo(int catPosition) {
            // Under a filter the position is ignored and every position maps to the selected
            // category; callers pass 0 there because only one group exists.
            return selCat > 0 ? catNoList.get(selCat-1) : catNoList.get(catPosition);
        }

        public String getCategory(int catPosition) {
            return cats.get(getCatNo(catPosition));
        }

        public int getItemCount(int catPosition) {
            // The size of the item map equals the size of that category's itemNoList, because both
            // gain one entry per distinct item number.
            return items.get(getCatNo(catPosition)).size();
        }

        public RestaurantMenuItem getItem(int catPosition, int itemPosition) {
            // The position is first turned into an item number through itemNoList, because items
            // is keyed by number. If items 12 and 5 were added in that order, position 1 gives
            // item 5.
            int realItemNo = itemNoList.get(getCatNo(catPosition)).get(itemPosition);
            return items.get(getCatNo(catPosition)).get(realItemNo);
        }

        /**
         * Category names come out in ascending category-number order, because SparseArray keeps
         * its keys sorted, not in first-seen order.
         */
        @Override public String toString() {
            StringBuilder b = new StringBuilder();
            for (int i=0; i<cats.size(); i++) {
                b.append(cats.valueAt(i)).append(" ");
            }
            return b.toString();
        }
    }
}
