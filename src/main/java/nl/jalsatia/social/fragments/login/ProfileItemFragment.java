/*
 * Edits one profile entry held as a JSON object. onCreateView reads the object from the activity
 * intent's "id" extra, adjusts the form to the stored companyId, and update() copies the object's
 * fields into the views. Photos come from the camera or the media library; onActivityResult scales
 * the bitmap, writes it as a JPEG into the cache directory and records that file's path in the
 * json field. onBackPressed writes the name, both dates and the spinner choice back into that same
 * object and sets it as the activity result under "result". Because json is shared state, a photo
 * picked earlier is returned together with the form values.
 */
package nl.jalsatia.social.fragments.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Calendar;

import nl.jalsatia.social.R;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.GenericFragmentActivity;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestImageAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileItemFragment extends Fragment implements GenericFragmentActivity.BackPressedListener{

	private TextView headerTextView;
	private TextView nameTextView;
	private EditText nameEditText;
	private TextView dateTextView;
	private DatePicker datePicker;
	private TextView fotoTextView;
	private RelativeLayout fotoLayout;
	private ImageView fotoImageView;
	private Button fotoButton;
	private TextView chooseTextView;
	private Spinner chooseSpinner;
	private Button deleteButton;
	private TextView date2TextView;
	private DatePicker date2Picker;
	/**
	 * Request codes that route camera, library and permission callbacks back to onActivityResult
	 * and onRequestPermissionsResult.
	 */
	private static final int REQUEST_CODE_CAMERA = 1;
	private static final int REQUEST_CODE_LIBRARY = 2;
	private static final int REQUEST_READ_EXTERNAL_STORAGE = 3;
	/**
	 * Entry being edited; replaced by an empty object when delete is pressed, and filled again by
	 * onBackPressed.
	 */
	private JSONObject json;
	/**
	 * Spinner labels and the values stored under "choose", matched by position; both stay empty
	 * unless companyId is 3891 or 23719, which leaves the spinner without entries.
	 */
	private String chooseNames[] = new String[0];
	private String chooseValues[] = new String[0];
	
	@Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View v = inflater.inflate(R.layout.profileitem_fragment_layout,container, false);
        
        try{
        	
        	final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        	
        	headerTextView = (TextView)v.findViewById(R.id.headerTextView);
        	nameTextView = (TextView)v.findViewById(R.id.nameTextView);
        	nameEditText = (EditText)v.findViewById(R.id.nameEditText);
        	dateTextView = (TextView)v.findViewById(R.id.dateTextView);
        	datePicker = (DatePicker)v.findViewById(R.id.datePicker);
        	fotoTextView = (TextView)v.findViewById(R.id.fotoTextView);
        	fotoLayout = (RelativeLayout)v.findViewById(R.id.fotoLayout);
        	fotoImageView = (ImageView)v.findViewById(R.id.fotoImageView);
        	fotoButton = (Button)v.findViewById(R.id.fotoButton);
        	chooseTextView = (TextView)v.findViewById(R.id.chooseTextView);
        	chooseSpinner = (Spinner)v.findViewById(R.id.chooseSpinner);
        	deleteButton = (Button)v.findViewById(R.id.deleteButton);
        	date2TextView = (TextView)v.findViewById(R.id.date2TextView);
        	date2Picker = (DatePicker)v.findViewById(R.id.date2Picker);
        	// The default of 0 matches none of the branches below, so the full form with an empty
        	// spinner is used.
        	final int companyId = sharedPref.getInt("companyId", 0);
        	
        	fotoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectImage();
				}
			});
        	
        	// The entry arrives as a JSON string in the "id" extra; without it an empty object is
        	// edited, which update() treats as a new entry.
        	String jsonString = getActivity().getIntent().getStringExtra("id");
        	
        	if(jsonString != null)
        		json = new JSONObject(jsonString);
        	else
        		json = new JSONObject();
        	
        	deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Replaces the entry with an empty object and finishes without setting a
					// result here; ProfileItemListFragment removes its selected item whenever the
					// result is not RESULT_OK.
					json = new JSONObject();
					getActivity().finish();
				}
			});
        	
        	if(companyId == 3891){
        		
        		chooseNames = new String[]{"Hond","Kat","Cavia","Hamster","Konijn","Vis","Reptiel","Vogel","Kip","Overig"};
        		chooseValues = new String[]{"hond","kat","cavia","hamster","konijn","vis","reptiel","vogel","kip","overig"};
        	}
        	else if(companyId == 12345){
        		
        		// Reduces the form to the single name field, which is restyled below as a large,
        		// centred, bold, capitalised field without suggestions on a drawable background.
        		headerTextView.setVisibility(View.GONE);
        		nameTextView.setText("Kenteken");
        		chooseSpinner.setVisibility(View.GONE);
        		chooseTextView.setVisibility(View.GONE);
        		fotoLayout.setVisibility(View.GONE);
        		fotoTextView.setVisibility(View.GONE);
        		datePicker.setVisibility(View.GONE);
        		dateTextView.setVisibility(View.GONE);
        		date2Picker.setVisibility(View.GONE);
        		date2TextView.setVisibility(View.GONE);
        		
        		nameEditText.setGravity(Gravity.CENTER);
        		nameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        		nameEditText.setPadding(25, 0, 0, 0);
        		nameEditText.setTextSize(40);
        		nameEditText.setTypeface(null, Typeface.BOLD);
        		// 260 by 55 dp with a 20 dp bottom margin, converted to pixels for this device.
        		LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(ViewHelper.scaleDPtoPixel(getActivity(), 260),
        				ViewHelper.scaleDPtoPixel(getActivity(), 55));
        		listParams.bottomMargin = ViewHelper.scaleDPtoPixel(getActivity(), 20);
        		
        		nameEditText.setLayoutParams(listParams);
        		nameEditText.setBackgroundDrawable(getResources().getDrawable(R.drawable.kenteken));
        		
        		// Inserts a dash wherever digits and letters meet
        		nameEditText.addTextChangedListener(new TextWatcher() {
        			  public void onTextChanged(CharSequence s, int start, int before, int count) {}
        			  public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        			  public void afterTextChanged(Editable s) {
        				  // Example: typing "AB12" reaches i = 2 with prev 'B' and c '1', so a
        				  // dash is inserted to give "AB-12". The extra increment skips the
        				  // inserted dash, so the next pair checked is '1' and '2', which gets
        				  // none. Pairs that already contain a dash are left alone, so dashes are
        				  // not doubled.
        				  for (int i = 1; i < s.length(); i++) {
        				    final char prev = s.charAt(i - 1);
        				    final char c = s.charAt(i);

        				    if (prev != '-' && c != '-' && (
        				        Character.isDigit(prev) && !Character.isDigit(c) ||
        				        !Character.isDigit(prev) && Character.isDigit(c))) {
        				      s.insert(i, String.valueOf('-'));
        				      i += 1;
        				    }
        				  }
        				}
       				});
        	}
        	else if(companyId == 23719){
        		
        		chooseNames = new String[]{"Hond","Kat","Cavia","Hamster","Konijn","Vis","Reptiel","Vogel","Kip","Overig"};
        		chooseValues = new String[]{"hond","kat","cavia","hamster","konijn","vis","reptiel","vogel","kip","overig"};
        	}
        	
        	// Built from whatever chooseNames holds after the branches above, so it has ten
        	// entries for two of the ids and none otherwise.
        	ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, chooseNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            chooseSpinner.setAdapter(adapter);
            // The listener does nothing; the selection is read only in onBackPressed.
            chooseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener () {
            	
              public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            	  
              }
              public void onNothingSelected(AdapterView<?> adapterView) {
                return;
              } 
            });
        	
        	update();
        	
        }
        catch(JSONException e){
        	L.e("", e);
        }
        
        return v;
	 }
	
	/**
	 * Copies the entry into the form. json.isNull is also true for missing keys, so the checks on
	 * "choose", "imageTempFile" and "imageId" need a present, non-null value. An entry with none
	 * of the listed keys counts as new and only hides the delete button.
	 */
	public void update(){
		
		try{
			
			if(json != null && (json.has("name") || !json.isNull("choose") ||
					!json.isNull("imageTempFile") || !json.isNull("imageId") || json.has("date") || json.has("date2"))){
				
				String name = json.has("name") ? json.getString("name") : "";
				
				nameEditText.setText(name);
				
				if(!json.isNull("choose") && chooseValues != null){
					String choose = json.getString("choose");
					
					// Looks the stored value up in chooseValues and selects the same position; for
					// example, "kat" gives index 1. A value not in the list, or an empty list,
					// leaves the spinner's default selection.
					int chooseIndex = -1;
					for(int x=0; x<chooseValues.length; x++){
						if(choose.equals(chooseValues[x])){
							chooseIndex = x;
							break;
						}
					}
					
					if(chooseIndex != -1){
						if(chooseNames != null && chooseIndex < chooseNames.length){
							chooseSpinner.setSelection(chooseIndex);
						}
					}
				}
				
				// A locally captured photo file takes precedence over a server image id, in the
				// same order the list rows use.
				if(!json.isNull("imageTempFile")){
					Bitmap b = BitmapFactory.decodeFile(json.getString("imageTempFile"));
					fotoImageView.setImageBitmap(b);
				}
				else if(!json.isNull("imageId")){
					// Loads the server image asynchronously with the id and 44 dp in pixels; the
					// handler sets it on the view only if a Bitmap comes back.
					RequestImageAsyncTask requestImage = new RequestImageAsyncTask(new RequestDataHandler(){
						@Override
						public void update(Object data) {
							if(data != null && data instanceof Bitmap){
								fotoImageView.setImageBitmap((Bitmap)data);
							}
						}
					}, getActivity());
					requestImage.setRequest(json.getInt("imageId"), ViewHelper.scaleDPtoPixel(getActivity(),44));
					requestImage.execute();
				}
				
				// Dates are stored as epoch milliseconds; Calendar and DatePicker both count
				// months from 0, so the month passes through unchanged.
				if(json.has("date")){
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(json.getLong("date"));
					datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				}
				if(json.has("date2")){
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(json.getLong("date2"));
					date2Picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				}
			}
			else{
				deleteButton.setVisibility(View.GONE);
			}
		}
		catch(JSONException e){
			L.e("Request account error", e);
		}
	}

	/**
	 * Writes the form back into json and sets it as the RESULT_OK result under "result". Both
	 * dates are always written from the pickers, even when they are hidden. Calendar.getInstance
	 * keeps the current time of day, so the stored milliseconds carry that time rather than
	 * midnight. If an exception occurs, it is logged and setResult is not reached; false is
	 * returned in every case.
	 */
	@Override
	public boolean onBackPressed() {
		
		try{
			String name = nameEditText.getText().toString();
			Calendar date = Calendar.getInstance();
			date.set(datePicker.getYear(),datePicker.getMonth(),datePicker.getDayOfMonth());
			Calendar date2 = Calendar.getInstance();
			date2.set(date2Picker.getYear(),date2Picker.getMonth(),date2Picker.getDayOfMonth());
			json.put("name", name);
			json.put("date", date.getTimeInMillis());
			json.put("date2", date2.getTimeInMillis());
			
			if(chooseSpinner != null){
				int selectedPosition = chooseSpinner.getSelectedItemPosition();
				// Only a valid spinner position overwrites "choose"; an empty spinner reports -1,
				// so an earlier value is kept.
				if(selectedPosition != -1 && chooseValues != null && selectedPosition < chooseValues.length)
					json.put("choose", chooseValues[selectedPosition]);
			}
			
			Intent i = new Intent();
			i.putExtra("result", json.toString());
			L.d("Sending: ", json);
			getActivity().setResult(Activity.RESULT_OK, i);
		}
		catch(Exception e){
			L.e("ProfileItemFragment.onBackPressed", e);
		}
		return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		ThemeHelper.styleBackground(this.getActivity(), this.getView());
	}
	
	/**
	 * Offers camera or library. On API 23 and later the library opens only after
	 * onRequestPermissionsResult sees read storage granted; earlier versions open it directly.
	 */
	@SuppressLint("NewApi")
    private void selectImage() {
        final CharSequence[] items = {"Camera", "Kies foto"};
 
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());        
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The branch is chosen by comparing label text, so renaming an entry in items
                // requires the matching comparison to change too.
                if (items[item].equals("Camera")) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(intent, REQUEST_CODE_CAMERA);
                } else if (items[item].equals("Kies foto")) {
                	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                		requestPermissions(
                                new String[]
                                        {Manifest.permission.READ_EXTERNAL_STORAGE},
                                        REQUEST_READ_EXTERNAL_STORAGE);
                    }
                	else{
                		selectImageFromLibrary();
                	}
                }
            }
        });
        builder.show();
    }
	
	private void selectImageFromLibrary(){
		Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Kies foto"), REQUEST_CODE_LIBRARY);
	}
	
	@SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions, @NonNull int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A denied or empty grant result does nothing, so the user must pick the option again.
        if (requestCode == REQUEST_READ_EXTERNAL_STORAGE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	selectImageFromLibrary();
            } 
        }
    }
	
	 /**
	  * Non-OK results are ignored, so cancelling keeps the previous photo and json untouched.
	  */
	 @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);
	        
	        L.d("Request code " + requestCode);
	        
	        if (resultCode == Activity.RESULT_OK) {
	        	
	        	Bitmap bitmap = null;
	        	
	        	try{
	        
		            if (requestCode == REQUEST_CODE_CAMERA) {
		            	L.d("REQUEST_CODE_CAMERA");
		    			// Without EXTRA_OUTPUT the capture intent returns only a small thumbnail
		    			// bitmap in the "data" extra.
		    			bitmap = (Bitmap) data.getExtras().get("data");
		            } else if (requestCode == REQUEST_CODE_LIBRARY) {
		            	L.d("REQUEST_CODE_LIBRARY");
		    			Uri selectedImage = data.getData();
		    			String[] filePath = { MediaStore.Images.Media.DATA };
		    			Cursor c = getActivity().getContentResolver().query(selectedImage,filePath, null, null, null);
		    			// Resolves the picked content URI to a file path through the DATA column.
		    			// Without a row, a cursor or that column, the image is read from its content.
		    			String picturePath = c != null && c.moveToFirst() && c.getColumnIndex(filePath[0]) >= 0 ? c.getString(c.getColumnIndex(filePath[0])) : null;
		    			if (c != null) c.close();
		    			if (picturePath != null) {
		    				bitmap = BitmapFactory.decodeFile(picturePath, new BitmapFactory.Options());
		    			} else try (InputStream in = getActivity().getContentResolver().openInputStream(selectedImage)) {
		    				bitmap = BitmapFactory.decodeStream(in, null, new BitmapFactory.Options());
		    			}
		    			
		            }
	        
		            if(bitmap != null){
		            	
		                // Shrinks the image to fit within 1600 by 1200 while keeping its aspect
		                // ratio. Example: 3200 x 1800 gives scales 2.0 and 1.5, the larger 2.0 is
		                // used, and the result is 1600 x 900; an 800 x 600 image gives 0.5 and is
		                // kept as is.
		                float scaleWidth = (float) bitmap.getWidth() / 1600; 
		                float scaleHeight = (float) bitmap.getHeight() / 1200; 
		                float scale = Math.max(scaleWidth, scaleHeight); 
		                if (scale>1) { 
		                	bitmap = Bitmap.createScaledBitmap(bitmap, (int) Math.floor(bitmap.getWidth() / scale), (int) Math.floor(bitmap.getHeight() / scale), true); 
		                }
		                fotoImageView.setImageBitmap(bitmap);
		            	ByteArrayOutputStream ba = new ByteArrayOutputStream();
		            	
		            	// The JPEG at quality 90 goes to a new, uniquely named file in the app
		            	// cache directory with a time-based prefix. Its absolute path is kept in
		            	// json so that update() and the list rows can show it and onBackPressed
		            	// returns it.
		            	File cacheDir = getActivity().getCacheDir();
		            	File f = File.createTempFile(Calendar.getInstance().getTimeInMillis() + "","jpg", cacheDir);
		            	try (FileOutputStream fos = new FileOutputStream(f)) {
							bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
						}
		    			json.put("imageTempFile",f.getAbsolutePath());
		            }
		            else{
		            	L.d("ProfileItemFragment.onActivityResult: Bitmap is null");
		            }
	        	}
	        	catch(Exception e){
	        		L.e("AccountFragment.onActivityResult", e);
	        	}
	        }
	    }
	
}
