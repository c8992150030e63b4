/*
 * Shows a form for creating or editing the user's account, fills it from the stored profile and a
 * server fetch, and posts it back. onCreateView finds the widgets and seeds the json field from
 * the stored profile, or an empty object for a new user. It then starts a GET whose result arrives
 * in update, and shows or hides fields depending on the stored companyId. The json field is the
 * one document every path shares: update replaces it, onActivityResult adds a Base64 photo and the
 * profile item list, and register writes the form values into it before posting. A successful post
 * saves the login state in the default SharedPreferences. Both the menu's send item and the
 * back-key prompt lead to register.
 */
package nl.jalsatia.social.fragments.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;

import nl.jalsatia.social.R;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.helper.IOUtils;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.FragmentHelper;
import nl.jalsatia.social.main.GenericFragmentActivity;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.PostAsyncWithResponseTask;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestImageAsyncTask;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RequestDataHandler so the account GET started in onCreateView reports back through
 * update. It implements BackPressedListener so a back press reaches onBackPressed, which shows the
 * save prompt.
 */
public class AccountFragment extends Fragment implements RequestDataHandler, GenericFragmentActivity.BackPressedListener {
	/**
	 * Request codes given to startActivityForResult and matched again in onActivityResult to tell
	 * the camera, gallery and profile item results apart, so they must stay distinct.
	 */
	private final static int REQUEST_CODE_CAMERA = 1;
	private final static int REQUEST_CODE_LIBRARY = 2;
	private final static int REQUEST_CODE_PROFILE_ITEMS = 3;
	
