/*
 * Edits the stored personal details and changes the account password. onStart binds nine detail
 * fields plus the password controls, sets up listeners and a background executor, and fills the
 * fields from shared preferences. The save menu item validates the email and, if it passes, writes
 * the fields back to preferences and pops the fragment. The toggle shows or hides the password
 * section; its save button checks that the two new passwords match and submits a
 * ChangePasswordTask. showMessageAfterSave then dismisses the progress dialog on the Handler's
 * thread and shows the message.
 */
package com.caldetro.tgexpress.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.andreabaccega.widget.FormEditText;
import com.caldetro.tgexpress.R;
import com.caldetro.tgexpress.base.BaseFragment;
import com.caldetro.tgexpress.model.Login;
import com.caldetro.tgexpress.model.PersonalInfo;
import com.caldetro.tgexpress.util.MainUtils;
import com.caldetro.tgexpress.util.Utility;
import com.caldetro.tgexpress.webservice.ChangePasswordTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SettingFragment extends BaseFragment {
	
	private final static int PINFO_NUM = 9;
	/**
	 * Detail fields in a fixed order (first name, last name, two address lines, city, state, zip,
	 * phone, email) that findViews fills and PersonalInfo reads and writes by index.
	 */
	private EditText[] pDetails = new EditText[PINFO_NUM];
	private ToggleButton toggleChangePassword;
	private TextView txtUserName;
	private TextView txtOldPassword;
	private TextView txtNewPassword;
	private TextView txtConfirmPassword;
	private EditText editOldPassword;
	private EditText editNewPassword;
	private EditText editConfirmPassword;
	private Button saveChangedPassword;
	
	/**
	 * Created in initViews, so work posted here runs on the thread that ran onStart.
	 */
	private Handler guiThread;
	/**
	 * Runs one password request at a time off the UI thread.
	 */
	private ExecutorService wsExecutor;
	private ProgressDialog progressDialog;
	private Future<?> wsFuture;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.setting, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		getActivity().setTitle("Setting");
		
		// Order matters: initViews and setViews use the fields that findViews assigns.
		findViews();
		initViews();
		setViews(Utility.getSharedPreferences(getActivity()));
	}

	private void findViews() {
		pDetails[0] = (EditText)getView().findViewById(R.id.s_first_name);
		pDetails[1] = (EditText)getView().findViewById(R.id.s_last_name);
		pDetails[2] = (EditText)getView().findViewById(R.id.s_address_1);
		
		pDetails[3] = (EditText)getView().findViewById(R.id.s_address_2);
		pDetails[4] = (EditText)getView().findViewById(R.id.s_city);
		pDetails[5] = (EditText)getView().findViewById(R.id.s_state);
		pDetails[6] = (EditText)getView().findViewById(R.id.s_zip_code);		
		pDetails[7] = (EditText)getView().findViewById(R.id.s_telephone_no);
		// The email field is a FormEditText so it can check its own format with testValidity.
		pDetails[8] = (FormEditText)getView().findViewById(R.id.s_email);
		
		toggleChangePassword = (ToggleButton)getView().findViewById(R.id.toggleChangePassword);
		txtUserName = (TextView)getView().findViewById(R.id.txt_username);
		txtUserName.setText("User : " + Login.getUniqueID(Utility.getSharedPreferences(getActivity())));
		txtOldPassword = (TextView)getView().findViewById(R.id.txt_old_password);
		txtNewPassword = (TextView)getView().findViewById(R.id.txt_new_password);
		txtConfirmPassword = (TextView)getView().findViewById(R.id.txt_confirm_password);
		editOldPassword = (EditText)getView().findViewById(R.id.edit_old_password);
		editNewPassword = (EditText)getView().findViewById(R.id.edit_new_password);
		editConfirmPassword = (EditText)getView().findViewById(R.id.edit_confirm_password);
		saveChangedPassword = (Button)getView().findViewById(R.id.save_changed_password);
	}

	private void initViews() {
		
		guiThread = new Handler();
		wsExecutor = Executors.newSingleThreadExecutor();
		
		// Only the state field gets the picker; tapping it opens a list of states.
		StatesListener sl = new StatesListener();		
		pDetails[5].setOnClickListener(sl);
		
		// The email format is checked each time the field loses focus, so errors show before
		// saving.
		pDetails[8].setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				if(!hasFocus){
					((FormEditText)pDetails[8]).testValidity();
				}

			}});
		
		// The password section starts hidden until the toggle is checked.
		hideChangedPassword();
		
		toggleChangePassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) unhideChangedPassword(); else hideChangedPassword();
			}
		});
		
		saveChangedPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePassword();
			}
		});
	}
	
	/**
	 * Stops with a message box when the new and confirmation passwords differ; otherwise shows a
	 * progress dialog and sends the old and new passwords with the user id to the background task.
	 */
	private void changePassword() {
		String newPassword = editNewPassword.getText().toString();
		if (!newPassword.equals(editConfirmPassword.getText().toString())) {
			Utility.messageBox("Result", "The new passwords do not match.", getActivity());
			return;
		}
		progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.please_wait), true);
		// The future is stored but never cancelled here.
		wsFuture = wsExecutor.submit(new ChangePasswordTask(this, "104",
				Login.getUniqueID(Utility.getSharedPreferences(getActivity())),
				editOldPassword.getText().toString(), newPassword));
	}

	/**
	 * Fills the tapped field with the chosen entry of the us_states array. The dialog index
	 * matches the array index because both read the same resource.
	 */
	private class StatesListener implements View.OnClickListener {
		
		public void onClick(final View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.states);
			
			builder.setItems(R.array.us_states, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
					String state = getResources().getStringArray(R.array.us_states)[which];
					
					((EditText)v).setText(state);
			    }
			});
			
			AlertDialog alert = builder.create();
			alert.show();
		}

	}
	
	/**
	 * Also hides the user name line, so the whole section disappears together.
	 */
	private void hideChangedPassword(){
		
		txtUserName.setVisibility(TextView.GONE);
		txtOldPassword.setVisibility(TextView.GONE);
		txtNewPassword.setVisibility(TextView.GONE);
		txtConfirmPassword.setVisibility(TextView.GONE);
		editOldPassword.setVisibility(TextView.GONE);
		editNewPassword.setVisibility(TextView.GONE);
		editConfirmPassword.setVisibility(TextView.GONE);
		saveChangedPassword.setVisibility(Button.GONE);
		
	}
	
	private void unhideChangedPassword(){

		txtUserName.setVisibility(TextView.VISIBLE);
		txtOldPassword.setVisibility(TextView.VISIBLE);
		txtNewPassword.setVisibility(TextView.VISIBLE);
		txtConfirmPassword.setVisibility(TextView.VISIBLE);
		editOldPassword.setVisibility(TextView.VISIBLE);
		editNewPassword.setVisibility(TextView.VISIBLE);
		editConfirmPassword.setVisibility(TextView.VISIBLE);
		saveChangedPassword.setVisibility(Button.VISIBLE);		
		
	}

	/**
	 * Copies the stored values into the detail fields by their index.
	 */
	private void setViews(SharedPreferences prefs) {
		PersonalInfo.setViews(prefs,pDetails);
	}
	
	private void saveViews(SharedPreferences prefs) {		
		PersonalInfo.saveViews(prefs,pDetails);
	}
	
	/**
	 * An empty email passes; a non-empty one must be valid. The method returns the string id used
	 * both as the toast text and as the pass flag in doSave.
	 */
	private int validateViews(){
		String email = pDetails[8].getText().toString();	
		
		return (email.length() > 0 && !MainUtils.isValidEmail(email)) ? 
				R.string.invalid_email : R.string.saved;
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.save, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

		switch(item.getItemId()){
		
		// Save is consumed here; the back item falls through to the superclass handler after
		// popping.
		case R.id.menu_save:
			doSave();
			return true;
		case R.id.menu_back_to_more:
			mActivity.popFragments();
			break;
		}
		
		return super.onOptionsItemSelected(item);

    }
	
	/**
	 * Only saves and leaves the screen when validation returns the saved id. The toast shows in
	 * both cases, carrying either the confirmation or the invalid-email text.
	 */
	private void doSave(){
		
		SharedPreferences prefs = Utility.getSharedPreferences(getActivity());
		
		int msgId = validateViews();
        if(msgId == R.string.saved){
        	saveViews(prefs);
			mActivity.popFragments();
        }
		
        Toast.makeText(getActivity(), msgId, Toast.LENGTH_SHORT).show();		
        
	}
	
	/**
	 * Called with the password result; dismisses the progress dialog, hides the password section
	 * on success, and always shows the message.
	 */
	public void showMessageAfterSave(final boolean result, final String message){
		
		guiThread.post(new Runnable(){
			
			public void run(){
				
				progressDialog.dismiss();					
				if(result){
			        hideChangedPassword();
				}

				Utility.messageBox("Result", message, getActivity());

			}
			
		});
		
		
	}
    
	
}
