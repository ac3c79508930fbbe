/*
 * Shows one coupon's image and lets the user redeem it or go back. onStart reads the id,
 * description, remaining count and image path that CouponFragment put in the arguments, sets the
 * title, and starts an AsyncTask that downloads and decodes the image. The redeem item passes the
 * id and description on to RedeemFragment, and cancelling the progress dialog cancels the download
 * and pops this screen.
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

import com.caldetro.tgexpress.R;
import com.caldetro.tgexpress.base.BaseFragment;

import java.io.InputStream;
import java.net.URL;

public class CouponItemFragment extends BaseFragment {
	private int couponId;
	private String description;
	private ImageView couponImageView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.coupon_item, container, false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Bundle args = getArguments();
		// The id defaults to 0 when the argument is missing.
		couponId = args.getInt(CouponFragment.KEY_COUPON_ID, 0);
		description = args.getString(CouponFragment.KEY_COUPON_DESCRIPTION);
		int remaining = args.getInt(CouponFragment.KEY_COUPON_REMAINING, 0);
		// Remaining 3 gives the title "3 Remaining"; 0 or a negative count gives an empty title.
		getActivity().setTitle(remaining <= 0 ? "" : remaining + " Remaining");
		String path = args.getString(CouponFragment.KEY_COUPON_PATH);
		
		couponImageView = (ImageView)getView().findViewById(R.id.coupon);
		// A new task is started on every onStart, so the image is fetched again each time the
		// screen returns.
		new DownloadImageTask().execute(path);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.redeem, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	private void redeem() {
		RedeemFragment fragment = new RedeemFragment();
		Bundle data = new Bundle();
		data.putInt(CouponFragment.KEY_COUPON_ID, couponId);
		data.putString(CouponFragment.KEY_COUPON_DESCRIPTION, description);
		fragment.setArguments(data);
		mActivity.pushFragments("Coupon", fragment, true, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    case R.id.menu_redeem:
	    	redeem();
	    	return true;
	    case R.id.menu_back_redeem:
			mActivity.popFragments();
			return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

	    /**
	     * Shown in onPreExecute and dismissed in onPostExecute.
	     */
	    ProgressDialog progressDialog;    
	    
		@Override
		protected Bitmap doInBackground(String... urls) {
			// bm stays null on any failure, such as a bad URL, an I/O error or data BitmapFactory
			// cannot decode, and onPostExecute then leaves the image view unchanged.
			Bitmap bm = null;
            try {
                    URL aURL = new URL(urls[0]);
                    // try-with-resources closes the stream even if decoding throws.
                    try (InputStream in = aURL.openConnection().getInputStream()) {
                        bm = BitmapFactory.decodeStream(in);
                    }
            } catch (Exception e) {
                    Log.e("TGExpress", "Cannot fetch coupon image " + urls[0], e);
            }
            return bm;
		}
		
		@Override
		protected void onPreExecute() {
			// The fifth argument makes the dialog cancelable, so the back key reaches the listener
			// below.
			progressDialog = ProgressDialog.show(getActivity(), "",
					getResources().getString(R.string.please_wait), true,	true, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							// After cancel, AsyncTask calls onCancelled instead of onPostExecute,
							// so that dismiss does not run.
							cancel(true);
							mActivity.popFragments();
						}
					});
		}

		@Override
		protected void onPostExecute(Bitmap bm) {
			progressDialog.dismiss();
			if(bm != null) {
				couponImageView.setImageBitmap(bm);
			}
		}		
	}

}
