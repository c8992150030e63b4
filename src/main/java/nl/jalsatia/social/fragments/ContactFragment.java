/*
 * Shows a branch's contact details (name, telephone, email, address, opening hours, social and
 * website links and a share link) from one JSON object, and wires each entry to a dial, mail, map,
 * browser or app intent. The JSON comes either from setData, which keeps it in a field that is
 * shown again on every resume, or, when none was given, from a branchinfo request for the branch
 * id stored in the default shared preferences, with the inner adapter passed to the request task.
 * The adapter's update writes straight into the activity's views rather than into list rows, so it
 * needs the fragment layout to be attached. updateTheme restyles the background and sections on
 * resume and when a branch is selected.
 */
package nl.jalsatia.social.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.helper.ActionHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.FragmentBase;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactFragment extends FragmentBase {

	/**
	 * Created in onCreateView, so it is null until the view exists; setData checks for that.
	 */
	private JSONAdapter jsonAdapter;
	/**
	 * Last JSON passed to setData; while it is set, onResume redraws from it instead of requesting
	 * the branch again.
	 */
	private JSONObject json;
	/**
	 * Label used in the map query; update overwrites it with the contactinfo string or the JSON's
	 * name, and the map click reads it at click time.
	 */
	private String name = "Onbekend";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Built before the layout is inflated so that onResume and setData find it ready.
		jsonAdapter = new JSONAdapter(getActivity(), R.layout.listitem);
		return inflater.inflate(R.layout.contact_fragment_layout, container,
				false);
	}

	@Override
	public void onResume() {
		// Restyled first, so the themed sections are correct even when no new data arrives.
		updateTheme();
		// Data given through setData wins; otherwise the branch is fetched from the server.
		if (json != null) {
			jsonAdapter.update(json);
		} else {

			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(getActivity());

			// A branch id of 0 (the default when none is stored) or below means no branch is
			// chosen, so nothing is requested and the views keep their layout defaults.
			int branchId = preferences.getInt("branchId", 0);
			if (branchId > 0) {
				RequestJsonAsyncTask branchInfoTask = new RequestJsonAsyncTask(
						jsonAdapter, getActivity());
				branchInfoTask.setRequest("servlet/branchinfo?action=get&id="
						+ branchId);
				branchInfoTask.execute();
			}
		}
		super.onResume();
	}

	/**
	 * Stores the JSON for later resumes and shows it at once only if both the adapter and the
	 * fragment's view exist; before that, onResume applies it.
	 */
	public void setData(JSONObject json) {
		this.json = json;
		if (jsonAdapter != null && getView() != null)
			jsonAdapter.update(json);
	}

	@Override
	public void onBranchSelected(JSONObject branchData) {
		updateTheme();
	}

	/**
	 * Does nothing until the view exists, then styles the background and each of the five section
	 * layouts, skipping any id the current layout lacks.
	 */
	private void updateTheme() {
		if (getView() != null) {
			ThemeHelper.styleBackground(getActivity(), getView());
			int[] sectionIds = { R.id.addressLayout, R.id.socialLayout,
					R.id.shareLayout, R.id.openingTimes, R.id.virtualTourLayout };

			for (int i = 0; i < sectionIds.length; i++) {
				View layout = getView().findViewById(sectionIds[i]);
				if (layout != null)
					ThemeHelper.styleItem(layout);
			}
		}
	}

	/**
	 * Binds a branch JSON object onto the fragment's views by id through the activity, instead of
	 * filling adapter rows.
	 */
	public class JSONAdapter extends DataViewAdapter {

		public JSONAdapter(Activity activity, int layoutId) {
			super(activity, layoutId);
		}

		@Override
		public void update(final Object jsonObject) {
			// A null object leaves every view as it was and only notifies the adapter; a
			// JSONException partway through stops the remaining fields, but views already set keep
			// their new values.
			JSONObject json = (JSONObject) jsonObject;
			if (json != null) {
				try {
					// The default label comes from the contactinfo string and is replaced when the
					// JSON has a name.
					name = getResources().getString(R.string.contactinfo);
					if (json.has("name"))
						name = json.getString("name");

					if (json.has("telephone")) {
						String tel = json.getString("telephone");
						if (tel != null) {
							// Several numbers arrive comma-separated: "010 123, 06 456" shows as
							// two lines, and the dial action below takes only the first, "010
							// 123".
							tel = tel.replace(", ", "<br/>");
						}
						((TextView) getActivity().findViewById(
								R.id.textViewBranchTelephone)).setText(Html
								.fromHtml(tel));
						LinearLayout telLayout = (LinearLayout) getActivity()
								.findViewById(R.id.telephone);
						// An empty number hides the row but keeps its space, because INVISIBLE is
						// used rather than GONE.
						if (tel == null || tel.length() == 0)
							telLayout.setVisibility(View.INVISIBLE);

						final String telephone = tel.split("<br/>")[0];
						telLayout.setOnClickListener(new View.OnClickListener()

						{
							public void onClick(View v) {
								Intent actionIntent = new Intent(
										Intent.ACTION_DIAL,
										Uri.parse("tel:" + telephone));
								getActivity().startActivity(actionIntent);
							}
						});
					}

					if (json.has("email")) {
						// Spaces in the email value become line breaks on screen, while the mailto
						// link uses the raw string.
						final String email = json.getString("email");
						((TextView) getActivity().findViewById(
								R.id.textViewBranchEmail)).setText(Html
								.fromHtml(email.replace(" ", "<br/>")));

						LinearLayout emailLayout = ((LinearLayout) getActivity()
								.findViewById(R.id.email));
						emailLayout
								.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										Intent actionIntent = new Intent(
												Intent.ACTION_SENDTO,
												Uri.parse("mailto:" + email));
										getActivity().startActivity(actionIntent);
									}
								});
					}

					TextView address = (TextView) getActivity().findViewById(
							R.id.textViewBranchAddress);

					// Two forms are built: addressTxt is HTML for display (street, a line break,
					// zipcode and city) and addressForMaps is a plus-joined query. With address
					// "Main Street 1" and city "Big Town" the query becomes
					// "Main+Street+1,Big+Town,nl+"; the zipcode is only displayed and is not sent
					// to maps.
					String addressTxt = "";
					String addressForMaps = "";
					if (json.has("address")) {
						addressTxt = json.getString("address") + "<br/>";
						addressForMaps = json.getString("address").replace(' ',
								'+')
								+ ",";
					}
					if (json.has("zipcode"))
						addressTxt += json.getString("zipcode") + " ";
					if (json.has("city")) {
						addressTxt += json.getString("city");
						addressForMaps += json.getString("city").replace(' ',
								'+');
					}
					addressForMaps += ",nl+";
					final String addressFinal = addressForMaps;

					// The whole address is underlined and given the accent colour so that it looks
					// like a link.
					SpannableString underlinedAddress = new SpannableString(
							Html.fromHtml(addressTxt));
					underlinedAddress.setSpan(new UnderlineSpan(), 0,
							underlinedAddress.length(), 0);
					address.setText(underlinedAddress);
					address.setTextColor(getResources().getColor(
							R.color.colorAccent));
					
					LinearLayout addressToMapsLayout=(LinearLayout)getActivity().findViewById(R.id.addressToMaps);
					addressToMapsLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							// A geo URI with 0,0 coordinates asks the map app to search for the
							// query, with the branch name in parentheses as the label.
							Intent intent = new Intent(  
						             android.content.Intent.ACTION_VIEW,   
						             Uri.parse("geo:0,0?q="+addressFinal+"(" + name+ ")"));  
						    getActivity().startActivity(intent);
						}	
					});

					LinearLayout virtualTourLayout = (LinearLayout) getActivity()
							.findViewById(R.id.virtualTourLayout);
					// Without a streetview value, the virtual tour section is removed from the
					// layout entirely.
					if (json.has("streetview")) {
						final String streetViewFinal = json.getString("streetview");
						virtualTourLayout
								.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										ActionHelper.performAction(
												(AppCompatActivity) getActivity(),
												"streetView", streetViewFinal);
									}
								});
					} else
						virtualTourLayout.setVisibility(View.GONE);

					SharedPreferences preferences = PreferenceManager
							.getDefaultSharedPreferences(getActivity());
					// Opening hours are shown unless the openingVisible preference is false; each
					// day's text is set only when its key exists, so missing days keep the
					// layout's text.
					if (preferences.getBoolean("openingVisible", true)) {
						if (json.has("monday"))
							((TextView) getActivity().findViewById(
									R.id.textViewMonday)).setText(json
									.getString("monday"));
						if (json.has("tuesday"))
							((TextView) getActivity().findViewById(
									R.id.textViewTuesday)).setText(json
									.getString("tuesday"));
						if (json.has("wednesday"))
							((TextView) getActivity().findViewById(
									R.id.textViewWednesday)).setText(json
									.getString("wednesday"));
						if (json.has("thursday"))
							((TextView) getActivity().findViewById(
									R.id.textViewThursday)).setText(json
									.getString("thursday"));
						if (json.has("friday"))
							((TextView) getActivity().findViewById(
									R.id.textViewFriday)).setText(json
									.getString("friday"));
						if (json.has("saturday"))
							((TextView) getActivity().findViewById(
									R.id.textViewSaturday)).setText(json
									.getString("saturday"));
						if (json.has("sunday"))
							((TextView) getActivity().findViewById(
									R.id.textViewSunday)).setText(json
									.getString("sunday"));
						if (json.has("otherday"))
							((TextView) getActivity().findViewById(
									R.id.textViewOtherday)).setText(json
									.getString("otherday"));
					} else
						((LinearLayout) getActivity().findViewById(
								R.id.openingTimes)).setVisibility(View.GONE);

					if (json.has("twitter") && json.getString("twitter").length() > 0) {
						ImageView twitter = (ImageView) getActivity()
								.findViewById(R.id.imageTwitter);
						twitter.setVisibility(View.VISIBLE);
						String twitterLink = json.getString("twitter");
						if (!twitterLink.startsWith("http://")
								&& !twitterLink.startsWith("https://"))
							twitterLink = "http://" + twitterLink;

						if (twitterLink.endsWith("/"))
							twitterLink = twitterLink.substring(0,
									twitterLink.length() - 1);

						final String twitterUrl = twitterLink;

						twitter.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								try {
									PackageInfo app = getActivity()
											.getPackageManager()
											.getPackageInfo(
													"com.twitter.android", 0);

									// getPackageInfo throws NameNotFoundException when the package
									// is not installed, so both the else branch and the catch open
									// the web URL instead.
									if (app != null) {
										String username = twitterUrl
												.substring(twitterUrl
														.lastIndexOf("/") + 1);
										// With the app installed, the profile opens inside it by
										// screen name, and the intent is pinned to that package.
										intent.setData(Uri
												.parse("twitter://user?screen_name="
														+ username));
										intent.setPackage("com.twitter.android");

									} else {
										intent.setData(Uri.parse(twitterUrl));
									}
								} catch (PackageManager.NameNotFoundException e) {
									intent.setData(Uri.parse(twitterUrl));
								}
								getActivity().startActivity(intent);
							}
						});
					} else
						((ImageView) getActivity().findViewById(
								R.id.imageTwitter)).setVisibility(View.GONE);

					if (json.has("facebook") && json.getString("facebook").length() > 0) {
						ImageView facebook = (ImageView) getActivity()
								.findViewById(R.id.imageFacebook);
						facebook.setVisibility(View.VISIBLE);
						String facebookLink = json.getString("facebook");
						if (!facebookLink.startsWith("http://")
								&& !facebookLink.startsWith("https://"))
							facebookLink = "http://" + facebookLink;

						if (facebookLink.endsWith("/"))
							facebookLink = facebookLink.substring(0,
									facebookLink.length() - 1);

						final String facebookUrl = facebookLink;

						facebook.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent facebookIntent = new Intent(
										Intent.ACTION_VIEW);
								try {
									PackageInfo app = getActivity()
											.getPackageManager()
											.getPackageInfo(
													"com.facebook.katana", 0);

									if (app != null) {
										String facebookId = facebookUrl
												.substring(facebookUrl
														.lastIndexOf("/") + 1);
										// This app gets the full URL wrapped in its own scheme
										// rather than just the id.
										facebookIntent
												.setData(Uri
														.parse("fb://facewebmodal/f?href="
																+ facebookUrl));
										facebookIntent
												.setPackage("com.facebook.katana");

									} else {
										facebookIntent.setData(Uri
												.parse(facebookUrl));
									}
								} catch (PackageManager.NameNotFoundException e) {
									facebookIntent.setData(Uri
											.parse(facebookUrl));
								}
								getActivity().startActivity(facebookIntent);
							}
						});
					} else
						((ImageView) getActivity().findViewById(
								R.id.imageFacebook)).setVisibility(View.GONE);

					if (json.has("googleplus") && json.getString("googleplus").length() > 0) {
						ImageView googlePlus = (ImageView) getActivity()
								.findViewById(R.id.imageGooglePlus);
						googlePlus.setVisibility(View.VISIBLE);
						String googlePlusLink = json.getString("googleplus");
						if (!googlePlusLink.startsWith("http://")
								&& !googlePlusLink.startsWith("https://"))
							googlePlusLink = "http://" + googlePlusLink;
						if (googlePlusLink.endsWith("/"))
							googlePlusLink = googlePlusLink.substring(0,
									googlePlusLink.length() - 1);
						final String googlePlusUrl = googlePlusLink;
						googlePlus.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent googlePlusIntent = new Intent(
										Intent.ACTION_VIEW);
								try {
									PackageInfo app = getActivity()
											.getPackageManager()
											.getPackageInfo(
													"com.google.android.apps.plus",
													0);

									if (app != null) {
										String googlePlusId = googlePlusUrl
												.substring(googlePlusUrl
														.lastIndexOf("/") + 1);
										// The id is turned back into an https profile URL and
										// handed to the app package.
										googlePlusIntent
												.setData(Uri
														.parse("https://plus.google.com/"
																+ googlePlusId));
										googlePlusIntent
												.setPackage("com.google.android.apps.plus");

									} else {
										googlePlusIntent.setData(Uri
												.parse(googlePlusUrl));
									}
								} catch (PackageManager.NameNotFoundException e) {
									googlePlusIntent.setData(Uri
											.parse(googlePlusUrl));
								}
								getActivity().startActivity(googlePlusIntent);
							}
						});
					} else
						((ImageView) getActivity().findViewById(R.id.imageGooglePlus)).setVisibility(View.GONE);

					if (json.has("instagram") && json.getString("instagram").length() > 0) {
						ImageView instagram = (ImageView) getActivity()
								.findViewById(R.id.imageInstagram);
						instagram.setVisibility(View.VISIBLE);

						String instagramLink = json.getString("instagram");
						if (!instagramLink.startsWith("http://")
								&& !instagramLink.startsWith("https://"))
							instagramLink = "http://" + instagramLink;
						if (instagramLink.endsWith("/"))
							instagramLink = instagramLink.substring(0,
									instagramLink.length() - 1);

						final String instagramUrl = instagramLink;
						instagram.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent instagramIntent = new Intent(
										Intent.ACTION_VIEW);
								try {
									PackageInfo app = getActivity()
											.getPackageManager()
											.getPackageInfo(
													"com.instagram.android", 0);

									if (app != null) {
										String instagramId = instagramUrl
												.substring(instagramUrl
														.lastIndexOf("/") + 1);
										// The id is appended to an http profile URL under /_u/,
										// and the package is pinned so that the app handles it.
										instagramIntent.setData(Uri
												.parse("http://instagram.com/_u/"
														+ instagramId));
										instagramIntent
												.setPackage("com.instagram.android");

									} else {
										instagramIntent.setData(Uri
												.parse(instagramUrl));
									}
								} catch (PackageManager.NameNotFoundException e) {
									instagramIntent.setData(Uri
											.parse(instagramUrl));
								}
								getActivity().startActivity(instagramIntent);
							}
						});
					} else
						((ImageView) getActivity().findViewById(
								R.id.imageInstagram)).setVisibility(View.GONE);

					// The website only gets a scheme added; a trailing slash is kept because no id
					// is taken from it.
					if (json.has("website") && json.getString("website").length() > 0) {
						ImageView web = (ImageView) getActivity().findViewById(
								R.id.imageWeb);
						web.setVisibility(View.VISIBLE);
						String website = json.getString("website");
						if (!website.startsWith("http://")
								&& !website.startsWith("https://"))
							website = "http://" + website;

						final String webUrl = website;

						web.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse(webUrl));
								getActivity().startActivity(intent);
							}
						});
					} else
						((ImageView) getActivity()
								.findViewById(R.id.imageWeb))
								.setVisibility(View.GONE);

					LinearLayout link = (LinearLayout) getActivity()
							.findViewById(R.id.shareLink);
					// The share link is shown whatever the JSON holds.
					link.setVisibility(View.VISIBLE);
					link.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ActionHelper.shareApp((AppCompatActivity) getActivity());
						}
					});

				} catch (JSONException e) {
					L.e("JSONAdapter.update", e);
				}
			}
			// Runs for null input too, so any attached list views refresh.
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row is styled using its position and the total item count.
			View view = super.getView(position, convertView, parent);
			if (view != null)
				ThemeHelper.styleListItem(view, position, items.size());
			return view;
		}
	}

}
