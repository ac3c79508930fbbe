/*
 * Shows one restaurant menu item with its option groups, then either adds it to the cart or edits
 * an existing order line, depending on the mode passed in the arguments. onStart starts a loader
 * chain: option rows load first, and their completion starts the option group loader. Only when
 * the groups arrive are the selections restored or defaulted, the option list rebuilt and the
 * price shown. Required groups hold one chosen OptionItem each, keyed by group id, while optional
 * groups hold a list of checked items; the adapter callbacks change these maps and the price is
 * recomputed from them. The add button checks that each required group has a choice, then inserts
 * or updates an order item row through the content provider, and the options menu offers going
 * back, a downloaded item picture or deleting the edited line.
 */
package com.caldetro.tgexpress.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.caldetro.tgexpress.R;
import com.caldetro.tgexpress.adapter.AdditionalOptionItem;
import com.caldetro.tgexpress.adapter.BeOptionItem;
import com.caldetro.tgexpress.adapter.HeaderOptionItem;
import com.caldetro.tgexpress.adapter.InstructionOptionItem;
import com.caldetro.tgexpress.adapter.OptionItemAdapter;
import com.caldetro.tgexpress.adapter.RequiredOptionItem;
import com.caldetro.tgexpress.base.BaseFragment;
import com.caldetro.tgexpress.contentprovider.RestaurantContentProvider;
import com.caldetro.tgexpress.model.OrderItem;
import com.caldetro.tgexpress.model.RestaurantMenuItem;
import com.caldetro.tgexpress.util.Utility;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as loader callbacks for both option cursors and as listener for the three row kinds of
 * OptionItemAdapter, so instruction edits, optional check changes and required choices go straight
 * into this fragment's selection maps.
 */
