/*
 * Receives device connect and disconnect events, plus the serial, battery and measurement values
 * read from the device.
 */
package com.talvezo.surfox.interfaces;

public interface ReceiveDataListener {

	public void onDeviceConnected();

	public void onDeviceDisconnected();

	public void onSerialReceived(Long serial);

	public void onBatteryInfoReceived(Float batt);

	public void onMeasureReceived(Float measure);

}
