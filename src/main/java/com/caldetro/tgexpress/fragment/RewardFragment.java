/*
 * Shows the user's reward screen with a QR code and a menu. On every start it turns on the options
 * menu and encodes the text of the email field into a QR bitmap. The bitmap is sized to half of
 * the smaller screen side and placed in the image view. The menu hides the staff login entry
 * unless the stored staff flag is set, and its back item pops the fragment stack.
 */
package com.caldetro.tgexpress.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.caldetro.tgexpress.R;
import com.caldetro.tgexpress.base.BaseFragment;
import com.caldetro.tgexpress.model.Login;
import com.caldetro.tgexpress.qrcode.QRCodeEncoder;
import com.caldetro.tgexpress.util.Utility;

public class RewardFragment extends BaseFragment {

	Menu myMenu;
	
	@Override
	public void onStart() {
		super.onStart();

		setHasOptionsMenu(true);
		getActivity().setTitle("Reward");
		generateQRCode();
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.reward, container, false);
	}	
	
	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {	
		
		// Keeps a reference to the menu that was just built.
		myMenu = menu;
		inflater.inflate(R.menu.credit, menu);
		
		boolean staffLoginFlag = Login.getStaffLoginFlag(Utility.getSharedPreferences(getActivity()));
		
		// Without the stored staff flag the staff login item is hidden.
		if(!staffLoginFlag)
			menu.findItem(R.id.menu_staff_login).setVisible(false);
		
		super.onCreateOptionsMenu(menu, inflater);
		
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

		switch(item.getItemId()){
		
		case R.id.menu_back_to_more:
			
			// After popping, control falls through to the superclass handler like every other
			// item.
			mActivity.popFragments();
		
			break;
		}

		return super.onOptionsItemSelected(item);

    }
	
	
	/**
	 * Reads the text shown in txtEmail and encodes it; the view must already be laid out because
	 * getView is used.
	 */
	private void generateQRCode(){
		
	  TextView qrInput = (TextView) getView().findViewById(R.id.txtEmail);
	  String qrInputText = qrInput.getText().toString();

	   
	  	//Find screen size
	  WindowManager manager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
	  Display display = manager.getDefaultDisplay();
	  Point point = new Point();
	  display.getSize(point);
	  int width = point.x;
	  int height = point.y;
	  int smallerDimension = width < height ? width : height;
	  // Multiplying first keeps integer precision: on a 1080 x 1920 screen the smaller side 1080
	  // gives 1080 * 2 / 4 = 540 pixels.
	  smallerDimension = smallerDimension * 2/4;
	   
	  //Encode with a QR Code image
	  QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(qrInputText, 
	    null, 
	    "TEXT_TYPE",  
	    BarcodeFormat.QR_CODE.toString(), 
	    smallerDimension);
	  try {
	   Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
	   ImageView myImage = (ImageView) getView().findViewById(R.id.imgQRCode);
	   myImage.setImageBitmap(bitmap);
	   
	  } catch (WriterException e) {
	   e.printStackTrace();
	  }
	 }
	

    
}
