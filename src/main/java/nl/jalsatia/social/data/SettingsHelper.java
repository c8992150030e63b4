package nl.jalsatia.social.data;

import android.content.SharedPreferences;

import java.util.ArrayList;

public class SettingsHelper
{
	/**
	 * Parses a comma-separated list of ints and skips empty segments, so "3,,5" gives [3, 5] and
	 * "" gives an empty list. A non-numeric segment, including one with spaces, throws
	 * NumberFormatException.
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
		// A missing preference reads as "" and so yields an empty list.
		String group = prefs.getString("groupIds", "");
		ArrayList<Integer> list = getArrayListFromString(group);
		return list;
	}

	public static ArrayList<Integer> getDeviceIds(SharedPreferences prefs)
	{
		String group = prefs.getString("deviceIds", "");
		ArrayList<Integer> list = getArrayListFromString(group);
		return list;
	}

	public static ArrayList<Integer> getSensorIds(SharedPreferences prefs)
	{
		String group = prefs.getString("sensorIds", "");
		ArrayList<Integer> list = getArrayListFromString(group);
		return list;
	}
}
