/*
 * Collects the details for a demo registration on one form, checks them on the device, and sends
 * them to a registration service in the background. onCreate fills the country spinner from the
 * embedded JSON list and makes each choice prefill the phone field with that country's calling
 * code. Tapping save hides the keyboard, runs validateInput, and hands fourteen strings to
 * RegisterTask, which packs them with buildRequestJson and posts them off the main thread. The
 * server's JSON reply is read in onPostExecute on the UI thread: some status codes mark an input
 * field, and the rest open an alert through showAlert, where a success alert closes the activity
 * when dismissed.
 */
package com.zalmerel.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.zalmerel.dialer.device.DeviceInfo;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the form's views and the two dialogs in fields so that onClick, validateInput, showAlert
 * and the background task's UI-thread callbacks can all reach them.
 */
public class DemoActivity extends Activity {
	/**
	 * All view fields are assigned in onCreate, which runs before any click or task callback can
	 * use them.
	 */
	private EditText nameInput;
	private EditText emailInput;
	private EditText passwordInput;
	/**
	 * The spinner and phone field are used by the anonymous selection listener in onCreate, which
	 * overwrites the phone text on every selection.
	 */
	Spinner countrySpinner;
	EditText phoneInput;
	private EditText skypeInput;
	private EditText brandInput;
	private EditText switchIpInput;
	private EditText switchPortInput;
	private EditText balanceInput;
	private EditText ivrInput;
	private EditText testPinInput;
	private EditText testPassInput;
	/**
	 * Created fresh in onPreExecute of each RegisterTask and set back to null once onPostExecute
	 * dismisses it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * The alert currently tracked as open, if any. showAlert and the field-error branch dismiss it
	 * first, so at most one tracked alert is open at a time.
	 */
	private AlertDialog alertDialog;
	
	/**
	 * Filled from the latest server reply. onPostExecute resets both before parsing, so values
	 * from an earlier reply do not carry over into a later one.
	 */
	private int statusCode = 0;
	private String message = "";
	
	public static final Pattern emailPattern 	= Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
	/**
	 * An optional leading plus, then 5 to 25 digits and nothing else, so spaces or dashes are
	 * rejected. "+9715551234" matches, while "93", which the spinner writes for Afghanistan, fails
	 * with only two digits.
	 */
	public static final Pattern phonePattern 	= Pattern.compile("^([\\+]?(\\d){5,25})$");
	/**
	 * Requires at least one ASCII letter. Before the first letter only digits and _.:- may appear;
	 * after it, letters, digits and those symbols may follow. Single spaces are allowed only
	 * between non-empty runs. "12 John Doe" matches; "123" fails for having no letter; "John  Doe"
	 * fails because two spaces in a row are never matched.
	 */
	public static final Pattern namePattern 	= Pattern.compile("^([0-9_.:-]|([0-9_.:-]+\\s))*[A-Za-z]+([A-Za-z0-9_.:-]|(\\s[A-Za-z0-9_.:-]+))*$");
	public static final Pattern ipPattern 		= Pattern.compile("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5]))$", 
		    																			Pattern.CASE_INSENSITIVE);
	/**
	 * Checks for digits only, so both "5060" and "99999" pass.
	 */
	public static final Pattern portPattern 	= Pattern.compile("^\\d+$", Pattern.CASE_INSENSITIVE);
	public static final Pattern brandPattern 	= Pattern.compile("^([0-9_\\.:\\-`~\\!@#\\$%\\^&\\(\\)\\{\\}\\[\\]<>\\|\\?\\,;\\+\\=\\*/]|([0-9_\\.:\\-`~\\!@#\\$%\\^&\\(\\)\\{\\}\\[\\]<>\\|\\?\\,;\\+\\=\\*/]+\\s))*[A-Za-z]+([A-Za-z0-9_\\.:\\-`~\\!@#\\$%\\^&\\(\\)\\{\\}\\[\\]<>\\|\\?\\,;\\+\\=\\*/]|(\\s[A-Za-z0-9_\\.:\\-`~\\!@#\\$%\\^&\\(\\)\\{\\}\\[\\]<>\\|\\?\\,;\\+\\=\\*/]+))*$");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		// A window feature must be requested before any content is set, so this call has to stay
		// ahead of setContentView; Android throws if it comes later.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.setting_layout_demo);
		
		nameInput = (EditText) findViewById(R.id.demoName);
		emailInput = (EditText) findViewById(R.id.demoEmail);
		passwordInput = (EditText) findViewById(R.id.demoPass);
		countrySpinner = (Spinner) findViewById(R.id.demoCountry);
		phoneInput = (EditText) findViewById(R.id.demoMobile);
		skypeInput = (EditText) findViewById(R.id.demoSkype);
		brandInput = (EditText) findViewById(R.id.demoBrand);
		switchIpInput = (EditText) findViewById(R.id.demoSwitchIp);
		switchPortInput = (EditText) findViewById(R.id.demoSwitchPort);
		balanceInput = (EditText) findViewById(R.id.demoBalance);
		ivrInput = (EditText) findViewById(R.id.demoIvr);
		testPinInput = (EditText) findViewById(R.id.demoTestPin);
		testPassInput = (EditText) findViewById(R.id.demoTestPass);
		
		// The whole spinner setup shares one try block. If the embedded JSON fails to load, no
		// adapter or listener is installed and the spinner stays empty, while the other fields
		// still work.
		try {
			// Keyed by country name, so entries that share a calling code stay distinct; "Canada"
			// and "United States" both map to "1". A repeated name would keep only its last code.
			countryCodes = new HashMap<String, String>();
			
			JSONArray jsonArray = new JSONArray(countriesJson);			
			for(int i=0; i<jsonArray.length(); ++i) {
				// getString throws if an entry lacks "name" or "phoneCode", and that aborts the
				// rest of the setup through the catch below.
				JSONObject countryObject = jsonArray.getJSONObject(i);
				countryCodes.put(countryObject.getString("name"), countryObject.getString("phoneCode"));
			}
			
			// HashMap keys come back in no set order, so the names are copied and sorted in
			// natural String order before display.
			List<String> countryList = new ArrayList<String>(countryCodes.keySet());
			Collections.sort(countryList);
			
			// The prompt is inserted at index 0 after sorting so that it stays first instead of
			// being sorted among the countries. The listener compares against this exact text.
			final String DEFAULT_VALUE = "Select a country";
			countryList.add(0, DEFAULT_VALUE);
			
			// The adapter is backed by countryList, so position 0 is the prompt and positions 1
			// onward are the sorted names.
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countryList);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			countrySpinner.setAdapter(dataAdapter);
			
