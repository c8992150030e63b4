/*
 * First step of an appointment wizard: the user picks a license plate from the saved profile's
 * list or types one, and Next asks the server for that plate's data. The profile JSON and the
 * server's reply are gathered in wizardData, which is written to wizardData.json in the cache
 * directory before the activity hosting AppointmentPage2Fragment starts. Choosing in the spinner
 * copies the plate into the text field, so the text field usually holds the value that gets sent.
 */
package nl.jalsatia.social.custom.carsystems;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import nl.jalsatia.social.R;
import nl.jalsatia.social.base.MessageDialogFragment;
import nl.jalsatia.social.helper.IOUtils;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.helper.NameValue;
import nl.jalsatia.social.main.FragmentHelper;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentPage1Fragment extends Fragment
{
	private Spinner			spinner;
	private EditText		editText;
	private Button			buttonNext;
	/**
	 * Rebuilt empty on each view creation; it gets "profile" here, then "kenteken" and
	 * "licenseData" once the server accepts the plate.
	 */
	private JSONObject		wizardData;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.carsystems_fragment_page1, null);

		wizardData = new JSONObject();
		spinner = (Spinner) view.findViewById(R.id.spinner);
		editText = (EditText) view.findViewById(R.id.editText);
		buttonNext = (Button) view.findViewById(R.id.buttonNext);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				// A non-blank text field takes priority in checkLicenseAndContinue, so copying the
				// choice here makes it the value sent.
				NameValue nameValue = (NameValue) spinner.getSelectedItem();
				editText.setText(nameValue.getName());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		buttonNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				checkLicenseAndContinue();
			}
		});

		editText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Insert a dash wherever the license plate switches between digits and letters
				for (int i = 1; i < s.length(); i++)
				{
					// Any non-digit counts as the letter side, not only a letter. For "AB12" the
					// pair 'B','1' at i = 2 gets a dash, giving "AB-12".
					char a = s.charAt(i - 1);
					char b = s.charAt(i);

					if (a != '-' && b != '-')
					{
						if (Character.isDigit(a) && !Character.isDigit(b) || !Character.isDigit(a)	&&
							Character.isDigit(b))
						{
							// Editing the Editable here runs this watcher again; that nested pass
							// finds every boundary already split by a dash and inserts nothing.
							s.insert(i, "-");
							// Steps past the new dash so the next pair starts at the old character
							// b.
							i++;
						}
					}
				}
			}
		});

		// The profile is a JSON string in default shared preferences; without it the spinner gets
		// no adapter and only a typed plate can be sent.
		String profileData = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("profile", null);
		if (profileData != null)
		{
			try
			{
				JSONObject json = new JSONObject(profileData);
				wizardData.put("profile", json);
				if (!json.isNull("items")) {

					JSONArray array = json.getJSONArray("items");
					List<NameValue> items = new ArrayList<NameValue>(array.length());
					for (int i = 0; i < array.length(); i++)
					{
						JSONObject item = array.getJSONObject(i);
						// optString and optInt give empty text or 0 when "name" or "id" is
						// missing.
						items.add(new NameValue(item.optString("name"), item.optInt("id")));
						ArrayAdapter<NameValue> adapter = new ArrayAdapter<NameValue>(getActivity(), R.layout.spinner_item, items);
						adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
						spinner.setAdapter(adapter);
					}
				}
				L.d(json);
			}
			catch (JSONException e)
			{
				L.e("Kenteken spinner problem: ", e);
			}
		}

		return view;
	}

	private void checkLicenseAndContinue()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int companyId = pref.getInt("companyId", 0);
		String licensePlate = null;

		int position = spinner.getSelectedItemPosition();
		if (position != AdapterView.INVALID_POSITION) {

			NameValue nameValue = (NameValue) spinner.getSelectedItem();
			licensePlate = nameValue.getName();
		}
		// Typed text wins over the spinner and is sent untrimmed; blank text falls back to the
		// selection, and with neither the dialog below is shown.
		if (editText.getText().toString().trim().length() > 0) {

			licensePlate = editText.getText().toString();
		}
		if (licensePlate == null)  {

			MessageDialogFragment messageFragment = new MessageDialogFragment("Geen kenteken", "Graag een kenteken selecteren of invoeren.");
			messageFragment.show(getFragmentManager(), "NO_LICENSE_PLATE");
		}
		else {

			final String kenteken = licensePlate;
			RequestJsonAsyncTask request =  new RequestJsonAsyncTask(new RequestDataHandler()
			{
				@Override
				public void update(Object data)
				{
					// A null reply leads to no dialog and no navigation, so the page stays as it
					// is.
					if (data != null)
					{
						try
						{
							JSONObject json  = (JSONObject) data;
							// Only a status of exactly "ok" moves on; any other or missing status
							// shows the not-found dialog.
							if ("ok".equals(json.optString("status"))) {

								JSONObject licenseData = json.optJSONObject("data");
								wizardData.put("kenteken", kenteken);
								wizardData.put("licenseData", licenseData);
								// AppointmentPage2Fragment loads wizardData from this file, so it
								// is written before that page starts.
								IOUtils.writeJsonFile(new File(getActivity().getCacheDir(), "wizardData.json"), wizardData);
								FragmentHelper.startActivity("nl.jalsatia.social.custom.carsystems.AppointmentPage2Fragment", getActivity(), wizardData.toString());
							}
							else {

								MessageDialogFragment messageFragment = new MessageDialogFragment("Kenteken gegevens niet gevonden", "Graag een kenteken selecteren of invoeren.");
								messageFragment.show(getFragmentManager(), "NO_LICENSE_PLATE");
							}
						}
						catch (Exception e)
						{
							L.e("Request license plate error", e);
						}
					}
				}
			}, getActivity(), true, true);

			String encodedPlate;
			try
			{
				// UTF-8 is a charset every Java runtime must support, so the raw fallback is not
				// reached in practice; a space in the plate becomes "+".
				encodedPlate = URLEncoder.encode(licensePlate, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				encodedPlate = licensePlate;
			}
			// For company 7 and plate "AB-12" the request ends in "id=7&license=AB-12".
			request.setRequest("servlet/api/carsystems?action=license&id="+companyId+"&license="+encodedPlate);
			request.execute();
		}
	}
}