	private EditText firstnameEditText;
	private EditText lastnameEditText;
	private TextView usernameTextView;
	private EditText usernameEditText;
	private EditText passwordEditText;
	private EditText addressEditText;
	private EditText zipcodeEditText;
	private EditText cityEditText;
	private EditText telephoneEditText;
	private EditText emailEditText;
	private EditText externalIdEditText;
	private DatePicker datePicker;
	private RadioButton genderMaleRadioButton;
	private RadioButton genderFemaleRadioButton;
	private TextView externalIdTextView;
	private TextView fotoTextView;
	private RelativeLayout fotoLayout;
	private ImageView fotoImageView;
	private Button fotoButton;
	/**
	 * The account document posted by register. After update it is the very object the GET
	 * delivered, and the photo and item results are put straight into it.
	 */
	private JSONObject json;
	private TextView profileItemsTextView;
	private Button profileItemsButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.account_fragment_layout, container, false);
		// Without this call onCreateOptionsMenu is never invoked and the send item that triggers
		// register does not appear.
		setHasOptionsMenu(true);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		firstnameEditText = (EditText) view.findViewById(R.id.firstnameEditText);
		lastnameEditText = (EditText) view.findViewById(R.id.lastnameEditText);
		usernameTextView = (TextView) view.findViewById(R.id.usernameTextView);
		usernameEditText = (EditText) view.findViewById(R.id.usernameEditText);
		passwordEditText = (EditText) view.findViewById(R.id.passwordEditText);
		addressEditText = (EditText) view.findViewById(R.id.addressEditText);
		zipcodeEditText = (EditText) view.findViewById(R.id.zipcodeEditText);
		cityEditText = (EditText) view.findViewById(R.id.cityEditText);
		telephoneEditText = (EditText) view.findViewById(R.id.telephoneEditText);
		emailEditText = (EditText) view.findViewById(R.id.emailEditText);
		externalIdEditText = (EditText) view.findViewById(R.id.externalIdEditText);
		datePicker = (DatePicker) view.findViewById(R.id.datePicker);
		genderMaleRadioButton = (RadioButton) view.findViewById(R.id.radioButtonMale);
		genderFemaleRadioButton = (RadioButton) view.findViewById(R.id.radioButtonFemale);
		// Male is the default for a new account until update reads a gender from the server.
		genderMaleRadioButton.setChecked(true);
		
		externalIdTextView = (TextView) view.findViewById(R.id.externalIdTextView);
		externalIdEditText = (EditText) view.findViewById(R.id.externalIdEditText);
		
		fotoTextView = (TextView) view.findViewById(R.id.fotoTextView);
		fotoLayout = (RelativeLayout) view.findViewById(R.id.fotoLayout);
		fotoImageView = (ImageView) view.findViewById(R.id.fotoImageView);
		fotoButton = (Button) view.findViewById(R.id.fotoButton);
		
		profileItemsTextView = (TextView) view.findViewById(R.id.profileItemsTextView);
		profileItemsButton = (Button) view.findViewById(R.id.profileItemsButton);
		
		// ophalen gebruiker indien loginRegistered is true
		if(settings.getBoolean("loginRegistered", false)) {
			// Until the account arrives, changes go into the profile stored at login.
			try {
				json = new JSONObject(settings.getString("profile", "{}"));
			} catch(JSONException e) {
				json = new JSONObject();
			}
			// The result is handed to this fragment's update(Object), which replaces json with the
			// server's copy of the account.
			RequestJsonAsyncTask task = new RequestJsonAsyncTask(this, getActivity(), true, true);
			task.setRequest("servlet/api/user?action=get");
			task.execute();
			// The username row is hidden for a registered user, but both credential fields are
			// still filled from preferences, because register reads and validates them; left
			// empty, every save would stop at the username check.
			usernameTextView.setVisibility(View.GONE);
			usernameEditText.setVisibility(View.GONE);
			usernameEditText.setText(settings.getString("username", ""));
			passwordEditText.setText(settings.getString("password", ""));
		} else {
			json = new JSONObject();
			// Only a new user gets an enabled username field, since the registered user's username
			// is fixed and hidden.
			usernameEditText.setEnabled(true);
		}
		
		// gebruikersnaam wordt pasnummer
		int companyId = settings.getInt("companyId", 0);
		// For these two company ids only the username label text changes; validation and posting
		// stay the same.
		if(companyId == 7154 || companyId == 3906) {
			usernameTextView.setText("Pasnummer");
		}
		
		// The externalId row is visible only for these three ids and hidden otherwise. register
		// still reads the hidden field and posts its text, which update has filled from the
		// server.
		if(companyId == 3804 || companyId == 15925 || companyId == 18778) {
			TextView externalIdTextView = (TextView) view.findViewById(R.id.externalIdTextView);
			externalIdTextView.setText("Pasnummer");
		} else {
			externalIdTextView.setVisibility(View.GONE);
			externalIdEditText.setVisibility(View.GONE);
		}
		
		fotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectImage();
			}
		});
		
		profileItemsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// items is the array held inside json, not a copy, so removing "image" here also
				// drops the Base64 images from json. register rebuilds "image" only for items that
				// carry an "imageTempFile".
				try {
					JSONArray items = null;
					if(json != null && !json.isNull("items")) {
						items = json.getJSONArray("items");
						
						for(int i=0; i < items.length(); i++) {
							JSONObject item = items.getJSONObject(i);
							if(!item.isNull("image")) {
								item.remove("image");// Base64 encoded string niet doorgeven
							}
						}
					}
					// Passes the items as a JSON string, or null when json has none; the edited
					// list comes back in onActivityResult under REQUEST_CODE_PROFILE_ITEMS.
					FragmentHelper.startActivityForResult(ProfileItemListFragment.class, getActivity(), REQUEST_CODE_PROFILE_ITEMS, items != null ? items.toString() : null);
				} catch (JSONException e) {
					L.e("", e);
				}
			}
		});
		
		// The companyId decides the photo and item sections. 12345 hides the photo and keeps the
		// items, 3891 and 23719 keep both with their own item label, and any other id hides both
		// sections.
		if(companyId == 12345) {
			fotoTextView.setVisibility(View.GONE);
			fotoLayout.setVisibility(View.GONE);
			
			// kentekens
			profileItemsTextView.setText("Kentekens");
		} else if(companyId == 3891) {
			// dieren
			profileItemsTextView.setText("Dieren");
		} else if(companyId == 23719) {
			// huisdieren
			profileItemsTextView.setText("Voeg hier je huisdier(en) toe");
		} else {
			fotoTextView.setVisibility(View.GONE);
			fotoLayout.setVisibility(View.GONE);
			profileItemsTextView.setVisibility(View.GONE);
			profileItemsButton.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public void update(Object object) {
		if(object != null) {
			try {
				json = (JSONObject) object;
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
				int companyId = settings.getInt("companyId", 0);
				
				String firstname = json.has("firstname") ? json.getString("firstname") : "";
				firstnameEditText.setText(firstname);
				
				String lastname = json.has("lastname") ? json.getString("lastname") : "";
				lastnameEditText.setText(lastname);
				
				String address = json.has("address") ? json.getString("address") : "";
				addressEditText.setText(address);
				
				String zipcode = json.has("zipcode") ? json.getString("zipcode") : "";
				zipcodeEditText.setText(zipcode);
				
				String city = json.has("city") ? json.getString("city") : "";
				cityEditText.setText(city);
				
				String telephone = json.has("telephone") ? json.getString("telephone") : "";
				telephoneEditText.setText(telephone);
				
				String email = json.has("email") ? json.getString("email") : "";
				emailEditText.setText(email);
				
				String externalId = json.has("externalId") ? json.getString("externalId") : "";
				externalIdEditText.setText(externalId);
				
				if(companyId == 3804) {
					if(externalId == null || externalId.trim().length() == 0) {// als leeg mag waarde ingevuld worden anders enabled false
						externalIdEditText.setEnabled(true);
					} else {
						externalIdEditText.setEnabled(false);
					}
				}
				
				// A null gender or 1 checks male and 2 checks female. Any other number, for
				// example 3, leaves both unchecked, and register would then send 2 because male is
				// not checked.
				genderMaleRadioButton.setChecked(json.isNull("gender") || json.getInt("gender") == 1);
				genderFemaleRadioButton.setChecked(!json.isNull("gender") && json.getInt("gender") == 2);
				
				// Saving the fresh account as "profile" lets the next onCreateView start from it
				// before its own GET returns.
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("externalId", externalId);
				editor.putString("profile", json.toString());
				editor.commit();
				
				// imageId
				if(!json.isNull("imageId")) {
					// The image arrives through its own handler; a null or non-Bitmap result
					// leaves the current image in place.
					RequestImageAsyncTask task = new RequestImageAsyncTask(new RequestDataHandler() {
						@Override
						public void update(Object object) {
							if(object != null && object instanceof Bitmap) {
								fotoImageView.setImageBitmap((Bitmap)object);
							}
						}}, getActivity());
					// The image is requested at 44dp converted to pixels for this device.
					task.setRequest(json.getInt("imageId"), ViewHelper.scaleDPtoPixel(getActivity(), 44));
					task.execute();
				}
				
				// birthday
				if(json.has("birthday")) {
					// birthday is read as epoch milliseconds in the device's default time zone.
					// Calendar.MONTH is zero-based, which is what DatePicker.updateDate expects.
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(json.getLong("birthday"));
					datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				}
			} catch (JSONException e) {
				L.e("Request account error", e);
			}
		}
	}
	
	/**
	 * Validates the form, copies its values into json and posts it to servlet/api/user, with
	 * action "register" for a first login and "update" otherwise. The first failing check wins; it
	 * shows its message and nothing is sent. Any exception, from file reads, JSON or casting, is
	 * logged and no dialog is shown.
	 */
	private void register() {
		try {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
      	      Context.INPUT_METHOD_SERVICE);
			// getCurrentFocus is null when no view has focus, and hiding the keyboard needs that
			// view's window token.
			if(getActivity().getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			
			final String firstname = firstnameEditText.getText().toString();
			final String lastname = lastnameEditText.getText().toString();
			final String username = usernameEditText.getText().toString();
			final String password = passwordEditText.getText().toString();
			String address = addressEditText.getText().toString();
			String zipcode = zipcodeEditText.getText().toString();
			String city = cityEditText.getText().toString();
			final String telephone = telephoneEditText.getText().toString();
			final String email = emailEditText.getText().toString();
			final String externalId = externalIdEditText.getText().toString();
			Calendar cal = Calendar.getInstance();
			// cal.set changes only the date, so the posted birthday keeps the current time of day
			// taken from getInstance.
			cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
			int gender = genderMaleRadioButton.isChecked() ? 1 : 2;
			
			String error = null;
			if(firstname == null || firstname.trim().length() == 0) {
				error = "Voornaam niet ingevuld.";
			} else if(lastname == null || lastname.trim().length() == 0) {
				error = "Achternaam niet ingevuld.";
			} else if(username == null || username.trim().length() == 0) {
				error = "Gebruikersnaam niet ingevuld.";
			} else if(username.contains(" ")) {
				error = "Gebruikersnaam mag geen spaties bevatten.";
			} else if(password == null || password.trim().length() < 5) {
				error = "Wachtwoord niet ingevuld of te kort.";
			} else if(password.contains(" ")) {
				error = "Wachtwoord mag geen spaties bevatten.";
			} else if(email == null || email.trim().length() == 0) {
				error = "Email adres niet ingevuld.";
			}
			
			if(error != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(error).setTitle("Probleem").setPositiveButton("Sluiten", null);
				builder.show();
				return;
			}
			
			// profile items (huisdieren)
			if(json != null && !json.isNull("items")) {
				JSONArray items = json.getJSONArray("items");
				for(int i=0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					if(!item.isNull("imageTempFile")) {
						byte[] image = IOUtils.readFile(item.getString("imageTempFile"));
						if(image != null && image.length > 0) {
					    	String base64Encoded = Base64.encodeToString(image, Base64.DEFAULT);
					    	item.put("image", base64Encoded);
					    }
					}
				}
			}
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			int companyId = settings.getInt("companyId", 0);
			final boolean registerFirstTime = !settings.getBoolean("loginRegistered", false);
			
			if(registerFirstTime) {
				json.put("action", "register");
			} else {
				json.put("action", "update");
			}
			json.put("oai", companyId);
			// These stored ids may be missing. Putting a null value into a JSONObject removes the
			// key, so the post then omits gcmId or deviceId.
			json.put("gcmId", settings.getString("gcmRegistrationId", null));
			json.put("deviceId", settings.getString("deviceId", null));
			json.put("firstname", firstname);
			json.put("lastname", lastname);
			json.put("username", username);
			json.put("password", password);
			json.put("address", address);
			json.put("zipcode", zipcode);
			json.put("city", city);
			json.put("telephone", telephone);
			json.put("email", email);
			json.put("gender", gender);
			json.put("birthday", cal.getTimeInMillis());
			json.put("externalId", externalId);
			// The handler treats the post as successful only when the response has status "ok". It
			// then saves the credentials and sets loginRegistered, so later visits fetch and
			// update the account instead of registering again.
			PostAsyncWithResponseTask task = new PostAsyncWithResponseTask("servlet/api/user", new RequestDataHandler() {
				@Override
				public void update(Object object) {
					JSONObject response = (JSONObject) object;
					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						
						if(response != null && response.has("status") && "ok".equals(response.getString("status"))) {
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("firstname", firstname);
							editor.putString("lastname", lastname);
							editor.putString("externalId", externalId);
							editor.putString("username", username);
							editor.putString("password", password);
							editor.putBoolean("loginRegistered", true);
							editor.putBoolean("loginRegisteredFirstTime", true);
							JSONObject profileJson = response.optJSONObject("profile");
							// The stored profile becomes the response's "profile" object, or null
							// when the response has none.
							editor.putString("profile", profileJson != null ? profileJson.toString() : null);
							// The name is trimmed, so a first name "A" with an empty last name
							// stores "A" rather than "A ".
							editor.putString("questionCustomerName", (firstname + " " + lastname).trim());
							// Telephone and email replace the stored question values only when
							// non-empty, so a blank field keeps the earlier value.
							if(telephone != null && telephone.length() > 0) {
								editor.putString("questionCustomerTelephone", telephone);
							}
							if(email != null && email.length() > 0) {
								editor.putString("questionCustomerEmail", email);
							}
							editor.commit();
							builder.setMessage(registerFirstTime ? "Ingelogd als " + firstname + " " + lastname : "Gegevens aangepast").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Pressing Ok after a successful save closes the whole
									// activity.
									getActivity().finish();
								}
							});
						} else {
							// This default covers a null response and any unknown error code. The
							// server's "message" text, defaulting to "Onbekend", is shown only for
							// DATA_INVALID and EXTERNALID_INVALID.
							String error = "Registratie mislukt.\nProbeer het later nog een keer.";
							String message = response != null ? response.optString("message", "Onbekend") : "Onbekend";
							String errorCode = response != null ? response.optString("error") : "";
							if("USERNAME_EXISTS".equals(errorCode)) {
								error = "Registratie mislukt:\nGebruikersnaam bestaat al.";
							} else if("EMAIL_ALREADY_USED".equals(errorCode)) {
								error = "Registratie mislukt:\nEmail adres is al gebruikt.";
							} else if("EXTERNALID_ALREADY_USED".equals(errorCode)) {
								error = "Registratie mislukt:\nPasnummer is al gebruikt.";
							} else if("DATA_INVALID".equals(errorCode)) {
								error = "Registratie mislukt:\nGegevens ongeldig: " + message;
							} else if("PASSWORD_INVALID".equals(errorCode)) {
								error = "Registratie mislukt:\nWachtwoord ongeldig.";
							} else if("USERNAME_OR_PASSWORD_INVALID".equals(errorCode)) {
								error = "Registratie mislukt:\nGebruikernaam of wachtwoord onjuist.";
							} else if("EXTERNALID_INVALID".equals(errorCode)) {
								error = "Registratie mislukt:\n" + message;
							}
							builder.setMessage(error).setTitle("Probleem").setPositiveButton("Sluiten", null);
						}
				        builder.show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}}, getActivity().getApplicationContext(), true, !registerFirstTime);
			task.execute(json);
		} catch (Exception e) {
			L.e("Error updating registration", e);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reapplies the themed background each time the fragment resumes.
		ThemeHelper.styleBackground(getActivity(), getView());
	}
	
	/**
	 * Offers a camera shot or a gallery pick. The choice is matched by its label text, so the
	 * strings in items and in the comparisons must change together.
	 */
	private void selectImage() {
		final CharSequence[] items = {"Camera", "Kies foto"};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setItems(items, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        if (items[which].equals("Camera")) {
		            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		            // Without an output URI the camera returns only a small thumbnail in the
		            // "data" extra, which onActivityResult reads.
		            startActivityForResult(intent, REQUEST_CODE_CAMERA);
		        } else if (items[which].equals("Kies foto")) {
		        	Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		        	intent.setType("image/*");
		        	startActivityForResult(Intent.createChooser(intent, "Kies foto"), REQUEST_CODE_LIBRARY);
		        }
		    }
		});

		builder.show();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Tints the upload icon with the stored headerTextColor, defaulting to black.
		// Color.parseColor throws on a malformed stored value.
		BitmapDrawable icon = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_cloud_upload_black_48dp);
		icon.setColorFilter(Color.parseColor(settings.getString("headerTextColor", "#000000")), PorterDuff.Mode.SRC_ATOP);
		// Item id 1 is the id onOptionsItemSelected checks to run register.
		MenuItem item = menu.add(Menu.NONE, 1, 1, "Verstuur");
		item.setIcon(icon);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean consumed = true;
		// Only item 1 is consumed and saves the form. Returning false for home and any other item
		// leaves them to the default handling.
		if (item.getItemId() == android.R.id.home || item.getItemId() != 1) {
			consumed = false;
		} else {
			register();
		}
		return consumed;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
		    if (requestCode == REQUEST_CODE_CAMERA || requestCode == REQUEST_CODE_LIBRARY) {
		    	try {
		    		Bitmap bitmap = null;
				        if (requestCode == REQUEST_CODE_CAMERA) {
				            bitmap = (Bitmap) data.getExtras().get("data");
				        } else if (requestCode == REQUEST_CODE_LIBRARY) {
				            Uri selectedImageUri = data.getData();
				            String[] projection = { MediaStore.MediaColumns.DATA };
				            Cursor cursor = getActivity().getContentResolver().query(selectedImageUri, projection, null, null,
				                    null);
				            String selectedImagePath = null;
				            if (cursor != null && cursor.moveToFirst()) {
				                int column_index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				                selectedImagePath = column_index >= 0 ? cursor.getString(column_index) : null;
				            }
				            // The cursor is closed on every path before decoding, including when
				            // no row or no DATA column was found.
				            if (cursor != null) cursor.close();
				            BitmapFactory.Options options = new BitmapFactory.Options();
				            if (selectedImagePath != null) {
				                bitmap = BitmapFactory.decodeFile(selectedImagePath, options);
				            } else try (InputStream in = getActivity().getContentResolver().openInputStream(selectedImageUri)) {
				                // No file path from the provider: the image is read from its content
				                bitmap = BitmapFactory.decodeStream(in, null, options);
				            }
				        }
				        fotoImageView.setImageBitmap(bitmap);
				        
				    ByteArrayOutputStream stream = new ByteArrayOutputStream();
				    // If decoding produced null, the view is cleared first and compress then
				    // throws; the catch logs it, and json keeps its previous "image".
				    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
				    String base64Encoded = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
				    json.put("image", base64Encoded);
		    	} catch(Exception e) {
		    		L.e("AccountFragment.onActivityResult", e);
		    	}
		    } else if(requestCode == REQUEST_CODE_PROFILE_ITEMS) {
		    	try {
			    	if(data != null && data.hasExtra("result")) {
			    		String result = data.getStringExtra("result");
			    		if(result != null) {
			    			// The list returns its items as a JSON string in the "result" extra,
			    			// which replaces json's items as a whole. A malformed string throws,
			    			// is logged, and leaves the items unchanged.
			    			JSONArray items = new JSONArray(result);
			    			
			    			json.put("items", items);
			    			L.d("Items: " + items);
			    		}
			    	}
		    	} catch(Exception e) {
		    		L.e("AccountFragment.onActivityResult", e);
		    	}
		    }
		}
	}
	
	/**
	 * "Ja" runs register, which finishes the activity only after a successful save and its Ok
	 * button. "Nee" finishes without saving. Cancelling the dialog keeps the user on the form.
	 */
	private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Gegevens zijn nog niet opgeslagen. Wilt u deze nu opslaan?").setTitle("Gegevens gaan verloren").setPositiveButton("Ja",
                        new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                        register();
                                }
                        }).setNeutralButton("Nee", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    getActivity().finish();
                                }
                        });
        builder.show();
	}

	@Override
	public boolean onBackPressed() {
		showDialog();
		return true;
	}
}