	        // Returns 0, since the prompt was inserted first.
	        int spinnerPosition = dataAdapter.getPosition(DEFAULT_VALUE);
	        countrySpinner.setSelection(spinnerPosition);
	        
	        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
					// Maps the chosen name back to its code and replaces the phone field's whole
					// text with it; choosing "India" writes "91". Choosing the prompt clears the
					// field. Digits typed before a selection are lost.
					String phpCode = countrySpinner.getSelectedItem().toString().equals(DEFAULT_VALUE) ? "" : countryCodes.get(countrySpinner.getSelectedItem().toString());
					phoneInput.setText(phpCode);
				}

				// Required by the interface; nothing happens here.
				public void onNothingSelected(AdapterView<?> adapter) {
				}
			});
			
		}
		catch(Exception e) {
		}
	}
	
	/**
	 * Only defers to the base class.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Handles the cancel and save views, told apart by view id. Any other id matches no case and
	 * does nothing.
	 */
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.demoCancel:
			
			// Closes the form without sending anything.
			finish();
			
			break;
			
		case R.id.demoSave:
			
			// Hides the soft keyboard, using the window token of the view that currently has
			// focus, before the input is checked.
			InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			
			// Nothing is sent unless every checked field passes. validateInput has already marked
			// the first field that failed.
			if(validateInput()) {
				try {
					// Phone and balance are percent-encoded as UTF-8 before they go into the JSON,
					// so "+9715551234" becomes "%2B9715551234". The other values are sent as
					// trimmed plain text.
					String phone_number	= "";
					if(phoneInput.getText().toString() != null)
						phone_number = URLEncoder.encode(phoneInput.getText().toString().trim(), "UTF-8");
					String balance_url	= "";
					if(balanceInput.getText().toString() != null) 
						balance_url = URLEncoder.encode(balanceInput.getText().toString().trim(), "UTF-8");
					
					// Builds text of the form "<app name> <versionName> - Android <release>".
					// getPackageInfo can throw NameNotFoundException; the catch below swallows it,
					// and then no task is started.
					String agentInfo = getString(R.string.app_name) + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + " - Android " + Build.VERSION.RELEASE;
					
					// The array order is the contract with buildRequestJson, which reads indices 0
					// to 13 by position, so adding or moving a value means changing both places.
					// Each save tap creates a new task instance, because an AsyncTask can be
					// executed only once.
					new RegisterTask().execute(new String[] {	nameInput.getText().toString().trim(),
												emailInput.getText().toString().trim(),
												passwordInput.getText().toString().trim(),
												phone_number,
												skypeInput.getText().toString().trim(),
												brandInput.getText().toString().trim(),
												switchIpInput.getText().toString().trim(),
												switchPortInput.getText().toString().trim(),
												balance_url,
												ivrInput.getText().toString().trim(),
												testPinInput.getText().toString().trim(),
												testPassInput.getText().toString().trim(),
												DeviceInfo.getDeviceId(getApplicationContext()),
												agentInfo });
				} 
				catch(Exception e) {
				}
			}
			
			break;
		}
	}
	
	/**
	 * Packs the fourteen positional strings into two nested objects: "userdetails" from indices
	 * 0-4, and "demodetails" from indices 5-13 plus an empty footer. Callers must pass at least
	 * fourteen values, since fewer throw ArrayIndexOutOfBoundsException. A null at index 9 throws
	 * NullPointerException from equals.
	 */
	public static JSONObject buildRequestJson(String... params) throws JSONException {
		JSONObject userdetails = new JSONObject();
		userdetails.put("username",			params[0]);
		userdetails.put("email",			params[1]);
		userdetails.put("password",			params[2]);
		userdetails.put("phone_number",		params[3]);
		userdetails.put("skype_id",			params[4]);
		
		JSONObject demodetails = new JSONObject();
		demodetails.put("dialer_name",		params[5]);
		demodetails.put("sip_ip", 			params[6]);
		demodetails.put("sip_port", 		params[7]);
		demodetails.put("balance_url",		params[8]);
		// An empty IVR value is sent as "0"; any other text is sent as given.
		demodetails.put("ivr",				params[9].equals("") ? "0" : params[9]);
		demodetails.put("test_pin",			params[10]);
		demodetails.put("test_pass",		params[11]);
		demodetails.put("request_imei",		params[12]);
		demodetails.put("agent",			params[13]);
		demodetails.put("footer",			"");
		
		// The result has the shape {"userdetails":{...},"demodetails":{...}}, and postRegistration
		// sends it as text.
		JSONObject data = new JSONObject();
		data.put("userdetails", userdetails);
		data.put("demodetails", demodetails);
		
		return data;
	}
	
	/**
	 * A raw AsyncTask. doInBackground runs postRegistration on a worker thread, while onPreExecute
	 * and onPostExecute run on the UI thread and write the outer activity's dialog and status
	 * fields. As an inner class, each instance holds a reference to the activity that started it.
	 */
	public final class RegisterTask extends AsyncTask {
		
		private final String baseUrl = "https://user.service.example";
		
		/**
		 * Target of the form POST made in postRegistration.
		 */
		private final String registrationUrl = "https://user.service.example/portal/user_registration?";
		
		/**
		 * Sends the request JSON as one form field named "data" and returns the response body as
		 * text. Any exception, from building the JSON through the network call to reading the
		 * body, is caught and becomes a null return. onPostExecute then reports that null as a
		 * server error.
		 */
		private String postRegistration(String... params) {
			try {
				List nameValuePairs = new ArrayList(1);
				// UrlEncodedFormEntity form-encodes the JSON text as a whole. Values that onClick
				// already percent-encoded are therefore encoded again on the wire, so "%2B"
				// travels as "%252B".
				nameValuePairs.add(new BasicNameValuePair("data", buildRequestJson(params).toString()));
				// A new client is built on every call, so nothing is shared between tasks.
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpEntityEnclosingRequestBase httpPost = new HttpPost(registrationUrl);
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// execute blocks until the response arrives, which is why this runs only from
				// doInBackground.
				return EntityUtils.toString(httpClient.execute(httpPost).getEntity());
			} 
			catch (Exception e) {}	
			return null;
		}
		@Override
		protected final Object doInBackground(Object[] params) {
			// onClick passes a String[] as the whole varargs argument of execute, so the Object[]
			// received here is that same String[], and the cast succeeds. Passing separate values
			// to execute would create a plain Object[] instead, and this cast would throw
			// ClassCastException.
			return postRegistration((String[]) params);
		}
		
		@Override
		protected final void onPreExecute() {
			// Each run creates a new modal dialog that cannot be cancelled. It blocks further taps
			// until onPostExecute dismisses it.
			progressDialog = new ProgressDialog(DemoActivity.this);
			progressDialog.setMessage("Requesting Demo...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			// Null when postRegistration failed.
			String json  = (String) result;
			
			// Dismissed before parsing, so the dialog is gone on every path, including the error
			// alert.
			if(progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			try {
				// Reset first, so a reply that fails part way does not keep values from an earlier
				// run.
				statusCode	= 0;
				message		= "";
				
				// Expects an object with "status" and "message". A null result, text that is not a
				// JSON object, a missing key, or a status that is not an integer all throw and end
				// in the "Server Error" alert. The status may be a JSON number or a numeric
				// string, because it goes through toString before parseInt.
				JSONObject jsonObject = new JSONObject(json);
				String status = jsonObject.get("status").toString();
				statusCode = Integer.parseInt(status);
				message = jsonObject.get("message").toString();
				
				// Codes 8 to 13 are shown as errors on the related input field
				if(statusCode == 8 || statusCode == 9 || statusCode == 10 || statusCode == 11 || statusCode == 12 || statusCode == 13) {
					// Closes any open alert so that only the field error is visible.
					if(alertDialog != null) {
						alertDialog.dismiss();
						alertDialog = null;
					}
					
					switch(statusCode) {
					// Codes 8 and 11 mark the email field and codes 9 and 12 mark the switch IP
					// field, each with the server's message. Codes 10 and 13 show nothing beyond
					// closing the alert. The return for 9 has the same effect as break, since
					// nothing follows the switch.
					case 8: showError(emailInput, message);												break;
					case 9: showError(switchIpInput, message);											return;
					case 10:																			break;
					case 11: showError(emailInput, message);											break;
					case 12: showError(switchIpInput, message);											break;
					case 13:																			break;
					}
				} 
				else {
					// Code 0 gives a "Success" alert whose Ok button also finishes the activity.
					// Every other code outside 8-13, including negative ones, gives a "Failed"
					// alert with the server's message.
					showAlert(statusCode == 0 ? "Success" : "Failed", message);
				}
			} 
			catch (Exception e) {
				// The form stays open, so the user can tap save again.
				showAlert("Error", "Server Error");
			}
		}
	}
	
	/**
	 * Moves focus to the field and sets its error text. Passing null clears the error marker;
	 * validateInput does this for each field that passes.
	 */
	public static void showError(EditText input, String message) {
		input.requestFocus();
		input.setError(message);
	}
	
	/**
	 * Checks seven fields in a fixed order (name, email, password, phone, brand, switch IP, port)
	 * and stops at the first failure, focusing that field with an error. Each field that passes
	 * has its error cleared. Skype, balance, IVR, test pin and test pass are not checked. Returns
	 * true only when all seven pass.
	 */
	private boolean validateInput() {
		try {
			// The length test rejects an empty or all-space entry before the pattern runs.
			if(nameInput.getText().toString().trim().length() <= 0 || !namePattern.matcher(nameInput.getText().toString().trim()).find()) {
				showError(nameInput, "Invalid name");
				return false;
			} 
			else {
				showError(nameInput, null);
			}
			
			if(emailInput.getText().toString().trim().length() <= 0 || !emailPattern.matcher(emailInput.getText().toString().trim()).find()) {
				showError(emailInput, "Invalid email format");
				return false;
			} 
			else {
				showError(emailInput, null);
			}
			
			// The password needs only one non-space character; no pattern applies to it.
			if(passwordInput.getText().toString().trim().length() <= 0) {
				showError(passwordInput, "Password length cannot be zero");
				return false;
			} 
			else {
				showError(passwordInput, null);
			}
			
			// Input shorter than 5 characters is rejected before the pattern runs, and the pattern
			// itself needs five digits. "+1234" passes the length test but fails the pattern,
			// having only four digits.
			if(phoneInput.getText().toString().trim().length() < 5 || !phonePattern.matcher(phoneInput.getText().toString().trim()).find()) {
				showError(phoneInput, "Invalid phone number");
				return false;
			} 
			else {
				showError(phoneInput, null);
			}
			
			if(brandInput.getText().toString().trim().length() <= 0 || !brandPattern.matcher(brandInput.getText().toString().trim()).find()) {
				showError(brandInput, "Invalid brand name");
				return false;
			} 
			else {
				showError(brandInput, null);
			}
			
			if(switchIpInput.getText().toString().trim().length() <= 0 || !ipPattern.matcher(switchIpInput.getText().toString().trim()).find()) {
				showError(switchIpInput, "Invalid ip address");
				return false;
			} 
			else {
				showError(switchIpInput, null);
			}
			
			if(switchPortInput.getText().toString().trim().length() <= 0 || !portPattern.matcher(switchPortInput.getText().toString().trim()).find()) {
				showError(switchPortInput, "Invalid ip port");
				return false;
			} 
			else {
				showError(switchPortInput, null);
			}
		} 
		catch(Exception e) {
			// Any unexpected exception while reading the fields shows a generic alert and counts
			// as invalid input.
			showAlert("Error", "Wrong Input");
			return false;
		}
		return true;
	}
	
	/**
	 * Replaces any tracked alert with a new one that has an Ok button. The title decides what Ok
	 * does: the exact title "Success" closes the dialog and finishes the activity, and any other
	 * title only closes the dialog. Its callers, onClick through validateInput and onPostExecute,
	 * both run on the UI thread.
	 */
	public final void showAlert(final String title, String message) {
		if(alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The title is compared by value, so any change to the "Success" literal in
				// onPostExecute must be matched here.
				if(title.equals("Success")) {
					dialog.dismiss();
					finish();
				}
				else {
					dialog.dismiss();
				}
			}
		});
		// Stored before show, so the next showAlert or field error can dismiss it.
		alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * Built in onCreate from countriesJson. It maps a display name to its calling code, written
	 * without a plus sign, and the spinner listener reads it.
	 */
	Map<String, String> countryCodes;
	/**
	 * A JSON array of objects with "code", "phoneCode" and "name", of which only "name" and
	 * "phoneCode" are read. Instance field initializers run during construction, before onCreate,
	 * so the text is ready even though it is declared last. The order of entries does not matter,
	 * because the names are sorted after loading.
	 */
	private String countriesJson =
		"" +
		"[" +
		"{" +
        	"\"code\": \"af\"," +
        	"\"phoneCode\": \"93\"," +
        	"\"name\": \"Afghanistan\"" +
    	"}," +
    	"{" +
        	"\"code\": \"al\"," +
        	"\"phoneCode\": \"355\"," +
        	"\"name\": \"Albania\"" +
    	"}," +
    	"{" +
        	"\"code\": \"dz\"," +
        	"\"phoneCode\": \"213\"," +
        	"\"name\": \"Algeria\"" +
    	"}," +
    	"{" +
        	"\"code\": \"ad\"," +
        	"\"phoneCode\": \"376\"," +
        	"\"name\": \"Andorra\"" +
    	"}," +
    	"{" +
        	"\"code\": \"ao\"," +
        	"\"phoneCode\": \"244\"," +
        	"\"name\": \"Angola\"" +
    	"}," +
    	"{" +
        	"\"code\": \"aq\"," +
        	"\"phoneCode\": \"672\"," +
        	"\"name\": \"Antarctica\"" +
    	"}," +
    	"{" +
        	"\"code\": \"ar\"," +
        	"\"phoneCode\": \"54\"," +
        	"\"name\": \"Argentina\"" +
    	"}," +
    	"{" +
        	"\"code\": \"am\"," +
        	"\"phoneCode\": \"374\"," +
        	"\"name\": \"Armenia\"" +
    	"}," +
    	"{" +
        	"\"code\": \"aw\"," +
        	"\"phoneCode\": \"297\"," +
        	"\"name\": \"Aruba\"" +
    	"}," +
    	"{" +
        	"\"code\": \"au\"," +
        	"\"phoneCode\": \"61\"," +
        	"\"name\": \"Australia\"" +
    	"}," +
    	"{" +
        	"\"code\": \"at\"," +
        	"\"phoneCode\": \"43\"," +
        	"\"name\": \"Austria\"" +
    	"}," +
    	"{" +
        	"\"code\": \"az\"," +
        	"\"phoneCode\": \"994\"," +
        	"\"name\": \"Azerbaijan\"" +
    	"}," +
    	"{" +
        	"\"code\": \"bh\"," +
        	"\"phoneCode\": \"973\"," +
        	"\"name\": \"Bahrain\"" +
    	"}," +
    	"{" +
        	"\"code\": \"bd\"," +
        	"\"phoneCode\": \"880\"," +
        	"\"name\": \"Bangladesh\"" +
    	"}," +
    	"{" +
        	"\"code\": \"by\"," +
        	"\"phoneCode\": \"375\"," +
        	"\"name\": \"Belarus\"" +
    	"}," +
    	"{" +
        	"\"code\": \"be\"," +
        	"\"phoneCode\": \"32\"," +
        	"\"name\": \"Belgium\"" +
    	"}," +
    	"{" +
        	"\"code\": \"bz\"," +
        	"\"phoneCode\": \"501\"," +
        	"\"name\": \"Belize\"" +
    	"}," +
    	"{" +
        	"\"code\": \"bj\"," +
        	"\"phoneCode\": \"229\"," +
        	"\"name\": \"Benin\"" +
    	"}," +
    	"{" +
        	"\"code\": \"bt\"," +
        	"\"phoneCode\": \"975\"," +
        	"\"name\": \"Bhutan\"" +
    	"}," +
    	"{" +
        	"\"code\": \"bo\"," +
        	"\"phoneCode\": \"591\"," +
        	"\"name\": \"Bolivia, Plurinational State Of\"" +
    	"}," +
    	"{" +
        	"\"code\": \"ba\"," +
        	"\"phoneCode\": \"387\"," +
        	"\"name\": \"Bosnia And Herzegovina\"" +
    	"}," +
    	"{" +
        	"\"code\": \"bw\"," +
        	"\"phoneCode\": \"267\"," +
        	"\"name\": \"Botswana\"" +
    	"}," +
    	"{" +
        	"\"code\": \"br\"," +
        	"\"phoneCode\": \"55\"," +
        	"\"name\": \"Brazil\"" +
    	"}," +
    	"{" +
        	"\"code\": \"bn\"," +
        	"\"phoneCode\": \"673\"," +
        	"\"name\": \"Brunei Darussalam\"" +
    	"}," +
    	"{" +
        	"\"code\": \"bg\"," +
        	"\"phoneCode\": \"359\"," +
        	"\"name\": \"Bulgaria\"" +
    	"}," +
    	"{" +
        	"\"code\": \"bf\"," +
        	"\"phoneCode\": \"226\"," +
        	"\"name\": \"Burkina Faso\"" +
    	"}," +
    	"{" +
        	"\"code\": \"mm\"," +
        	"\"phoneCode\": \"95\"," +
        	"\"name\": \"Myanmar\"" +
    	"}," +
    	"{" +
        	"\"code\": \"bi\"," +
        	"\"phoneCode\": \"257\"," +
        	"\"name\": \"Burundi\"" +
    	"}," +
    	"{" +
        	"\"code\": \"kh\"," +
        	"\"phoneCode\": \"855\"," +
        	"\"name\": \"Cambodia\"" +
    	"}," +
    	"{" +
        	"\"code\": \"cm\"," +
        	"\"phoneCode\": \"237\"," +
        	"\"name\": \"Cameroon\"" +
    	"}," +
    	"{" +
        	"\"code\": \"ca\"," +
        	"\"phoneCode\": \"1\"," +
        	"\"name\": \"Canada\"" +
    	"}," +
    	"{" +
        	"\"code\": \"cv\"," +
        	"\"phoneCode\": \"238\"," +
        	"\"name\": \"Cape Verde\"" +
    	"}," +
    	"{" +
        	"\"code\": \"cf\"," +
        	"\"phoneCode\": \"236\"," +
        	"\"name\": \"Central African Republic\"" +
    	"}," +
    	"{" +
        	"\"code\": \"td\"," +
        	"\"phoneCode\": \"235\"," +
        	"\"name\": \"Chad\"" +
    	"}," +
    	"{" +
        	"\"code\": \"cl\"," +
        	"\"phoneCode\": \"56\"," +
        	"\"name\": \"Chile\"" +
    	"}," +
    	"{" +
        	"\"code\": \"cn\"," +
        	"\"phoneCode\": \"86\"," +
        	"\"name\": \"China\"" +
    	"}," +
    	"{" +
        	"\"code\": \"cx\"," +
        	"\"phoneCode\": \"61\"," +
        	"\"name\": \"Christmas Island\"" +
    	"}," +
    	"{" +
        	"\"code\": \"cc\"," +
        	"\"phoneCode\": \"61\"," +
        	"\"name\": \"Cocos (keeling) Islands\"" +
    	"}," +
    	"{" +
        	"\"code\": \"co\"," +
        	"\"phoneCode\": \"57\"," +
        	"\"name\": \"Colombia\"" +
    	"}," +
    	"{" +
        	"\"code\": \"km\"," +
        	"\"phoneCode\": \"269\"," +
        	"\"name\": \"Comoros\"" +
    	"}," +
    	"{" +
        	"\"code\": \"cg\"," +
        	"\"phoneCode\": \"242\"," +
        	"\"name\": \"Congo\"" +
    	"}," +
    	"{" +
        	"\"code\": \"cd\"," +
        	"\"phoneCode\": \"243\"," +
        	"\"name\": \"Congo, The Democratic Republic Of The\"" +
    	"}," +
    	"{" +
        	"\"code\": \"ck\"," +
        	"\"phoneCode\": \"682\"," +
        	"\"name\": \"Cook Islands\"" +
    	"}," +
    	"{" +
        	"\"code\": \"cr\"," +
        	"\"phoneCode\": \"506\"," +
        	"\"name\": \"Costa Rica\"" +
    	"}," +
    	"{" +
        	"\"code\": \"hr\"," +
        	"\"phoneCode\": \"385\"," +
        	"\"name\": \"Croatia\"" +
    	"}," +
    	"{" +
        	"\"code\": \"cu\"," +
        	"\"phoneCode\": \"53\"," +
        	"\"name\": \"Cuba\"" +
    	"}," +
    	"{" +
        	"\"code\": \"cy\"," +
        	"\"phoneCode\": \"357\"," +
        	"\"name\": \"Cyprus\"" +
    	"}," +
    	"{" +
        	"\"code\": \"cz\"," +
        	"\"phoneCode\": \"420\"," +
        	"\"name\": \"Czech Republic\"" +
    	"}," +
    	"{" +
        	"\"code\": \"dk\"," +
        	"\"phoneCode\": \"45\"," +
        	"\"name\": \"Denmark\"" +
    	"}," +
    	"{" +
        	"\"code\": \"dj\"," +
        	"\"phoneCode\": \"253\"," +
        	"\"name\": \"Djibouti\"" +
    	"}," +
    	"{" +
        	"\"code\": \"tl\"," +
        	"\"phoneCode\": \"670\"," +
        	"\"name\": \"Timorleste\"" +
    	"}," +
    	"{" +
        	"\"code\": \"ec\"," +
        	"\"phoneCode\": \"593\"," +
        	"\"name\": \"Ecuador\"" +
    	"}," +
    	"{" +
        	"\"code\": \"eg\"," +
        	"\"phoneCode\": \"20\"," +
        	"\"name\": \"Egypt\"" +
    	"}," +
    	"{" +
        	"\"code\": \"sv\"," +
        	"\"phoneCode\": \"503\"," +
        	"\"name\": \"El Salvador\"" +
    	"}," +
    	"{" +
        	"\"code\": \"gq\"," +
        	"\"phoneCode\": \"240\"," +
        	"\"name\": \"Equatorial Guinea\"" +
    	"}," +
    	"{" +
        	"\"code\": \"er\"," +
        	"\"phoneCode\": \"291\"," +
        	"\"name\": \"Eritrea\"" +
    	"}," +
    	"{" +
        	"\"code\": \"ee\"," +
        	"\"phoneCode\": \"372\"," +
        	"\"name\": \"Estonia\"" +
    	"}," +
    	"{" +
        	"\"code\": \"et\"," +
        	"\"phoneCode\": \"251\"," +
        	"\"name\": \"Ethiopia\"" +
    	"}," +
    	"{" +
        	"\"code\": \"fk\"," +
        	"\"phoneCode\": \"500\"," +
        	"\"name\": \"Falkland Islands (malvinas)\"" +
    	"}," +
    	"{" +
        	"\"code\": \"fo\"," +
        	"\"phoneCode\": \"298\"," +
        	"\"name\": \"Faroe Islands\"" +
    	"}," +
    	"{" +
        	"\"code\": \"fj\"," +
        	"\"phoneCode\": \"679\"," +
        	"\"name\": \"Fiji\"" +
    	"}," +
    	"{" +
        	"\"code\": \"fi\"," +
        	"\"phoneCode\": \"358\"," +
        	"\"name\": \"Finland\"" +
    	"}," +
    	"{" +
        	"\"code\": \"fr\"," +
        	"\"phoneCode\": \"33\"," +
        	"\"name\": \"France\"" +
    	"}," +
    	"{" +
        	"\"code\": \"pf\"," +
        	"\"phoneCode\": \"689\"," +
        	"\"name\": \"French Polynesia\"" +
    	"}," +
    	"{" +
        	"\"code\": \"ga\"," +
        	"\"phoneCode\": \"241\"," +
        	"\"name\": \"Gabon\"" +
    	"}," +
    	"{" +
        	"\"code\": \"gm\"," +
        	"\"phoneCode\": \"220\"," +
        	"\"name\": \"Gambia\"" +
    	"}," +
    	"{" +
        	"\"code\": \"ge\"," +
        	"\"phoneCode\": \"995\"," +
        	"\"name\": \"Georgia\"" +
    	"}," +
    	"{" +
        	"\"code\": \"de\"," +
        	"\"phoneCode\": \"49\"," +
        	"\"name\": \"Germany\"" +
    	"}," +
    	"{" +
        	"\"code\": \"gh\"," +
        	"\"phoneCode\": \"233\"," +
        	"\"name\": \"Ghana\"" +
    	"}," +
    	"{" +
        	"\"code\": \"gi\"," +
        	"\"phoneCode\": \"350\"," +
        	"\"name\": \"Gibraltar\"" +
    	"}," +
    	"{" +
        	"\"code\": \"gr\"," +
        	"\"phoneCode\": \"30\"," +
        	"\"name\": \"Greece\"" +
    	"}," +
    	"{" +
        	"\"code\": \"gl\"," +
        	"\"phoneCode\": \"299\"," +
        	"\"name\": \"Greenland\"" +
    	"}," +
    	"{" +
        	"\"code\": \"gt\"," +
        	"\"phoneCode\": \"502\"," +
        	"\"name\": \"Guatemala\"" +
    	"}," +
    	"{" +
        	"\"code\": \"gn\"," +
        	"\"phoneCode\": \"224\"," +
        	"\"name\": \"Guinea\"" +
    	"}," +
    	"{" +
        	"\"code\": \"gw\"," +
        	"\"phoneCode\": \"245\"," +
        	"\"name\": \"Guineabissau\"" +
    	"}," +
    	"{" +
        	"\"code\": \"gy\"," +
        	"\"phoneCode\": \"592\"," +
        	"\"name\": \"Guyana\"" +
    	"}," +
    	"{" +
        	"\"code\": \"ht\"," +
        	"\"phoneCode\": \"509\"," +
        	"\"name\": \"Haiti\"" +
    	"}," +
    	"{" +
        	"\"code\": \"hn\"," +
        	"\"phoneCode\": \"504\"," +
        	"\"name\": \"Honduras\"" +
    	"}," +
    	"{" +
        	"\"code\": \"hk\"," +
        	"\"phoneCode\": \"852\"," +
        	"\"name\": \"Hong Kong\"" +
    	"}," +
    	"{" +
        	"\"code\": \"hu\"," +
        	"\"phoneCode\": \"36\"," +
        	"\"name\": \"Hungary\"" +
    	"}," +
    	"{" +
        	"\"code\": \"in\"," +
        	"\"phoneCode\": \"91\"," +
        	"\"name\": \"India\"" +
    	"}," +
    	"{" +
        	"\"code\": \"id\"," +
        	"\"phoneCode\": \"62\"," +
        	"\"name\": \"Indonesia\"" +
    	"}," +
    	"{" +
        	"\"code\": \"ir\"," +
        	"\"phoneCode\": \"98\"," +
        	"\"name\": \"Iran, Islamic Republic Of\"" +
    	"}," +
    	"{" +
        	"\"code\": \"iq\"," +
        	"\"phoneCode\": \"964\"," +
        	"\"name\": \"Iraq\"" +
    	"}," +
    	"{" +
        	"\"code\": \"ie\"," +
        	"\"phoneCode\": \"353\"," +
        	"\"name\": \"Ireland\"" +
    	"}," +
    	"{" +
        	"\"code\": \"im\"," +
        	"\"phoneCode\": \"44\"," +
        	"\"name\": \"Isle Of Man\"" +
    	"}," +
    	"{" +
        	"\"code\": \"il\"," +
        	"\"phoneCode\": \"972\"," +
        	"\"name\": \"Israel\"" +
    	"}," +
    	"{" +
        	"\"code\": \"it\"," +
        	"\"phoneCode\": \"39\"," +
        	"\"name\": \"Italy\"" +
    	"}," +
    	"{" +
        	"\"code\": \"ci\"," +
        	"\"phoneCode\": \"225\"," +
        	"\"name\": \"C\uFFFDte D'ivoire\"" +
    	"}," +
    	"{" +
        	"\"code\": \"jp\"," +
        	"\"phoneCode\": \"81\"," +
        	"\"name\": \"Japan\"" +
    	"}," +
    	"{" +
        	"\"code\": \"jo\"," +
        	"\"phoneCode\": \"962\"," +
        	"\"name\": \"Jordan\"" +
    	"}," +
    	"{" +
        	"\"code\": \"kz\"," +
        	"\"phoneCode\": \"7\"," +
        	"\"name\": \"Kazakhstan\"" +
    	"}," +
    	"{" +
        	"\"code\": \"ke\"," +
        	"\"phoneCode\": \"254\"," +
        	"\"name\": \"Kenya\"" +
    	"}," +
    	"{" +
        	"\"code\": \"ki\"," +
        	"\"phoneCode\": \"686\"," +
        	"\"name\": \"Kiribati\"" +
    	"}," +
    	"{" +
        	"\"code\": \"kw\"," +
        	"\"phoneCode\": \"965\"," +
        	"\"name\": \"Kuwait\"" +
    	"}," +
    	"{" +
        	"\"code\": \"kg\"," +
        	"\"phoneCode\": \"996\"," +
        	"\"name\": \"Kyrgyzstan\"" +
    	"}," +
    	"{" +
        	"\"code\": \"la\"," +
        	"\"phoneCode\": \"856\"," +
        	"\"name\": \"Lao People's Democratic Republic\"" +
    	"}," +
    	"{" +
        	"\"code\": \"lv\"," +
        	"\"phoneCode\": \"371\"," +
        	"\"name\": \"Latvia\"" +
    	"}," +
    	"{" +
        	"\"code\": \"lb\"," +
        	"\"phoneCode\": \"961\"," +
        	"\"name\": \"Lebanon\"" +
    	"}," +
    	"{" +
        	"\"code\": \"ls\"," +
        	"\"phoneCode\": \"266\"," +
        	"\"name\": \"Lesotho\"" +
    	"}," +
    	"{" +
        	"\"code\": \"lr\"," +
        	"\"phoneCode\": \"231\"," +
        	"\"name\": \"Liberia\"" +
    	"}," +
    	"{" +
        	"\"code\": \"ly\"," +
        	"\"phoneCode\": \"218\"," +
        	"\"name\": \"Libya\"" +
    	"}," +
    	"{" +
        	"\"code\": \"li\"," +
        	"\"phoneCode\": \"423\"," +
        	"\"name\": \"Liechtenstein\"" +
    	"}," +
    	"{" +
        	"\"code\": \"lt\"," +
        	"\"phoneCode\": \"370\"," +
        	"\"name\": \"Lithuania\"" +
    	"}," +
    	"{" +
        	"\"code\": \"lu\"," +
        	"\"phoneCode\": \"352\"," +
        	"\"name\": \"Luxembourg\"" +
    	"}," +
    	"{" +
        	"\"code\": \"mo\"," +
        	"\"phoneCode\": \"853\"," +
        	"\"name\": \"Macao\"" +
    	"}," +
    	"{" +
        	"\"code\": \"mk\"," +
        	"\"phoneCode\": \"389\"," +
        	"\"name\": \"Macedonia, The Former Yugoslav Republic Of\"" +
    	"}," +
    	"{" +
        	"\"code\": \"mg\"," +
        	"\"phoneCode\": \"261\"," +
        	"\"name\": \"Madagascar\"" +
    	"}," +
    	"{" +
        	"\"code\": \"mw\"," +
        	"\"phoneCode\": \"265\"," +
        	"\"name\": \"Malawi\"" +
    	"}," +
    	"{" +
        	"\"code\": \"my\"," +
        	"\"phoneCode\": \"60\"," +
        	"\"name\": \"Malaysia\"" +
    	"}," +
    	"{" +
        	"\"code\": \"mv\"," +
        	"\"phoneCode\": \"960\"," +
        	"\"name\": \"Maldives\"" +
    	"}," +
    	"{" +
        	"\"code\": \"ml\"," +
        	"\"phoneCode\": \"223\"," +
        	"\"name\": \"Mali\"" +
    	"}," +
    	"{" +
        	"\"code\": \"mt\"," +
        	"\"phoneCode\": \"356\"," +
        	"\"name\": \"Malta\"" +
    	"}," +
    	"{" +
        	"\"code\": \"mh\"," +
        	"\"phoneCode\": \"692\"," +
        	"\"name\": \"Marshall Islands\"" +
    	"}," +
    	"{" +
        	"\"code\": \"mr\"," +
        	"\"phoneCode\": \"222\"," +
        	"\"name\": \"Mauritania\"" +
    	"}," +
    	"{" +
        	"\"code\": \"mu\"," +
        	"\"phoneCode\": \"230\"," +
        	"\"name\": \"Mauritius\"" +
    	"}," +
    	"{" +
        	"\"code\": \"yt\"," +
        	"\"phoneCode\": \"262\"," +
        	"\"name\": \"Mayotte\"" +
    	"}," +
    	"{" +
        	"\"code\": \"mx\"," +
        	"\"phoneCode\": \"52\"," +
        	"\"name\": \"Mexico\"" +
    	"}," +
    	"{" +
        	"\"code\": \"fm\"," +
        	"\"phoneCode\": \"691\"," +
        	"\"name\": \"Micronesia, Federated States Of\"" +
    	"}," +
    	"{" +
        	"\"code\": \"md\"," +
        	"\"phoneCode\": \"373\"," +
        	"\"name\": \"Moldova, Republic Of\"" +
    	"}," +
    	"{" +
        	"\"code\": \"mc\"," +
        	"\"phoneCode\": \"377\"," +
        	"\"name\": \"Monaco\"" +
    	"}," +
    	"{" +
        	"\"code\": \"mn\"," +
        	"\"phoneCode\": \"976\"," +
        	"\"name\": \"Mongolia\"" +
    	"}," +
    	"{" +
        	"\"code\": \"me\"," +
        	"\"phoneCode\": \"382\"," +
        	"\"name\": \"Montenegro\"" +
    	"}," +
    	"{" +
        	"\"code\": \"ma\"," +
        	"\"phoneCode\": \"212\"," +
        	"\"name\": \"Morocco\"" +
    	"}," +
    	"{" +
        	"\"code\": \"mz\"," +
        	"\"phoneCode\": \"258\"," +
        	"\"name\": \"Mozambique\"" +
    	"}," +
    	"{" +
        	"\"code\": \"na\"," +
        	"\"phoneCode\": \"264\"," +
        	"\"name\": \"Namibia\"" +
    	"}," +
    	"{" +
        	"\"code\": \"nr\"," +
        	"\"phoneCode\": \"674\"," +
        	"\"name\": \"Nauru\"" +
    	"}," +
    	"{" +
        	"\"code\": \"np\"," +
        	"\"phoneCode\": \"977\"," +
        	"\"name\": \"Nepal\"" +
    	"}," +
    	"{" +
        	"\"code\": \"nl\"," +
        	"\"phoneCode\": \"31\"," +
        	"\"name\": \"Netherlands\"" +
    	"}," +
    	"{" +
        	"\"code\": \"nc\"," +
        	"\"phoneCode\": \"687\"," +
        	"\"name\": \"New Caledonia\"" +
    	"}," +
    	"{" +
        	"\"code\": \"nz\"," +
        	"\"phoneCode\": \"64\"," +
        	"\"name\": \"New Zealand\"" +
    	"}," +
    	"{" +
        	"\"code\": \"ni\"," +
        	"\"phoneCode\": \"505\"," +
        	"\"name\": \"Nicaragua\"" +
    	"}," +
    	"{" +
        	"\"code\": \"ne\"," +
        	"\"phoneCode\": \"227\"," +
        	"\"name\": \"Niger\"" +
    	"}," +
    	"{" +
        	"\"code\": \"ng\"," +
        	"\"phoneCode\": \"234\"," +
        	"\"name\": \"Nigeria\"" +
    	"}," +
    	"{" +
        	"\"code\": \"nu\"," +
        	"\"phoneCode\": \"683\"," +
        	"\"name\": \"Niue\"" +
    	"}," +
    	"{" +
        	"\"code\": \"kp\"," +
        	"\"phoneCode\": \"850\"," +
        	"\"name\": \"Korea, Democratic People's Republic Of\"" +
    	"}," +
    	"{" +
        	"\"code\": \"no\"," +
        	"\"phoneCode\": \"47\"," +
        	"\"name\": \"Norway\"" +
    	"}," +
    	"{" +
        	"\"code\": \"om\"," +
        	"\"phoneCode\": \"968\"," +
        	"\"name\": \"Oman\"" +
    	"}," +
    	"{" +
        	"\"code\": \"pk\"," +
        	"\"phoneCode\": \"92\"," +
        	"\"name\": \"Pakistan\"" +
    	"}," +
    	"{" +
        	"\"code\": \"pw\"," +
        	"\"phoneCode\": \"680\"," +
        	"\"name\": \"Palau\"" +
    	"}," +
    	"{" +
        	"\"code\": \"pa\"," +
        	"\"phoneCode\": \"507\"," +
        	"\"name\": \"Panama\"" +
    	"}," +
    	"{" +
        	"\"code\": \"pg\"," +
        	"\"phoneCode\": \"675\"," +
        	"\"name\": \"Papua New Guinea\"" +
    	"}," +
    	"{" +
        	"\"code\": \"py\"," +
        	"\"phoneCode\": \"595\"," +
        	"\"name\": \"Paraguay\"" +
    	"}," +
    	"{" +
        	"\"code\": \"pe\"," +
        	"\"phoneCode\": \"51\"," +
        	"\"name\": \"Peru\"" +
    	"}," +
    	"{" +
        	"\"code\": \"ph\"," +
        	"\"phoneCode\": \"63\"," +
        	"\"name\": \"Philippines\"" +
    	"}," +
    	"{" +
        	"\"code\": \"pn\"," +
        	"\"phoneCode\": \"870\"," +
        	"\"name\": \"Pitcairn\"" +
    	"}," +
    	"{" +
        	"\"code\": \"pl\"," +
        	"\"phoneCode\": \"48\"," +
        	"\"name\": \"Poland\"" +
    	"}," +
    	"{" +
        	"\"code\": \"pt\"," +
        	"\"phoneCode\": \"351\"," +
        	"\"name\": \"Portugal\"" +
    	"}," +
    	"{" +
        	"\"code\": \"pr\"," +
        	"\"phoneCode\": \"1\"," +
        	"\"name\": \"Puerto Rico\"" +
    	"}," +
    	"{" +
        	"\"code\": \"qa\"," +
        	"\"phoneCode\": \"974\"," +
        	"\"name\": \"Qatar\"" +
    	"}," +
    	"{" +
        	"\"code\": \"ro\"," +
        	"\"phoneCode\": \"40\"," +
        	"\"name\": \"Romania\"" +
    	"}," +
    	"{" +
        	"\"code\": \"ru\"," +
        	"\"phoneCode\": \"7\"," +
        	"\"name\": \"Russian Federation\"" +
    	"}," +
    	"{" +
        	"\"code\": \"rw\"," +
        	"\"phoneCode\": \"250\"," +
        	"\"name\": \"Rwanda\"" +
    	"}," +
    	"{" +
        	"\"code\": \"bl\"," +
        	"\"phoneCode\": \"590\"," +
        	"\"name\": \"Saint Barth\uFFFDlemy\"" +
    	"}," +
    	"{" +
        	"\"code\": \"ws\"," +
        	"\"phoneCode\": \"685\"," +
        	"\"name\": \"Samoa\"" +
    	"}," +
    	"{" +
        	"\"code\": \"sm\"," +
        	"\"phoneCode\": \"378\"," +
        	"\"name\": \"San Marino\"" +
    	"}," +
    	"{" +
        	"\"code\": \"st\"," +
        	"\"phoneCode\": \"239\"," +
        	"\"name\": \"Sao Tome And Principe\"" +
    	"}," +
    	"{" +
        	"\"code\": \"sa\"," +
        	"\"phoneCode\": \"966\"," +
        	"\"name\": \"Saudi Arabia\"" +
    	"}," +
    	"{" +
        	"\"code\": \"sn\"," +
        	"\"phoneCode\": \"221\"," +
        	"\"name\": \"Senegal\"" +
    	"}," +
    	"{" +
        	"\"code\": \"rs\"," +
        	"\"phoneCode\": \"381\"," +
        	"\"name\": \"Serbia\"" +
    	"}," +
    	"{" +
        	"\"code\": \"sc\"," +
        	"\"phoneCode\": \"248\"," +
        	"\"name\": \"Seychelles\"" +
    	"}," +
    	"{" +
        	"\"code\": \"sl\"," +
        	"\"phoneCode\": \"232\"," +
        	"\"name\": \"Sierra Leone\"" +
    	"}," +
    	"{" +
        	"\"code\": \"sg\"," +
        	"\"phoneCode\": \"65\"," +
        	"\"name\": \"Singapore\"" +
    	"}," +
    	"{" +
        	"\"code\": \"sk\"," +
        	"\"phoneCode\": \"421\"," +
        	"\"name\": \"Slovakia\"" +
    	"}," +
    	"{" +
        	"\"code\": \"si\"," +
        	"\"phoneCode\": \"386\"," +
        	"\"name\": \"Slovenia\"" +
    	"}," +
    	"{" +
        	"\"code\": \"sb\"," +
        	"\"phoneCode\": \"677\"," +
        	"\"name\": \"Solomon Islands\"" +
    	"}," +
    	"{" +
        	"\"code\": \"so\"," +
        	"\"phoneCode\": \"252\"," +
        	"\"name\": \"Somalia\"" +
    	"}," +
    	"{" +
        	"\"code\": \"za\"," +
        	"\"phoneCode\": \"27\"," +
        	"\"name\": \"South Africa\"" +
    	"}," +
    	"{" +
        	"\"code\": \"kr\"," +
        	"\"phoneCode\": \"82\"," +
        	"\"name\": \"Korea, Republic Of\"" +
    	"}," +
    	"{" +
        	"\"code\": \"es\"," +
        	"\"phoneCode\": \"34\"," +
        	"\"name\": \"Spain\"" +
    	"}," +
    	"{" +
        	"\"code\": \"lk\"," +
        	"\"phoneCode\": \"94\"," +
        	"\"name\": \"Sri Lanka\"" +
    	"}," +
    	"{" +
        	"\"code\": \"sh\"," +
        	"\"phoneCode\": \"290\"," +
        	"\"name\": \"Saint Helena, Ascension And Tristan Da Cunha\"" +
    	"}," +
    	"{" +
        	"\"code\": \"pm\"," +
        	"\"phoneCode\": \"508\"," +
        	"\"name\": \"Saint Pierre And Miquelon\"" +
    	"}," +
    	"{" +
        	"\"code\": \"sd\"," +
        	"\"phoneCode\": \"249\"," +
        	"\"name\": \"Sudan\"" +
    	"}," +
    	"{" +
        	"\"code\": \"sr\"," +
        	"\"phoneCode\": \"597\"," +
        	"\"name\": \"Suriname\"" +
    	"}," +
    	"{" +
        	"\"code\": \"sz\"," +
        	"\"phoneCode\": \"268\"," +
        	"\"name\": \"Swaziland\"" +
    	"}," +
    	"{" +
        	"\"code\": \"se\"," +
        	"\"phoneCode\": \"46\"," +
        	"\"name\": \"Sweden\"" +
    	"}," +
    	"{" +
        	"\"code\": \"ch\"," +
        	"\"phoneCode\": \"41\"," +
        	"\"name\": \"Switzerland\"" +
    	"}," +
    	"{" +
        	"\"code\": \"sy\"," +
        	"\"phoneCode\": \"963\"," +
        	"\"name\": \"Syrian Arab Republic\"" +
    	"}," +
    	"{" +
        	"\"code\": \"tw\"," +
        	"\"phoneCode\": \"886\"," +
        	"\"name\": \"Taiwan, Province Of China\"" +
    	"}," +
    	"{" +
        	"\"code\": \"tj\"," +
        	"\"phoneCode\": \"992\"," +
        	"\"name\": \"Tajikistan\"" +
    	"}," +
    	"{" +
        	"\"code\": \"tz\"," +
        	"\"phoneCode\": \"255\"," +
        	"\"name\": \"Tanzania, United Republic Of\"" +
    	"}," +
    	"{" +
        	"\"code\": \"th\"," +
        	"\"phoneCode\": \"66\"," +
        	"\"name\": \"Thailand\"" +
    	"}," +
    	"{" +
        	"\"code\": \"tg\"," +
        	"\"phoneCode\": \"228\"," +
        	"\"name\": \"Togo\"" +
    	"}," +
    	"{" +
        	"\"code\": \"tk\"," +
        	"\"phoneCode\": \"690\"," +
        	"\"name\": \"Tokelau\"" +
    	"}," +
    	"{" +
        	"\"code\": \"to\"," +
        	"\"phoneCode\": \"676\"," +
        	"\"name\": \"Tonga\"" +
    	"}," +
    	"{" +
        	"\"code\": \"tn\"," +
        	"\"phoneCode\": \"216\"," +
        	"\"name\": \"Tunisia\"" +
    	"}," +
    	"{" +
        	"\"code\": \"tr\"," +
        	"\"phoneCode\": \"90\"," +
        	"\"name\": \"Turkey\"" +
    	"}," +
    	"{" +
        	"\"code\": \"tm\"," +
        	"\"phoneCode\": \"993\"," +
        	"\"name\": \"Turkmenistan\"" +
    	"}," +
    	"{" +
        	"\"code\": \"tv\"," +
        	"\"phoneCode\": \"688\"," +
        	"\"name\": \"Tuvalu\"" +
    	"}," +
    	"{" +
        	"\"code\": \"ae\"," +
        	"\"phoneCode\": \"971\"," +
        	"\"name\": \"United Arab Emirates\"" +
    	"}," +
    	"{" +
        	"\"code\": \"ug\"," +
        	"\"phoneCode\": \"256\"," +
        	"\"name\": \"Uganda\"" +
    	"}," +
    	"{" +
        	"\"code\": \"gb\"," +
        	"\"phoneCode\": \"44\"," +
        	"\"name\": \"United Kingdom\"" +
    	"}," +
    	"{" +
        	"\"code\": \"ua\"," +
        	"\"phoneCode\": \"380\"," +
        	"\"name\": \"Ukraine\"" +
    	"}," +
    	"{" +
        	"\"code\": \"uy\"," +
        	"\"phoneCode\": \"598\"," +
        	"\"name\": \"Uruguay\"" +
    	"}," +
    	"{" +
        	"\"code\": \"us\"," +
        	"\"phoneCode\": \"1\"," +
        	"\"name\": \"United States\"" +
    	"}," +
    	"{" +
        	"\"code\": \"uz\"," +
        	"\"phoneCode\": \"998\"," +
        	"\"name\": \"Uzbekistan\"" +
    	"}," +
    	"{" +
        	"\"code\": \"vu\"," +
        	"\"phoneCode\": \"678\"," +
        	"\"name\": \"Vanuatu\"" +
    	"}," +
    	"{" +
        	"\"code\": \"va\"," +
        	"\"phoneCode\": \"39\"," +
        	"\"name\": \"Holy See (vatican City State)\"" +
    	"}," +
    	"{" +
        	"\"code\": \"ve\"," +
        	"\"phoneCode\": \"58\"," +
        	"\"name\": \"Venezuela, Bolivarian Republic Of\"" +
    	"}," +
    	"{" +
        	"\"code\": \"vn\"," +
        	"\"phoneCode\": \"84\"," +
        	"\"name\": \"Viet Nam\"" +
    	"}," +
    	"{" +
        	"\"code\": \"wf\"," +
        	"\"phoneCode\": \"681\"," +
        	"\"name\": \"Wallis And Futuna\"" +
    	"}," +
    	"{" +
        	"\"code\": \"ye\"," +
        	"\"phoneCode\": \"967\"," +
        	"\"name\": \"Yemen\"" +
    	"}," +
    	"{" +
        	"\"code\": \"zm\"," +
        	"\"phoneCode\": \"260\"," +
        	"\"name\": \"Zambia\"" +
    	"}," +
    	"{" +
        	"\"code\": \"zw\"," +
        	"\"phoneCode\": \"263\"," +
        	"\"name\": \"Zimbabwe\"" +
    	"}" +
		"]";
}
