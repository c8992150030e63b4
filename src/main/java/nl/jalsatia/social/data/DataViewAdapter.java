/*
 * Binds a list of ViewData records to list rows. Each row is inflated from the default layout or
 * from a per-record layout, and every entry in the record's view table is pushed into the child
 * view whose id is the entry's key, handled according to the value's type. Text goes to TextViews,
 * with an optional asset font taken from default shared preferences. Image URLs and image ids are
 * loaded asynchronously through RequestImageAsyncTask into a bitmap map shared by all rows, and
 * each finished load calls notifyDataSetChanged so rows are rebuilt from that map.
 */
package nl.jalsatia.social.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestImageAsyncTask;

/**
 * Subclasses fill items and may override onImageClick to react to image taps.
 */
public abstract class DataViewAdapter extends BaseAdapter implements ListAdapter, RequestDataHandler
{
	/**
	 * Metadata key whose Integer value replaces the constructor's row layout for a single record.
	 */
	public static final String METADATA_LAYOUT_ID = "MetaDataLayoutId";

	/**
	 * Keys are either an image URL or an image id as decimal text. A null value marks an id whose
	 * download has started but not finished.
	 */
	private HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();
	/**
	 * Layout resource used for rows whose record has no layout override.
	 */
	private int listViewItemId;

	protected ArrayList<ViewData> items = new ArrayList<ViewData>();
	protected Activity activity;

	public DataViewAdapter(Activity activity, int listViewItemId)
	{
		this.activity = activity;
		this.listViewItemId = listViewItemId;
	}

	/**
	 * Called with the image id when an id-loaded ImageView is tapped; it does nothing unless
	 * overridden.
	 */
	protected void onImageClick(int id)
	{

	}

	/**
	 * Returns null both when the id was never requested and while its download is pending, because
	 * the pending marker is a null value.
	 */
	public Bitmap getImageFromCache(int id)
	{
		// Images fetched by id are cached under the id's string form
		String key = String.valueOf(id);
		if (images.containsKey(key))
		{
			return images.get(key);
		}

		return null;
	}

	/**
	 * Returns the adapter's own list, so changes made through it appear after
	 * notifyDataSetChanged.
	 */
	public List<ViewData> getViewData()
	{
		return this.items;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Uses the record's own id, so ids do not have to match positions.
		return items.get(position).getId();
	}