public class NewMenuItemFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, OptionItemAdapter.OnInstructionRowOfAdapterListener,
		OptionItemAdapter.OnAdditionalRowOfAdapterListener, OptionItemAdapter.OnRequiredRowOfAdapterListener {

	private TextView menuName;
	private TextView menuDescription;
	private TextView menuPrice;
	private TextView menuQuantity;
	private Button menuAddItem;

	private Button btnIncreaseQuantity;
	private Button btnDecreaseQuantity;
	private ListView optionListView;
	/**
	 * Placeholder given to the instruction row while no instruction is set; addUserContentValues
	 * writes an empty c_special_order while instructionMessage still refers to this same constant.
	 */
	public static final String DEFAULT_INSTRUCTION = "e.g. Please don't put MSG";
	private String instructionMessage = DEFAULT_INSTRUCTION;
	/**
	 * Flat row list handed to OptionItemAdapter; InitializeListViewForOption clears and refills it
	 * on each group load.
	 */
	private List<BeOptionItem> optionItems = new ArrayList<BeOptionItem>();
	private OptionItemAdapter optionItemAdapter;
	/**
	 * Menu item from the arguments; in MODE_DEL it is cast to OrderItem, so an edit must receive
	 * an OrderItem parcelable.
	 */
	private RestaurantMenuItem item;

	/**
	 * MODE_ADD inserts a new cart line; MODE_DEL edits an existing order line, restores its stored
	 * choices and inflates the delete menu.
	 */
	public static final int MODE_ADD = 1;
	public static final int MODE_DEL = 2;
	public static final String KEY_MODE = "com.caldetro.tgexpress.menuitemmode";
	public static final String KEY_RESTAURANT_MENU_ITEM = "com.caldetro.tgexpress.restaurantmenuitem";

	/**
	 * Read from KEY_MODE in onCreateView; any value other than MODE_ADD or MODE_DEL inflates no
	 * options menu and makes the add button do nothing after validation.
	 */
	private int mode;

	// Query option item projection
	protected static final String[] OPTION_PROJECTION = new String[] {
			"rowid _id", // 0
			"opt_id", // 1
			"opt_name", // 2
			"i_restaurant_id", // 3
			"d_extra_charge", // 4
			"opt_groupid", // 5
			"opt_seqnum", // 6
	};

	// Query option group projection
	protected static final String[] OPTION_GROUP_PROJECTION = new String[] {
			"g.opt_groupid", // 0
			"opt_groupDesc", // 1
			"IsMultiple", // 2
	};

	/**
	 * Loader ids: onStart only starts CURSOR_OPTION_ITEM, and its completion starts
	 * CURSOR_OPTION_GROUP, so group handling runs after the option rows are read.
	 */
	public static final int CURSOR_OPTION_ITEM = 0;
	public static final int CURSOR_OPTION_GROUP = 1;

	/**
	 * Every option row of the item in cursor order (opt_seqnum, then opt_id); replaced on each
	 * non-empty item load.
	 */
	private ArrayList<OptionItem> availOptions;
	/**
	 * Groups by id, used to look up group names for list rows and validation messages.
	 */
	private HashMap<Integer, OptionGroup> availGroups;

	/**
	 * Group ids split by IsMultiple: 1 goes to optionalGroupArray, any other value to
	 * requiredGroupArray; both are cleared and refilled on each non-empty group load.
	 */
	private ArrayList<Integer> requiredGroupArray = new ArrayList<Integer>();
	private ArrayList<Integer> optionalGroupArray = new ArrayList<Integer>();
	/**
	 * One chosen option per required group, keyed by group id, so picking another option in the
	 * same group replaces the old one. It survives reloads, which is why restoring and defaulting
	 * skip groups already filled.
	 */
	private HashMap<Integer, OptionItem> selectedRequiredItemDic = new HashMap<Integer, OptionItem>();
	/**
	 * Checked options per optional group; a group's list may be empty after all its boxes are
	 * unchecked, which adds nothing to the price or to the stored option string.
	 */
	private HashMap<Integer, ArrayList<OptionItem>> selectedOptionalItemDic = new HashMap<Integer, ArrayList<OptionItem>>();

	/**
	 * Opened when the option item loader is created and dismissed once groups finish loading, so
	 * it covers both loads.
	 */
	private ProgressDialog dialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Needed for onCreateOptionsMenu to be called, where the menu is picked by mode.
		setHasOptionsMenu(true);
		getActivity().setTitle("Menu Detail");

		Bundle args = getArguments();
		mode = args.getInt(KEY_MODE);
		// Both argument keys must be present; item is used without a null check from onStart on.
		item = args.getParcelable(KEY_RESTAURANT_MENU_ITEM);

		return inflater.inflate(R.layout.new_menu_item, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Views are looked up here rather than in onCreateView because getView() only returns the
		// layout after onCreateView has returned.
		initViews();
		bindingListener();

		menuName.setText(item.getName());
		menuDescription.setText(item.getDescription());
		menuPrice.setText(item.getFormattedPrice());
		menuAddItem.setFocusableInTouchMode(true);
		menuAddItem.requestFocus();

		// Created on the main thread, since onStart runs there; DownloadImageTask posts its
		// failure toast through it from the background thread.
		guiThread = new Handler();

		// Load option items in background; option groups are loaded afterwards
		getActivity().getSupportLoaderManager().destroyLoader(
				CURSOR_OPTION_ITEM);
		// The destroyLoader call just before drops any earlier loader with this id, so initLoader
		// creates a fresh one and options are read again on every start instead of reusing the old
		// cursor.
		getActivity().getSupportLoaderManager().initLoader(CURSOR_OPTION_ITEM,
				null, this);
	}

	/**
	 * imageLayout and image are created by DownloadImageTask in the background and shown in its
	 * onPostExecute.
	 */
	private View imageLayout;
	private ImageView image;
	private Handler guiThread;

	private void initViews() {
		menuName = (TextView) getView().findViewById(R.id.menu_name);
		menuDescription = (TextView) getView().findViewById(
				R.id.menu_description);
		menuPrice = (TextView) getView().findViewById(R.id.menu_total_price);
		menuAddItem = (Button) getView().findViewById(R.id.menu_add_item);
		menuQuantity = (TextView) getView().findViewById(R.id.menu_quantity);
		btnIncreaseQuantity = (Button) getView().findViewById(
				R.id.btn_increase_quantity);
		btnDecreaseQuantity = (Button) getView().findViewById(
				R.id.btn_decrease_quantity);
		optionListView = (ListView) getView().findViewById(R.id.option_listview);
	}

	private void bindingListener() {
		btnIncreaseQuantity.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The quantity lives only in this TextView and is parsed back each time; the text
				// must be an integer or valueOf throws.
				int quantity = Integer.valueOf(menuQuantity.getText()
						.toString());
				// With the decrease button's lower bound of 1, these buttons keep the quantity
				// between 1 and 10.
				if (quantity < 10) {
					quantity++;
					menuQuantity.setText(String.valueOf(quantity));

					displayTotalPrice(quantity);
				}
			}
		});

		btnDecreaseQuantity.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int quantity = Integer.valueOf(menuQuantity.getText()
						.toString());

				if (quantity > 1) {
					quantity--;
					menuQuantity.setText(String.valueOf(quantity));

					displayTotalPrice(quantity);
				}
			}
		});

		menuAddItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addItemOrSave();
			}
		});
	}

	// Update value when edit mode
	private void updateValueInEditMode() {
		// Called after both loads, before the rows are built, so rows and price reflect what it
		// selects. Edit mode restores the stored choices, quantity and instruction; add mode only
		// gives each required group a default choice.
		if (mode == NewMenuItemFragment.MODE_DEL) {
			OrderItem oi = (OrderItem) item;
			// If configured item prices and special instructions, series of item
			// options are delimited by ,
			String selectedItemOption = oi.getSelectedItemOption();
			// Restored only on the first load: a reload on a later onStart keeps the user's choices.
			if (selectedItemOption.trim().length() > 0 && selectedRequiredItemDic.isEmpty()
					&& selectedOptionalItemDic.isEmpty()) {
				// Each piece goes through Integer.valueOf later, so the stored string must be
				// comma-separated integers; e.g. "103,110" yields ids 103 and 110, each looked up
				// in availOptions and placed by its group.
				String[] options = selectedItemOption.split("\\,");
				for (String option : options) {
					OptionItem item = getOptionItemById(option);
					// Ids with no matching option row are skipped, and an option whose group is in
					// neither array is dropped too.
					if (item != null) {
						if (requiredGroupArray.contains(item.getGroupIdInteger())) {
							// A second stored id in the same required group overwrites the first,
							// keeping one choice per group.
							selectedRequiredItemDic.put(
									item.getGroupIdInteger(), item);
						} else if (optionalGroupArray.contains(item.getGroupIdInteger())) {
							ArrayList<OptionItem> itemArray = selectedOptionalItemDic
									.get(item.getGroupIdInteger());
							if (itemArray == null) {
								itemArray = new ArrayList<OptionItem>();
							}
							// OptionItem does not override equals, so contains matches the same
							// instance; getOptionItemById returns instances from availOptions, so
							// an id repeated in the stored string is added once.
							if (!itemArray.contains(item)) {
								itemArray.add(item);
							}

							selectedOptionalItemDic.put(
									item.getGroupIdInteger(), itemArray);
						}
					}
				}
			}

			// Quantity and instruction are taken from the order line on every reload, unlike the
			// option maps, which are only filled when empty.
			menuQuantity.setText(String.valueOf(oi.getQuantity()));
			instructionMessage = oi.getSpecialOrder();

			// The button reads Save in edit mode; addItemOrSave picks save() by the same mode.
			menuAddItem.setText(R.string.save);
		} else {
			// Prepare data structure for required group

			HashMap<Integer, ArrayList<OptionItem>> optionItemDic = new HashMap<Integer, ArrayList<OptionItem>>();
			// Collects each required group's options from availOptions so the default can be
			// picked per group below.
			for (Integer groupId : requiredGroupArray) {
				ArrayList<OptionItem> itemArray = new ArrayList<OptionItem>();
				for (OptionItem optionItem : availOptions) {
					if (groupId.equals(optionItem.getGroupIdInteger())) {
						itemArray.add(optionItem);
					}
				}

				optionItemDic.put(groupId, itemArray);
			}
			// Select the default item for each required group
			for (Integer groupId : requiredGroupArray) {
				ArrayList<OptionItem> itemArray = optionItemDic.get(groupId);
				// A required group with no option rows gets no default selection, and a group the
				// user has already chosen in keeps that choice when onStart loads the options again.
				if (itemArray.size() > 0 && !selectedRequiredItemDic.containsKey(groupId)) {
					// The item with the lowest sequence number is the default
					Collections.sort(itemArray,
							new OptionItemSequenceNoComparator());
					// After sorting by opt_seqnum the first element is the default; for options
					// with seq 2 and 1, the seq-1 option is chosen. Collections.sort is stable, so
					// equal seq numbers keep the cursor's opt_id order.
					OptionItem item = itemArray.get(0);
					selectedRequiredItemDic.put(groupId, item);
				}
			}
		}
	}

	/**
	 * Linear search by opt_id; returns null for an unknown id and throws NumberFormatException if
	 * idString is not an integer.
	 */
	private OptionItem getOptionItemById(String idString) {
		int optId = Integer.valueOf(idString);
		for (OptionItem item : availOptions) {
			if (item.getOptId() == optId) {
				return item;
			}
		}

		return null;
	}

	private void displayTotalPrice(int quantity) {
		// Two decimals in the default locale, e.g. 31.5 shows as "$31.50".
		String priceString = String.format("$%.2f", getTotalPrice(quantity));
		menuPrice.setText(priceString);
	}

	private double getTotalPrice(int quantity) {
		// Unit price plus every selected option's extra charge, times quantity; e.g. price 8.50, a
		// required option at 1.00 and two checked optionals at 0.50 give 10.50 per unit, and
		// quantity 3 gives 31.50.
		double totalPricePerUnit = item.getPrice() + getTotalOptionPricePerUnit();
		double totalPrice = totalPricePerUnit * quantity;

		return totalPrice;
	}

	private double getTotalOptionPricePerUnit() {
		// Sums extra charges over the required choices and every checked optional item; no
		// selection adds 0.
		double requiredItemPrice = 0;
		for (OptionItem item : selectedRequiredItemDic.values()) {
			requiredItemPrice += item.getExtraCharge();
		}

		double optionalItemPrice = 0;
		for (ArrayList<OptionItem> itemArray : selectedOptionalItemDic
				.values()) {
			for (OptionItem optionItem : itemArray) {
				optionalItemPrice += optionItem.getExtraCharge();
			}
		}

		return requiredItemPrice + optionalItemPrice;
	}

	private String getAllSelectedOptions() {
		// e.g. 103,110
		String allItemOption = "";
		// Required choices come first, then optional ones, each in HashMap iteration order, so id
		// order need not match display order; e.g. 103, then 110 and 112, build "103,110,112,"
		// before the trailing comma is cut.
		for (OptionItem item : selectedRequiredItemDic.values()) {
			String itemValueString = String.format("%d,", item.getOptId());
			allItemOption += itemValueString;
		}

		for (ArrayList<OptionItem> itemArray : selectedOptionalItemDic
				.values()) {
			for (OptionItem optionItem : itemArray) {
				String itemValueString = String.format("%d,",
						optionItem.getOptId());
				allItemOption += itemValueString;
			}
		}

		// Remove trailing ','
		if (allItemOption.length() > 0) {
			// Cut only when something was appended, so no selections give an empty string.
			allItemOption = allItemOption.substring(0,
					allItemOption.length() - 1);
		}

		return allItemOption;
	}

	/**
	 * Validation stops at the first required group without a choice and shows its name without
	 * writing anything; the row is written and a confirmation shown only when every required group
	 * has a choice.
	 */
	private void addItemOrSave() {
		// For required option item validation
		for (Integer groupId : requiredGroupArray) {
			if (selectedRequiredItemDic.containsKey(groupId) == false) {
				// requiredGroupArray and availGroups are filled from the same group cursor, so
				// each required id has an entry here.
				OptionGroup group = availGroups.get(groupId);

				String message = String.format(
						"Please select item option of '%s' before add to order",
						group.getGroupName());
				if (mode == NewMenuItemFragment.MODE_DEL) {
					message = String
							.format("Please select item option of '%s' before save order",
									group.getGroupName());
				}

				Utility.messageBox("Required Choices", message, getActivity());
				return;
			}
		}

		if (mode == NewMenuItemFragment.MODE_ADD) {
			addItem();
			// The confirmation's OK button leaves the screen, so the write is done before the user
			// can leave.
			messageBox(null, "Item added", getActivity());
		} else if (mode == NewMenuItemFragment.MODE_DEL) {
			save();
			messageBox(null, "Item saved", getActivity());
		}
	}

	/**
	 * Unlike Utility.messageBox, this dialog's OK button pops the fragment, returning to the
	 * previous screen after an add or save.
	 */
	private void messageBox(String title, String message, Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title)
				.setMessage(message)
				.setNegativeButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								mActivity.popFragments();
							}
						}).show();
	}

	/**
	 * Columns shared by insert and update: quantity, line total for that quantity, instruction and
	 * the selected option ids.
	 */
	private void addUserContentValues(ContentValues values) {
		int quantity = Integer.parseInt(menuQuantity.getText().toString());

		values.put("i_quantity", quantity);
		// Stores the line total, not the unit price, e.g. 31.50 for three units at 10.50.
		values.put("n_item_total_price", getTotalPrice(quantity));
		// Compares by reference, so an empty value is written only while the field still holds the
		// constant itself; any instruction set through the adapter is written as given.
		if (instructionMessage == DEFAULT_INSTRUCTION) {
			values.put("c_special_order", "");
		} else {
			values.put("c_special_order", instructionMessage);
		}

		// selected_item_option(TEXT) - configured item prices and special
		// instructions, series of item options are delimited by ,
		values.put("c_selected_item_option",
				getAllSelectedOptions());
	}

	private void addItem() {
		ContentValues values = new ContentValues();

		// A new line goes into the order numbered "cart" with price number 1; n_unit_price is the
		// base price without option charges, which appear only in n_item_total_price.
		values.put("c_order_no", "cart");
		values.put("i_menu_id", item.getCategoryNo());
		values.put("i_item_no", item.getItemNo());
		values.put("i_price_no", 1);
		values.put("n_unit_price", item.getPrice());
		addUserContentValues(values);

		getActivity().getContentResolver().insert(RestaurantContentProvider.ORDER_ITEM_URI, values);
	}

	private void save() {
		ContentValues values = new ContentValues();

		// An update rewrites only the user-editable columns and leaves order, menu and item
		// columns as they are.
		addUserContentValues(values);
		OrderItem oi = (OrderItem) item;
		// Addresses the single row by appending the order item id to the provider's order item
		// uri.
		Uri uri = Uri.parse(RestaurantContentProvider.ORDER_ITEM_URI + "/" + oi.getId());
		getActivity().getContentResolver().update(uri, values, null, null);
	}

	private void deleteItem() {
		OrderItem oi = (OrderItem) item;
		Uri uri = Uri.parse(RestaurantContentProvider.ORDER_ITEM_URI + "/" + oi.getId());
		getActivity().getContentResolver().delete(uri, null, null);

		// Pops the screen right after deleting, since the shown line no longer exists.
		mActivity.popFragments();
	}

	private void confirmDeleteItem() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Not cancelable, so the user must answer; only Yes deletes.
		builder.setMessage("Delete this item?")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						deleteItem();
						Toast.makeText(getActivity(), "Item deleted",
								Toast.LENGTH_SHORT).show();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Picks the menu resource by mode; no menu is added for any other mode.
		if (mode == NewMenuItemFragment.MODE_ADD) {
			inflater.inflate(R.menu.menu_item, menu);
		} else if (mode == NewMenuItemFragment.MODE_DEL) {
			inflater.inflate(R.menu.menu_item_del, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_back:
			mActivity.popFragments();
			break;
		case R.id.menu_picture:
			openImageDialog();
			break;
		case R.id.menu_delete:
			confirmDeleteItem();
			break;
		default:
			break;
		}

		// Returns the superclass result for every id, handled ones included.
		return super.onOptionsItemSelected(item);
	}

	private void openImageDialog() {
		// Category and item numbers are zero-padded to three digits, e.g. category 7 and item 12
		// give 007 and 012.
		new DownloadImageTask().execute(String.format(
				"http://web01.menu-images.example/menu/%s-%03d-%03d.jpg",
				"104", item.getCategoryNo(),
				item.getItemNo()));
	}

	/**
	 * Downloads and decodes the picture off the main thread, then shows it in a dialog; a
	 * cancelable progress dialog covers the wait.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		private ProgressDialog pDialog;

		protected Bitmap doInBackground(String... urls) {
			Bitmap bitmap = null;
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The dialog layout is inflated here on the background thread and kept in fragment
			// fields for onPostExecute.
			imageLayout = inflater.inflate(R.layout.image_dialog, null);
			image = (ImageView) imageLayout.findViewById(R.id.menu_image);

			try {
				URL url = new URL(urls[0]);
				try (InputStream in = url.openConnection().getInputStream()) {
					bitmap = BitmapFactory.decodeStream(in);
				}
			} catch (Exception e) {
				// Any failure, such as a bad url or a network error, posts a toast to the main
				// thread through guiThread and leaves bitmap null, so onPostExecute then shows its
				// own message as well.
				guiThread.post(new Runnable() {
					public void run() {
						Toast.makeText(getActivity(),
								R.string.image_not_available,
								Toast.LENGTH_SHORT).show();
					}
				});
			}
			// decodeStream also returns null for data it cannot decode, which onPostExecute treats
			// like a failure.
			return bitmap;
		}

		protected void onPreExecute() {
			pDialog = ProgressDialog.show(getActivity(), "",
					getResources().getString(R.string.please_wait), true, true,
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							// Cancelling the progress dialog cancels the task; AsyncTask then
							// calls onCancelled instead of onPostExecute, so no image dialog
							// appears.
							cancel(true);
						}
					});

		}

		protected void onPostExecute(Bitmap result) {
			pDialog.dismiss();

			if (result == null) {
				Toast.makeText(getActivity(), "No image found",
						Toast.LENGTH_SHORT).show();
			} else {
				image.setImageBitmap(result);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				Dialog d = builder.setView(imageLayout).create();
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				// Copies the dialog window's attributes and overrides only width and height, 450
				// pixels each, applying them after show().
				lp.copyFrom(d.getWindow().getAttributes());
				lp.width = 450;
				lp.height = 450;
				d.show();
				d.getWindow().setAttributes(lp);
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Stays null for any unknown id.
		CursorLoader cursorLoader = null;
		switch (id) {
		case CURSOR_OPTION_ITEM:
			
			// Loading dialog
			dialog = ProgressDialog.show(getActivity(), "",
					"Loading. Please wait...", true);
			
			// item.getOption() is passed as the selection clause with no arguments, so the item
			// supplies the filter; rows come ordered by opt_seqnum, then opt_id.
			cursorLoader = new CursorLoader(
				getActivity(),
				RestaurantContentProvider.OPTION_URI,
				OPTION_PROJECTION,
				item.getOption(),
				null,
				"opt_seqnum,opt_id ASC");
			break;
		case CURSOR_OPTION_GROUP:
			// Same selection for groups, ordered by o.opt_groupid, which sets the order of group
			// sections in the list.
			cursorLoader = new CursorLoader(
				getActivity(),
				RestaurantContentProvider.OPTION_GROUP_URI,
				OPTION_GROUP_PROJECTION,
				item.getOption(),
				null,
				"o.opt_groupid");
			break;
		default:
			break;
		}

		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Drives the two-step load: the item cursor fills availOptions and starts the group
		// loader; the group cursor fills the group structures, rebuilds the list and closes the
		// progress dialog.
		switch (loader.getId()) {
		case CURSOR_OPTION_ITEM:
			// Loads the cursor completed. It means loading of option items completed.
			loadCursorForOptionItem(data);
			
			// Re-start 2nd loader for option group
			getActivity().getSupportLoaderManager().destroyLoader(CURSOR_OPTION_GROUP);
			// Destroying first forces a new group loader, so groups are read again after each
			// options load instead of delivering an older cursor.
			getActivity().getSupportLoaderManager().initLoader(CURSOR_OPTION_GROUP, null, this);
			break;
		case CURSOR_OPTION_GROUP:
			// Loads the cursor completed. It means loading of option groups completed.
			loadCursorForOptionGroup(data);
			// Runs only after both cursors are read, because the list needs options and groups
			// together.
			reInitializeListViewAndBindingAdapter();
			
			dialog.dismiss();
			break;
		default:
			break;
		}

		// Logged once per finished loader, so twice for a full load.
		Log.d("TGExpress", "Loading option completed");

	}

	private void loadCursorForOptionItem(Cursor data) {
		// Initialize data structure first
		if (data.getCount() == 0) {
			return;
		}

		// Column indexes are looked up by name, so the projection must contain these columns; the
		// do-while reads the first row before moveToNext, and an empty cursor never gets here
		// because of the return above.
		int opt_id_idx = data.getColumnIndex("opt_id");
		int opt_name_idx = data.getColumnIndex("opt_name");
		int d_extra_charge_idx = data.getColumnIndex("d_extra_charge");
		int opt_groupid_idx = data.getColumnIndex("opt_groupid");
		int opt_seqnum_idx = data.getColumnIndex("opt_seqnum");

		// A new list per load, so rows from an earlier load are dropped.
		availOptions = new ArrayList<OptionItem>();
		data.moveToFirst();
		do {
			// extract properties from cursor
			int opt_id = data.getInt(opt_id_idx);
			String opt_name = data.getString(opt_name_idx);
			double extra_charge = data.getDouble(d_extra_charge_idx);
			int opt_groupid = data.getInt(opt_groupid_idx);
			int opt_seqnum = data.getInt(opt_seqnum_idx);

			OptionItem optionItem = new OptionItem(opt_id, opt_name, extra_charge, opt_groupid, opt_seqnum);
			availOptions.add(optionItem);
		} while (data.moveToNext());
	}

	private void loadCursorForOptionGroup(Cursor data) {
		// Initialize data structure first
		if (data.getCount() == 0) {
			return;
		}

		int group_id_idx = data.getColumnIndex("opt_groupid");
		int group_name_idx = data.getColumnIndex("opt_groupDesc");
		int isMultiple_idx = data.getColumnIndex("IsMultiple");

		availGroups = new HashMap<Integer, OptionGroup>();
		// Clearing before refilling keeps each group id once when groups load again on a later
		// onStart.
		optionalGroupArray.clear();
		requiredGroupArray.clear();
		data.moveToFirst();
		do {
			// extract properties from cursor
			int groupId = data.getInt(group_id_idx);
			String groupName = data.getString(group_name_idx);
			int isMultiple = data.getInt(isMultiple_idx);

			OptionGroup optionGroup = new OptionGroup(groupId, groupName, isMultiple);
			availGroups.put(groupId, optionGroup);

			// IsMultiple 1 marks a multi-select optional group; every other value, 0 included,
			// makes the group required with exactly one choice.
			if (optionGroup.isMultiple() == 1) {
				optionalGroupArray.add(optionGroup.getGroupId());
			} else {
				requiredGroupArray.add(optionGroup.getGroupId());
			}
		} while (data.moveToNext());
	}

	/**
	 * Builds the flat row list: a "Required Choices" header if any required group exists, one
	 * required row per required group, then per optional group a header and one checkbox row per
	 * option, and last an "Item Details" header with the instruction row. Sections follow group
	 * array order, which comes from the group cursor.
	 */
	private void InitializeListViewForOption() {
		optionItems.clear();

		// Add required group
		if (requiredGroupArray.size() > 0) {
			HeaderOptionItem requiredHeader = new HeaderOptionItem(
					"Required Choices");
			optionItems.add(requiredHeader);
		}

		RequiredOptionItem requiredOption;
		OptionGroup optionGroup;
		for (Integer groupId : requiredGroupArray) {
			optionGroup = availGroups.get(groupId);

			// A chosen group shows the option name and charge, e.g. "Large - $1.50"; otherwise the
			// row shows a prompt.
			if (selectedRequiredItemDic.containsKey(groupId)) {
				OptionItem selectedItem = selectedRequiredItemDic.get(groupId);
				String description = String.format("%s - $%.2f",
						selectedItem.getOptName(),
						selectedItem.getExtraCharge());
				requiredOption = new RequiredOptionItem(
						optionGroup.getGroupName(), description);
				requiredOption.setSelectedItem(selectedItem);
			} else {
				requiredOption = new RequiredOptionItem(
						optionGroup.getGroupName(), "Make your selection");

			}

			// The row gets every option of its group from availOptions.
			ArrayList<OptionItem> items = getAvailableOptionItemByGroupId(groupId);
			requiredOption.setItems(items);

			optionItems.add(requiredOption);
		}

		// Optional groups
		AdditionalOptionItem additionalOption;
		HeaderOptionItem optionalHeader;
		int groupIdInt;
		ArrayList<OptionItem> itemArray;
		for (Integer groupId : optionalGroupArray) {
			groupIdInt = groupId;
			optionGroup = availGroups.get(groupId);

			optionalHeader = new HeaderOptionItem(optionGroup.getGroupName());
			optionItems.add(optionalHeader);

			for (OptionItem item : availOptions) {
				// Options are matched by group id in availOptions order, so checkbox rows follow
				// opt_seqnum, then opt_id.
				if (groupIdInt == item.getGroupId()) {
					additionalOption = new AdditionalOptionItem(item.getOptName());

					itemArray = selectedOptionalItemDic.get(groupId);
					// The checked state comes from selectedOptionalItemDic, matched by instance.
					if (itemArray != null && itemArray.contains(item)) {
						additionalOption.setSelected(true);
					}

					additionalOption.setOptionItem(item);
					optionItems.add(additionalOption);
				}

			}

		}

		// Special instructions group
		HeaderOptionItem instructionHeader = new HeaderOptionItem(
				"Item Details");
		optionItems.add(instructionHeader);
		// The instruction row starts with instructionMessage, which is the placeholder until set.
		InstructionOptionItem instructionOption = new InstructionOptionItem(
				"Special Instructions", instructionMessage);

		optionItems.add(instructionOption);
	}

	/**
	 * Same filter as the loop in updateValueInEditMode, returned as a new list in availOptions
	 * order.
	 */
	private ArrayList<OptionItem> getAvailableOptionItemByGroupId(Integer groupId) {
		ArrayList<OptionItem> optionItems = new ArrayList<OptionItem>();
		int groupIdInt = groupId;
		for (OptionItem item : availOptions) {
			if (groupIdInt == item.getGroupId()) {
				optionItems.add(item);
			}
		}

		return optionItems;
	}

	/**
	 * Nothing to release: cursor rows are copied into OptionItem and OptionGroup objects on load.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	private void reInitializeListViewAndBindingAdapter() {
		// The selection must be settled before rows are built, since rows read the selection maps
		// for their text and checked state.
		updateValueInEditMode();
		InitializeListViewForOption();

		int quantity = Integer.valueOf(menuQuantity.getText().toString());
		displayTotalPrice(quantity);

		// A new adapter over the rebuilt list each time; the listeners are set on it so its
		// callbacks reach this fragment.
		optionItemAdapter = new OptionItemAdapter(optionItems, getActivity());
		optionListView.setAdapter(optionItemAdapter);

		optionItemAdapter.setOnInstructionRowOfAdapterClickListener(this);
		optionItemAdapter.setOnAdditionalRowListener(this);
		optionItemAdapter.setOnRequiredRowClickListener(this);
	}

	@Override
	public void onInstructionRowOfAdapterClick(String instructionMessage) {
		// Kept for addUserContentValues, and the list is redrawn.
		this.instructionMessage = instructionMessage;

		optionItemAdapter.notifyDataSetChanged();
	}

	/**
	 * Adds or removes the item in its group's list, creating the list on first check, and puts it
	 * back so the map holds it; unchecking an item not in the list changes nothing. The price is
	 * then recomputed.
	 */
	@Override
	public void onCheckdChanged(OptionItem item, boolean isChecked) {
		// Add item to array
		ArrayList<OptionItem> optionItemArray = selectedOptionalItemDic
				.get(item.getGroupIdInteger());
		if (optionItemArray == null) {
			optionItemArray = new ArrayList<OptionItem>();
		}

		if (isChecked) {
			if (optionItemArray.contains(item) == false) {
				optionItemArray.add(item);
			}
		} else {
			optionItemArray.remove(item);
		}

		selectedOptionalItemDic.put(item.getGroupIdInteger(), optionItemArray);

		int quantity = Integer.valueOf(menuQuantity.getText().toString());
		displayTotalPrice(quantity);
	}

	/**
	 * Replaces the group's choice, redraws the rows and recomputes the price; e.g. switching from
	 * a 1.00 option to a 1.50 one at quantity 2 raises the total by 1.00.
	 */
	@Override
	public void onRequiredRowClick(OptionItem selectedItem) {
		selectedRequiredItemDic.put(selectedItem.getGroupIdInteger(),
				selectedItem);
		optionItemAdapter.notifyDataSetChanged();

		int quantity = Integer.valueOf(menuQuantity.getText().toString());
		displayTotalPrice(quantity);
	}

	/**
	 * One group row; isMultiple keeps the raw IsMultiple column value.
	 */
	private class OptionGroup {
		// opt_groupid,opt_groupDesc,IsMultiple
		private int groupId;
		private String groupName;
		private int isMultiple;

		public OptionGroup(int groupId, String groupName, int isMultiple) {
			this.groupId = groupId;
			this.groupName = groupName;
			this.isMultiple = isMultiple;
		}

		public int getGroupId() {
			return this.groupId;
		}

		public String getGroupName() {
			return groupName;
		}

		public int isMultiple() {
			return isMultiple;
		}

		public String toString() {
			return String.format("%d %s %d", groupId, groupName, isMultiple);
		}
	}

	/**
	 * Ascending by sequence number through subtraction, e.g. 2 - 5 = -3 puts seq 2 first; the sign
	 * is right only while the difference fits in an int.
	 */
	public class OptionItemSequenceNoComparator implements
			Comparator<OptionItem> {

		@Override
		public int compare(OptionItem item1, OptionItem item2) {
			return item1.getSeqNum() - item2.getSeqNum();
		}
	}

	/**
	 * One option row; equals is not overridden, so list lookups match the same instance.
	 */
	public class OptionItem {
		// opt_id,opt_name,d_extra_charge,opt_groupid,opt_seqnum
		private int optId;
		private String optName;
		private double extraCharge;
		private int optGroupId;
		private int optSeqnum;

		public OptionItem(int optId, String optName, double extraCharge, int optGroupId, int optSeqnum) {
			this.optId = optId;
			this.optName = optName;
			this.extraCharge = extraCharge;
			this.optGroupId = optGroupId;
			this.optSeqnum = optSeqnum;
		}

		public int getOptId() {
			return optId;
		}

		public String getOptName() {
			return optName;
		}

		public double getExtraCharge() {
			return this.extraCharge;
		}

		public int getGroupId() {
			return this.optGroupId;
		}

		/**
		 * Boxed form used as key in the selection maps and with contains on the group arrays.
		 */
		public Integer getGroupIdInteger() {
			return this.optGroupId;
		}

		public int getSeqNum() {
			return this.optSeqnum;
		}

		public String toString() {
			return optName;
		}
	}
}
