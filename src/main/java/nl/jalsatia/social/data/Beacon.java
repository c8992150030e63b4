package nl.jalsatia.social.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import nl.jalsatia.social.helper.L;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A beacon of the branch, as the "beacons" array of the branch info gives it: an id, an optional
 * location (lat, lon, rad in metres) for geofencing, the loyalty it grants (lAm points, lCo cooldown
 * in minutes, lNo notify, lTi and lDe notification title and text), the notification cooldown nCo
 * in minutes and the information shown or notified near it. Missing values stay null.
 */
public class Beacon
{
	private Integer id;
	private Double lat;
	private Double lon;
	private Integer rad;
	private Integer notificationCooldown;
	private Integer loyaltyAmount;
	private Integer loyaltyCooldown;
	private Boolean loyaltyNotify;
	private String loyaltyTitle;
	private String loyaltyDescription;
	private BeaconInfo[] information = new BeaconInfo[0];

	/**
	 * Never throws: bad input is logged and gives the beacons read so far, or an empty list.
	 */
	public static List<Beacon> createListFromJson(String json)
	{
		List<Beacon> beacons = new ArrayList<Beacon>();
		try
		{
			JSONArray jsonArray = new JSONArray(json);
			for (int i = 0; i < jsonArray.length(); i++)
			{
				beacons.add(new Beacon(jsonArray.getJSONObject(i)));
			}
		}
		catch (Exception e)
		{
			L.e("Beacon.createListFromJson", e);
		}
		return beacons;
	}

	private Beacon(JSONObject jo)
	{
		id = optInteger(jo, "id");
		lat = jo.isNull("lat") ? null : jo.optDouble("lat");
		lon = jo.isNull("lon") ? null : jo.optDouble("lon");
		rad = optInteger(jo, "rad");
		notificationCooldown = optInteger(jo, "nCo");
		loyaltyAmount = optInteger(jo, "lAm");
		loyaltyCooldown = optInteger(jo, "lCo");
		loyaltyNotify = jo.isNull("lNo") ? null : jo.optBoolean("lNo");
		loyaltyTitle = jo.isNull("lTi") ? null : jo.optString("lTi");
		loyaltyDescription = jo.isNull("lDe") ? null : jo.optString("lDe");

		JSONArray infoArray = jo.optJSONArray("information");
		if (infoArray != null)
		{
			List<BeaconInfo> infoList = new ArrayList<BeaconInfo>();
			for (int i = 0; i < infoArray.length(); i++)
			{
				JSONObject infoJson = infoArray.optJSONObject(i);
				// An info without an id cannot be shown or notified, so it is skipped.
				if (infoJson != null && optInteger(infoJson, "id") != null)
				{
					infoList.add(new BeaconInfo(infoJson));
				}
			}
			information = infoList.toArray(new BeaconInfo[0]);
		}
	}

	private static Integer optInteger(JSONObject jo, String key)
	{
		if (jo.isNull(key))
		{
			return null;
		}
		Object value = jo.opt(key);
		if (value instanceof Number)
		{
			return ((Number) value).intValue();
		}
		try
		{
			return Integer.valueOf(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public Integer getId()
	{
		return id;
	}

	public Double getLat()
	{
		return lat;
	}

	public Double getLon()
	{
		return lon;
	}

	public Integer getRad()
	{
		return rad;
	}

	public BeaconInfo[] getInformation()
	{
		return information;
	}

	public Integer getNotificationCooldown()
	{
		return notificationCooldown;
	}

	public Integer getLoyaltyAmount()
	{
		return loyaltyAmount;
	}

	public Integer getLoyaltyCooldown()
	{
		return loyaltyCooldown;
	}

	public Boolean getLoyaltyNotify()
	{
		return loyaltyNotify;
	}

	public String getLoyaltyTitle()
	{
		return loyaltyTitle;
	}

	public String getLoyaltyDescription()
	{
		return loyaltyDescription;
	}

	/**
	 * An information item of a beacon: action "show" lists it while the beacon is near, "notify"
	 * raises a notification for it.
	 */
	public static class BeaconInfo
	{
		private Integer id;
		private String action;
		private String description;
		private Integer imageId;

		private BeaconInfo(JSONObject jo)
		{
			id = optInteger(jo, "id");
			action = jo.isNull("action") ? null : jo.optString("action");
			description = jo.isNull("description") ? null : jo.optString("description");
			imageId = optInteger(jo, "imageId");
		}

		public Integer getId()
		{
			return id;
		}

		public String getAction()
		{
			return action;
		}

		public String getDescription()
		{
			return description;
		}

		public Integer getImageId()
		{
			return imageId;
		}
	}

	public static class BeaconInfoIdComparator implements Comparator<BeaconInfo>
	{
		@Override
		public int compare(BeaconInfo lhs, BeaconInfo rhs)
		{
			return lhs.getId().compareTo(rhs.getId());
		}
	}
}