	/**
	 * Linear scan that returns the first record with a matching id, or null if none matches.
	 */
	public ViewData getItemById(int id)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).getId() == id)
			{
				return items.get(i);
			}
		}

		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final ViewData data = items.get(position);

		int layoutId = listViewItemId;
		if (data.getMetaDataInteger(METADATA_LAYOUT_ID) != null)
		{
			layoutId = data.getMetaDataInteger(METADATA_LAYOUT_ID);
		}

		// A new view is inflated on every call and convertView is ignored, so each refresh
		// rebuilds the visible rows and reads any finished images from the cache.
		View view = activity.getLayoutInflater().inflate(layoutId, parent, false);

		for (Map.Entry<Integer, Object> item : data.getViewData().entrySet())
		{
			// The value's type picks the binding: text, Boolean, File, Drawable or Integer.
			if (item.getValue() instanceof String || item.getValue() instanceof Spanned)
			{
				View textView = view.findViewById(item.getKey());
				if (textView instanceof TextView)
				{
					final TextView text = ((TextView) textView);
					
					// The font preference is read for every text entry, and textFont holds an
					// asset path.
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
					String fontPath = prefs.getString("textFont", null);
					if (fontPath != null)
					{
						Typeface font = text.getTypeface();
						// Bold text takes its asset path from textFontBold instead.
						if (font != null && font.getStyle() == Typeface.BOLD)
						{
							font = Typeface.create((Typeface) null, font.getStyle());
							fontPath = prefs.getString("textFontBold", null);
						}
						
						font = Typeface.createFromAsset(this.activity.getAssets(), fontPath);
						text.setTypeface(font);
					}

					if (text != null && item.getValue() != null)
					{
						if (item.getValue() instanceof Spanned)
						{
							text.setText((Spanned) item.getValue());
						}
						else
						{
							text.setText(item.getValue().toString());
						}
					}
				}
				else
				{
					// A string whose target view is not a TextView is treated as an image URL for
					// an ImageView.
					View imageView = view.findViewById(item.getKey());
					if (imageView instanceof ImageView)
					{
						ImageView img = ((ImageView) imageView);
						String url = (String) item.getValue();

						// URL images are cached under the URL itself.
						if (images.containsKey(url))
						{
							img.setImageBitmap(images.get(url));

							if (img.isClickable())
							{
							}
						}
						else
						{
							// On completion, the bitmap is stored under its URL and the list is
							// refreshed so the row redraws from the cache.
							RequestDataHandler handler = new RequestDataHandler()
							{
								@Override
								public void update(Object object)
								{
									img.setImageBitmap((Bitmap) object);
									images.put(((String) item.getValue()), (Bitmap) object);

									notifyDataSetChanged();
								}
							};

							RequestImageAsyncTask reqsync = new RequestImageAsyncTask(handler, activity);
							reqsync.setRequest(url);
							reqsync.execute();

						}
					}
				}
			}
			else if (item.getValue() instanceof Boolean)
			{
				View checkView = view.findViewById(item.getKey());
				// A Boolean sets the checked state of either a ToggleButton or a CheckBox.
				if (checkView instanceof ToggleButton)
				{
					final ToggleButton check = ((ToggleButton) checkView);
					if (item.getValue() instanceof Boolean)
					{
						check.setChecked((Boolean) item.getValue());
					}
				}
				else if (checkView instanceof CheckBox)
				{
					final CheckBox check = ((CheckBox) checkView);
					if (item.getValue() instanceof Boolean)
					{						
						check.setChecked((Boolean) item.getValue());
					}
				}
			}
			else if (item.getValue() instanceof File)
			{
				View imageView = view.findViewById(item.getKey());
				if (imageView instanceof ImageView)
				{
					ImageView img = ((ImageView) imageView);
					if (item.getValue() != null)
					{
						// The file is decoded in full on every getView call.
						Bitmap srcBmp = BitmapFactory.decodeFile(((File) item.getValue()).getAbsolutePath());
						img.setImageBitmap(srcBmp);
					}
				}
			}
			else if (item.getValue() instanceof Drawable)
			{
				View imageView = view.findViewById(item.getKey());
				if (imageView instanceof ImageView)
				{
					ImageView img = ((ImageView) imageView);
					if (item.getValue() != null)
					{
						img.setImageDrawable(((Drawable) item.getValue()));
					}
				}
			}
			else if (item.getValue() instanceof Integer)
			{
				View imageView = view.findViewById(item.getKey());

				// An Integer sets SeekBar progress, or it names an image id when the view is an
				// ImageView.
				if (imageView instanceof SeekBar)
				{
					SeekBar seekbar = ((SeekBar) imageView);
					seekbar.setProgress((Integer) item.getValue());
				}
				else if (imageView instanceof ImageView)
				{
					ImageView img = ((ImageView) imageView);
					final int id = (Integer) item.getValue();
					// Optional image size in dp; fetchImage uses 70 when it is absent.
					final Integer imagePixel = data.getMetaDataInteger("imagePixel");

					// For example, id 42 is looked up as "42". A pending null entry also counts as
					// present, so the row shows no bitmap and no second request starts.
					if (images.containsKey(id + ""))
					{
						img.setImageBitmap(images.get(id + ""));

						if (img.isClickable())
						{
							img.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View arg0)
								{
									onImageClick(id);
								}
							});
						}
					}
					else
					{
						// The placeholder is stored before the request starts, so rows drawn
						// before it finishes do not launch duplicate downloads.
						images.put(id + "", null);

						RequestDataHandler handler = new RequestDataHandler()
						{
							@Override
							public void update(Object object)
							{
								if (img != null)
								{
									img.setImageBitmap((Bitmap) object);

									// The click listener is attached only once a bitmap has
									// arrived.
									img.setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View arg0)
										{
											onImageClick(id);
										}
									});

									images.put(id + "", (Bitmap) object);
									notifyDataSetChanged();
								}
							}
						};

						fetchImage(handler, activity, id, imagePixel);
					}
				}
			}
		}

		return view;
	}

	/**
	 * Starts an async request for the image id at a pixel size converted from dp by
	 * ViewHelper.scaleDPtoPixel. For example, imagePixel 40 requests scaleDPtoPixel(context, 40),
	 * and a null imagePixel falls back to 70 dp.
	 */
	public static void fetchImage(RequestDataHandler handler, Context context, Integer id, Integer imagePixel)
	{
		RequestImageAsyncTask reqsync = new RequestImageAsyncTask(handler, context);
		if (imagePixel != null)
		{
			reqsync.setRequest(id, ViewHelper.scaleDPtoPixel(context, imagePixel));
		}
		else
		{
			reqsync.setRequest(id, ViewHelper.scaleDPtoPixel(context, 70));
		}

		reqsync.execute();
	}
}
