/*
 * Turns comma-separated id lists, stored as strings in shared preferences under groupIds,
 * deviceIds and sensorIds, into integer lists.
 */
package nl.jalsatia.social.data;

import android.content.SharedPreferences;

import java.util.ArrayList;

public class SettingsHelper
{
	/**
	 * Empty pieces are skipped, so "" or "3,,5" parse cleanly, while a piece with spaces or
	 * letters makes parseInt throw NumberFormatException.
	 */
	public static ArrayList<Integer> getArrayListFromString(String string)
	{
		ArrayList<Integer> array = new ArrayList<Integer>();
		String[] strings = string.split(",");
		for (int i = 0; i < strings.length; i++)
		{
			if (strings[i].length() > 0)
			{
				int id = Integer.parseInt(strings[i]);
				array.add(id);
			}
		}

		return array;
	}

	public static ArrayList<Integer> getGroupIds(SharedPreferences prefs)
	{
		// A missing key defaults to "", which yields an empty list.
		String groupIds = prefs.getString("groupIds", "");
		return getArrayListFromString(groupIds);
	}

	public static ArrayList<Integer> getDeviceIds(SharedPreferences prefs)
	{
		String deviceIds = prefs.getString("deviceIds", "");
		return getArrayListFromString(deviceIds);
	}

	public static ArrayList<Integer> getSensorIds(SharedPreferences prefs)
	{
		String sensorIds = prefs.getString("sensorIds", "");
		return getArrayListFromString(sensorIds);
	}
}
