/*
 * Static helpers that split a 16-bit value into its low and high bytes, and read little-endian
 * 16-bit fields from a Bluetooth GATT characteristic. Those fields become an ambient temperature
 * and, with that ambient value as input, a target temperature.
 */
package com.dortedex.scoutplus;

import static java.lang.Math.pow;

import android.bluetooth.BluetoothGattCharacteristic;

public class BTUtils {
	public static byte loUint16(short v) {
		return (byte) (v & 0xFF);
	}

	/**
	 * Arithmetic shift sign-extends, but the byte cast keeps only bits 8 to 15: 0x1234 gives 0x12
	 * here and 0x34 from loUint16.
	 */
	public static byte hiUint16(short v) {
		return (byte) (v >> 8);
	}

	public static Integer shortUnsignedAtOffset(
			BluetoothGattCharacteristic characteristic, int offset) {
		Integer lowerByte = characteristic.getIntValue(
				BluetoothGattCharacteristic.FORMAT_UINT8, offset);
		Integer upperByte = characteristic.getIntValue(
				BluetoothGattCharacteristic.FORMAT_UINT8, offset + 1);

		return (upperByte << 8) + lowerByte;
	}

	/**
	 * The upper byte is read as SINT8, so it carries the sign: lower 0x80 and upper 0xFF give (-1
	 * << 8) + 128 = -128.
	 */
	public static Integer shortSignedAtOffset(
			BluetoothGattCharacteristic characteristic, int offset) {
		Integer lowerByte = characteristic.getIntValue(
				BluetoothGattCharacteristic.FORMAT_UINT8, offset);
		Integer upperByte = characteristic.getIntValue(
				BluetoothGattCharacteristic.FORMAT_SINT8, offset + 1);

		return (upperByte << 8) + lowerByte;
	}

	public static double extractAmbientTemperature(
			BluetoothGattCharacteristic characteristic) {
		int offset = 2;
		// Bytes 2 and 3 count units of 1/128 degree: raw 4660 (0x1234) gives 36.40625.
		return shortUnsignedAtOffset(characteristic, offset) / 128.0;
	}

	public static double extractTargetTemperature(
			BluetoothGattCharacteristic characteristic, double ambientTemperature) {
		// Needs the value from extractAmbientTemperature, which becomes the die temperature in
		// kelvin below; the result is converted back by subtracting 273.15.
		Integer twoByteValue = shortSignedAtOffset(characteristic, 0);

		double Vobj2 = twoByteValue.doubleValue();
		Vobj2 *= 0.00000015625;

		double Tdie = ambientTemperature + 273.15;

		double S0 = 5.593E-14;	// Calibration factor
		double a1 = 1.75E-3;
		double a2 = -1.678E-5;
		double b0 = -2.94E-5;
		double b1 = -5.7E-7;
		double b2 = 4.63E-9;
		double c2 = 13.4;
		double Tref = 298.15;
		double S = S0 * (1 + a1 * (Tdie - Tref)
				+ a2 * pow((Tdie - Tref), 2));
		double Vos = b0 + b1 * (Tdie - Tref) + b2
				* pow((Tdie - Tref), 2);
		double fObj = (Vobj2 - Vos) + c2 * pow((Vobj2 - Vos), 2);
		double tObj = pow(pow(Tdie, 4) + (fObj/S), .25); 

		return tObj - 273.15;
	}
}
