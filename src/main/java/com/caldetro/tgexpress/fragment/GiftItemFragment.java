/*
 * Shows one gift's image and lets the user go back or move on to redeeming it. The arguments
 * supply the gift id, description and image URL. onStart reads them and starts a background
 * download whose bitmap is placed in the image view on the UI thread. A cancelable progress dialog
 * covers the download, and cancelling it also pops this screen. The redeem menu item passes the id
 * and description on to GiftRedeemFragment in a new argument bundle.
 */
package com.caldetro.tgexpress.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.caldetro.tgexpress.R;
import com.caldetro.tgexpress.base.BaseFragment;

import java.io.InputStream;
import java.net.URL;

public class GiftItemFragment extends BaseFragment {

	private ImageView giftImageView;
	private String description;
	private int giftId;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.gift_item, container, false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Bundle args = getArguments();
		// A missing id reads as 0. The id and description are kept only so redeem can forward
		// them.
		giftId = args.getInt("com.caldetro.tgexpress.giftid", 0);
		description = args.getString("com.caldetro.tgexpress.giftdescription");
		String path = args.getString("com.caldetro.tgexpress.giftpath");
	
		// The view is looked up here, after onCreateView has inflated the layout. onPostExecute
		// later writes the bitmap into this field.
		giftImageView = (ImageView) getView().findViewById(R.id.giftImageView);
		// A new task starts on every onStart, so returning to this screen downloads the image
		// again.
		new DownloadImageTask().execute(path);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.gift_redeem, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	private void redeem() {
		GiftRedeemFragment fragment = new GiftRedeemFragment();
		Bundle args = new Bundle();
		// Uses the same argument keys that GiftRedeemFragment reads in its onStart.
		args.putInt("com.caldetro.tgexpress.giftid", giftId);
		args.putString("com.caldetro.tgexpress.giftdescription", description);
		fragment.setArguments(args);
		
		mActivity.pushFragments("More", fragment, true, true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case R.id.menu_back_giftredeem : 
			// Back pops this fragment first and then still passes the item to the base class.
			mActivity.popFragments();
			result = super.onOptionsItemSelected(item);
			break;
		case R.id.menu_giftredeem : 
			redeem();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);	
		}
		return result;
	}

	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    	
		/**
		 * Kept so that onPostExecute can dismiss the dialog that onPreExecute opened.
		 */
		ProgressDialog progressDialog;
	    	
	    	/**
	    	 * Runs on a worker thread and opens only the first URL. Any failure returns null,
	    	 * whether from a malformed URL, a network error or data that BitmapFactory cannot
	    	 * decode, so onPostExecute handles every error in one branch.
	    	 */
	    	protected Bitmap doInBackground(String... urls) {   
	    		
	    	Bitmap bm = null;
	    	    try {
	    	        URL aURL = new URL(urls[0]);
	    	        // try-with-resources closes the stream even when decoding throws.
	    	        try (InputStream in = aURL.openConnection().getInputStream()) {
	    	            bm = BitmapFactory.decodeStream(in);
	    	        }
	    	    } catch (Exception e) {
	    	    	Log.e("TGExpress", "Cannot fetch gift image " + urls[0], e);
	    	    } 
	           
	        	return bm;
	        }
	    	
	    protected void onPreExecute() {
			// The dialog is indeterminate and cancelable. Cancelling it stops the task and leaves
			// the screen, and AsyncTask does not call onPostExecute for a cancelled task.
			progressDialog = ProgressDialog.show(
					GiftItemFragment.this.getActivity(), "", 
					getResources().getString(R.string.please_wait), true, true,
	
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							DownloadImageTask.this.cancel(true);
							GiftItemFragment.this.mActivity.popFragments();
						}
					});
	    }
	
	    protected void onPostExecute(Bitmap result) {
	        progressDialog.dismiss();
	       	
	       	// A null bitmap means the download or the decode failed in doInBackground.
	       	if (result == null) {
	    		Toast.makeText(GiftItemFragment.this.getActivity(), 
	    				"Cannot fetch gift image ", Toast.LENGTH_LONG).show();
	    	} else {
	        	giftImageView.setImageBitmap(result);
	    	}
	    }
	}
}
