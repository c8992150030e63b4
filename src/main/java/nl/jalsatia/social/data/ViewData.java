/*
 * Holds one row's data for DataViewAdapter: an id, a metadata table keyed by string, and a view
 * table mapping view resource ids to values bound by type. Both tables are Hashtables, which
 * reject null keys and values.
 */
package nl.jalsatia.social.data;

import java.util.Hashtable;

public class ViewData
{
	private int id;

	private Hashtable<String, Object> metaData = new Hashtable<String, Object>();
	private Hashtable<Integer, Object> viewData = new Hashtable<Integer, Object>();

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public Integer getLayoutId()
	{
		return getMetaDataInteger(DataViewAdapter.METADATA_LAYOUT_ID);
	}
	
	public void setLayoutId(Integer resId)
	{
		metaData.put(DataViewAdapter.METADATA_LAYOUT_ID, resId);
	}

	/**
	 * A null value is ignored, so any earlier entry under the key is kept rather than cleared.
	 */
	public void setMetaData(String key, Object value)
	{
		if (value != null)
		{
			metaData.put(key, value);
		}
	}

	public Object getMetaData(String key)
	{
		return metaData.get(key);
	}

	public String getMetaDataString(String key)
	{
		Object obj = metaData.get(key);
		if (obj != null)
		{
			return obj.toString();
		}

		return null;
	}

	/**
	 * An absent key gives null, and a stored value of another type throws ClassCastException.
	 */
	public Integer getMetaDataInteger(String key)
	{
		return (Integer) metaData.get(key);
	}

	public Long getMetaDataLong(String key)
	{
		return (Long) metaData.get(key);
	}

	/**
	 * The default is used only when the key is absent; a non-Boolean value throws
	 * ClassCastException.
	 */
	public boolean getMetaDataBoolean(String key, boolean defaultValue)
	{
		Boolean value = (Boolean) metaData.get(key);
		if (value != null)
		{
			return value;
		}

		return defaultValue;
	}

	/**
	 * Returns the record's own table, so callers fill it directly with view id and value pairs.
	 */
	public Hashtable<Integer, Object> getViewData()
	{
		return viewData;
	}
}
