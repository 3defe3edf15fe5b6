package com.talvezo.surfox.helpers;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ReadingHelper
{
	private static final String TAG = ReadingHelper.class.getSimpleName();

	/** Get the average of all the readings of the point */
	public static int getReadingAverage(List<Float> readings)
	{
		// An empty list gives 0 / 0 = NaN, which Math.round turns into 0. A null element throws on
		// unboxing. Example: 1.2, 2.0, 2.4 sum to 5.6, and 5.6 / 3 rounds to 2.
		Float sum = 0f;
		List<Float> readingsCopy = new ArrayList<>(readings);
		for (Float r : readingsCopy)
		{
			sum += r;
		}
		return Math.round(sum / readingsCopy.size());
	}

	/** Search in all serial data for the line that has the value for battery */
	public static Float getBatteryValue(String serialData)
	{
		// This pattern is followed: battery="higherBattery"/>
		if (serialData.contains("battery"))
		{
			// A missing key makes indexOf return -1, so the start lands below the key length and
			// is rejected below. A key at offset 0 is rejected the same way.
			int indexBatteryBegin = serialData.indexOf("battery=\"") + "battery=\"".length();
			int indexbatteryEND = serialData.indexOf("\"/>", indexBatteryBegin);
			if (indexBatteryBegin > "battery=\"".length() && indexbatteryEND > indexBatteryBegin && indexbatteryEND < serialData.length())
			{
				try
				{
					return Float.parseFloat(serialData.substring(indexBatteryBegin, indexbatteryEND));
				}
				catch (NumberFormatException x)
				{
					Log.e(TAG, "Error getting battery value: " + x.getLocalizedMessage());
				}
			}
		}
		return null;
	}

	/** Search in all serial data for the line that has the serial number */
	public static Long getSerial(String serialData)
	{
		// This pattern is followed: serialNumber=0/>
		if (serialData.contains("serialNumber"))
		{
			int indexSerialNumberBegin = serialData.indexOf("serialNumber=") + "serialNumber=".length();
			// The serial number is unquoted and runs up to the next "/>".
			int indexSerialNumberEND = serialData.indexOf("/>", indexSerialNumberBegin);
			if (indexSerialNumberBegin > "serialNumber=".length() && indexSerialNumberEND > indexSerialNumberBegin && indexSerialNumberEND < serialData.length())
			{
				try
				{
					return Long.parseLong(serialData.substring(indexSerialNumberBegin, indexSerialNumberEND));
				}
				catch (NumberFormatException x)
				{
					Log.e(TAG, "Error getting serial value: " + x.getLocalizedMessage());
				}
			}
		}
		return null;
	}

	/** Search for the line in set with the measure */
	public static Float getMeasure(String serialData)
	{
		// This pattern is followed: surfox="567.8"/>
		if (serialData.contains("surfox"))
		{
			int indexBegin = serialData.indexOf("surfox=\"") + "surfox=\"".length();
			// The value ends at the next quote, so any trailing text after it is ignored.
			int indexEND = serialData.indexOf("\"", indexBegin);
			if (indexBegin > "surfox=\"".length() && indexEND > indexBegin && indexEND < serialData.length())
			{
				try
				{
					return Float.parseFloat(serialData.substring(indexBegin, indexEND));
				}
				catch (NumberFormatException x)
				{
					Log.e(TAG, "Error getting measure value: " + x.getLocalizedMessage());
				}
			}
		}
		return null;
	}
}
