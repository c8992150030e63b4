/*
 * Turns server JSON objects, and beacon info, into ViewData rows for lists. Each static factory
 * fills the ViewData map from view resource ids to display values, and also sets the row id, a
 * layout id for some row kinds, and metadata. The factories share no state and can be called in
 * any order. Each catches the parse error, logs it and returns the ViewData as filled so far, so a
 * bad field gives a partial row instead of an exception. The catalog detail header and the article
 * header split their text at the first YouTube link, keeping the video id as metadata and the text
 * before and after it in two text views.
 */
package nl.jalsatia.social.data;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import nl.jalsatia.social.R;
import nl.jalsatia.social.helper.L;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewDataHelper
{

	/**
	 * Sets no id and parses nothing, so no try block is needed; the "header" metadata flag marks
	 * the row.
	 */
	public static ViewData createHeader()
	{
		ViewData viewData = new ViewData();
		viewData.setLayoutId(R.layout.listitem_header);
		viewData.setMetaData("header", true);

		return viewData;
	}

	/***
	 * Create ViewData from JSONObject
	 */
	public static ViewData createForNews(JSONObject jo)
	{
		// id and description are required; if either is missing, the JSONException skips the rest,
		// including the image.
		ViewData viewData = new ViewData();
		try
		{
			viewData.setId(jo.getInt("id"));
			viewData.getViewData().put(R.id.TextViewName, jo.getString("description"));

			// imageId is optional; without it no image entry goes into the map.
			if(jo.has("imageId"))
			{
				viewData.getViewData().put(R.id.imageViewInfo, jo.getInt("imageId"));
			}
		}
		catch(JSONException e)
		{
			L.e("", e);
		}

		return viewData;
	}

	/***
	 * Create ViewData from BeaconInfo
	 */
	public static ViewData createForNews(Beacon.BeaconInfo beaconInfo)
	{
		// Reads the same fields as the JSON variant from BeaconInfo, and catches any Exception,
		// not just JSONException.
		ViewData viewData = new ViewData();
		try
		{
			viewData.setId(beaconInfo.getId());
			viewData.getViewData().put(R.id.TextViewName, beaconInfo.getDescription());

			// A null image id leaves the image entry out.
			if(beaconInfo.getImageId() != null)
			{
				viewData.getViewData().put(R.id.imageViewInfo, beaconInfo.getImageId());
			}
		}
		catch(Exception e)
		{
			L.e("", e);
		}

		return viewData;
	}

	/***
	 * Create ViewData from JSONObject
	 */
	public static ViewData createForCategory(JSONObject jo)
	{
		ViewData viewData = new ViewData();
		try
		{
			viewData.setId(jo.getInt("id"));
			viewData.getViewData().put(R.id.TextViewName, jo.getString("name"));
			// Every category row gets this flag; showMap falls back to false when the key is
			// absent.
			viewData.setMetaData("category", true);

			viewData.setMetaData("showMap", jo.optBoolean("showMap", false));

			if(jo.has("imageId"))
			{
				viewData.getViewData().put(R.id.imageViewInfo, jo.getInt("imageId"));
			}
		}
		catch(JSONException e)
		{
			L.e("", e);
		}

		return viewData;
	}
	
	/***
	 * Create ViewData from JSONObject
	 */
	public static ViewData createForCatalogItem(JSONObject jo)
	{
		ViewData viewData = new ViewData();
		try
		{
			viewData.setId(jo.getInt("id"));
			viewData.getViewData().put(R.id.TextViewName, jo.getString("name"));

			if(jo.has("imageId"))
			{
				viewData.getViewData().put(R.id.imageViewInfo, jo.getInt("imageId"));
			}
		}
		catch(JSONException e)
		{
			L.e("", e);
		}

		return viewData;
	}
	
	/**
	 * Builds the top row of a catalog item detail list: title, description split around a YouTube
	 * link, optional image, media array and coordinates; id and name are required, the rest is
	 * optional.
	 */
	public static ViewData createForCatalogItemDetailHeader(JSONObject jo)
	{
		ViewData viewData = new ViewData();
		viewData.setLayoutId(R.layout.listitem_catalog_item_detail_header);

		try
		{
		viewData.setId(jo.getInt("id"));
		viewData.getViewData().put(R.id.textViewTitle, jo.getString("name"));

		// A missing description becomes an empty string, so the link search below finds nothing.
		String text = jo.has("description") ? jo.getString("description") : "";
		
		// Check for youtubeId
		String youtubeId = null;
		String textAfterLink = null;
		if (text != null)
		{
			// Patterns are tried in a fixed order (short http link, then http watch?v=, then short
			// https link), and only the first one found is used; offsetStart holds that pattern's
			// length so the id starts right after it.
			int offsetStart = "http://youtu.be/".length();
			int offsetEnd;
			int index = text.indexOf("http://youtu.be/");
			if (index == -1)
			{
				offsetStart = "http://www.youtube.com/watch?v=".length();
				index = text.indexOf("http://www.youtube.com/watch?v=");
				if (index == -1)
				{
					offsetStart = "https://youtu.be/".length();
					index = text.indexOf("https://youtu.be/");
				}
			}
			if (index > -1)
			{
				offsetEnd = text.indexOf(' ', index);
				int offsetEnd2 = text.indexOf('\n', index);
				if (offsetEnd2 > -1 && (offsetEnd == -1 || offsetEnd2 < offsetEnd))
				{
					youtubeId = text.substring(index+offsetStart, offsetEnd2);
					textAfterLink = text.substring(offsetEnd2+1);
				}
				else if (offsetEnd > -1)
				{
					youtubeId = text.substring(index+offsetStart, offsetEnd);
					textAfterLink = text.substring(offsetEnd+1);
				}
				else
				{
					// With no space or newline after the link, the id runs to the end of the text
					// and there is no after-text.
					youtubeId = text.substring(index+offsetStart);
				}
				
				text = text.substring(0, index);
			}
		}
		// Stays null when no link was found.
		viewData.setMetaData("youtubeId", youtubeId);
		viewData.getViewData().put(R.id.catalogTextViewDetail, text);
		// The second text view is filled only when text followed the link.
		if (textAfterLink != null)
		{
			viewData.getViewData().put(R.id.catalogTextViewDetail2, textAfterLink);
		}
		if (jo.has("imageId"))
		{
			viewData.getViewData().put(R.id.imageView, jo.getInt("imageId"));
		}

		if(jo.has("media"))
		{
			// The media array is stored as the JSONArray itself.
			viewData.setMetaData("media", jo.getJSONArray("media"));
		}

		// Latitude and longitude are checked separately, so one can be stored without the other.
		if(jo.has("latitude"))
		{
			viewData.setMetaData("latitude", jo.getDouble("latitude"));
		}

		if(jo.has("longitude"))
		{
			viewData.setMetaData("longitude", jo.getDouble("longitude"));
		}

		}
		catch(JSONException e)
		{
			L.e("", e);
		}
		
		return viewData;
	}
	
	/**
	 * title is required and text defaults to empty; chapter rows get no id.
	 */
	public static ViewData createForCatalogItemDetailChapter(JSONObject jo)
	{
		ViewData viewData = new ViewData();
		viewData.setLayoutId(R.layout.listitem_catalog_item_detail_chapter);
		try
		{
		viewData.getViewData().put(R.id.textViewTitle, jo.getString("title"));

		String text = jo.has("text") ? jo.getString("text") : "";
		viewData.getViewData().put(R.id.textViewDescription, text);

		if (jo.has("imageId"))
		{
			viewData.getViewData().put(R.id.imageView, jo.getInt("imageId"));
			// Chapters share the INFO_ARTICLE_PART_IMAGE_SIZE constant with createForArticle.
			viewData.setMetaData("imagePixel", Constants.INFO_ARTICLE_PART_IMAGE_SIZE);
		}
		}
		catch(JSONException e)
		{
			L.e("", e);
		}
		
		return viewData;
	}

	/**
	 * The footer row holds only a price; without one the row still gets its layout.
	 */
	public static ViewData createForCatalogItemDetailFooter(JSONObject jo)
	{
		ViewData viewData = new ViewData();
		viewData.setLayoutId(R.layout.listitem_catalog_item_detail_footer);
		try
		{
			// A missing, zero or negative price leaves the price out of the map.
			if (jo.has("price") && jo.getDouble("price") > 0)
			{
				// String.format uses the default locale, so 12.5 shows as "Prijs: € 12.50", or
				// with a comma in a locale that uses one.
				viewData.getViewData().put(R.id.textViewPrice, "Prijs: \u20ac "+String.format("%.2f", jo.getDouble("price")));
			}
		}
		catch(JSONException e)
		{
			L.e("", e);
		}

		return viewData;
	}

	/**
	 * Uses the same link split as createForCatalogItemDetailHeader, but text is required here: if
	 * it is missing, the JSONException skips the body and the image.
	 */
	public static ViewData createForArticleHeader(JSONObject jo)
	{
		ViewData viewData = new ViewData();
		viewData.setLayoutId(R.layout.listitem_article_header);
		try
		{
			viewData.setId(jo.getInt("id"));
			viewData.getViewData().put(R.id.textViewNewsHeader, jo.getString("description"));

			String text = jo.getString("text");

			// Check for youtubeId
			String youtubeId = null;
			String textAfterLink = null;
			if (text != null)
			{
				int offsetStart = "http://youtu.be/".length();
				int offsetEnd;
				int index = text.indexOf("http://youtu.be/");
				if (index == -1)
				{
					offsetStart = "http://www.youtube.com/watch?v=".length();
					index = text.indexOf("http://www.youtube.com/watch?v=");
					if (index == -1)
					{
						offsetStart = "https://youtu.be/".length();
						index = text.indexOf("https://youtu.be/");
					}
				}
				if (index > -1)
				{
					offsetEnd = text.indexOf(' ', index);
					int offsetEnd2 = text.indexOf('\n', index);
					if (offsetEnd2 > -1 && (offsetEnd == -1 || offsetEnd2 < offsetEnd))
					{
						youtubeId = text.substring(index+offsetStart, offsetEnd2);
						textAfterLink = text.substring(offsetEnd2+1);
					}
					else if (offsetEnd > -1)
					{
						youtubeId = text.substring(index+offsetStart, offsetEnd);
						textAfterLink = text.substring(offsetEnd+1);
					}
					else
					{
						youtubeId = text.substring(index+offsetStart);
					}

					text = text.substring(0, index);
				}
			}
			viewData.getViewData().put(R.id.textViewNewsBody, text);

			viewData.setMetaData("youtubeId", youtubeId);
			if (textAfterLink != null)
			{
				viewData.getViewData().put(R.id.textViewNewsBody2, textAfterLink);
			}

			if (jo.has("imageId"))
			{
				viewData.getViewData().put(R.id.imageView, jo.getInt("imageId"));
				// Header images use the header size constant instead of the part size.
				viewData.setMetaData("imagePixel", Constants.INFO_ARTICLE_HEADER_IMAGE_SIZE);
			}
		}
		catch(JSONException e)
		{
			L.e("", e);
		}

		return viewData;
	}
	
	/**
	 * Plain article row with no layout id; the text is shown whole, with no link split.
	 */
	public static ViewData createForArticle(JSONObject jo)
	{
		ViewData viewData = new ViewData();
		try
		{
		viewData.setId(jo.getInt("id"));
		viewData.getViewData().put(R.id.ArticleTextViewName, jo.getString("description"));

		String text = jo.getString("text");
		viewData.getViewData().put(R.id.ArticleTextViewDetail, text);

		if (jo.has("imageId"))
		{
			viewData.getViewData().put(R.id.ArticleImageViewArticle, jo.getInt("imageId"));
			viewData.setMetaData("imagePixel", Constants.INFO_ARTICLE_PART_IMAGE_SIZE);
		}
		}
		catch(JSONException e)
		{
			L.e("", e);
		}
		
		return viewData;
	}

	public static ViewData createForQuestion(JSONObject jo)
	{
		ViewData viewData = new ViewData();
		try
		{
			// The whole JSON object is stored first, so it is kept even if a later field is
			// missing.
			viewData.setMetaData("question", jo);
			viewData.setId(jo.getInt("id"));
			viewData.getViewData().put(R.id.TextViewQuestionName, jo.getString("name"));
			viewData.getViewData().put(R.id.TextViewQuestionDescription, jo.getString("description"));

			if(jo.has("imageId"))
			{
				viewData.getViewData().put(R.id.imageViewInfo, jo.getInt("imageId"));
			}
		}
		catch(JSONException e)
		{
			L.e("", e);
		}

		return viewData;
	}
	
	public static ViewData createForMessage(JSONObject jo)
	{
		ViewData viewData = new ViewData();
		try
		{
		Calendar c = Calendar.getInstance();

		// datetime is read as a string and parsed to epoch milliseconds; a value of 0 or less
		// leaves the date out.
		Long longVal = Long.parseLong(jo.getString("datetime"));
		if (longVal > 0) {
			c.setTimeInMillis(longVal);
			// Month names and field order follow the device's default locale.
			SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy HH:mm", Locale.getDefault());
			viewData.getViewData().put(R.id.textViewMessageDate, sdf.format(c.getTime()));
		}
		// A missing or JSON-null subject shows as an empty title.
		viewData.getViewData().put(R.id.textViewMessageTitle, jo.has("subject") && !jo.isNull("subject") ? jo.getString("subject") : "");
		viewData.getViewData().put(R.id.textViewMessageBody, jo.getString("message"));
		}
		catch(JSONException e)
		{
			L.e("", e);
		}
		
		return viewData;
	}
	
	public static ViewData createForReceipt(JSONObject jo)
	{
		ViewData viewData = new ViewData();
		try
		{
		Calendar c = Calendar.getInstance();

		// Same date handling as createForMessage, read from the date key.
		Long longVal = Long.parseLong(jo.getString("date"));
		if (longVal > 0) {
			c.setTimeInMillis(longVal);
			SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy HH:mm", Locale.getDefault());
			viewData.getViewData().put(R.id.TextViewDate, sdf.format(c.getTime()));
		}
		viewData.setId(jo.getInt("id"));
		// A JSON-null total shows "0.00"; any other total shows the euro amount with two decimals,
		// so 7.5 shows as "€ 7.50".
		viewData.getViewData().put(R.id.TextViewTotal, !jo.isNull("total") ? String.format("\u20ac %.2f", jo.getDouble("total")) : "0.00");
		// The full receipt is kept in metadata as a JSON string.
		viewData.setMetaData("receiptJson", jo.toString());
		}
		catch(JSONException e)
		{
			L.e("", e);
		}
		
		return viewData;
	}

}
