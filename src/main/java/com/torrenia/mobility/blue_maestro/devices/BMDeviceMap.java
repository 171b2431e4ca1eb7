/*
 * Maps the one-byte type IDs that devices report to the device class and the database class that
 * handle each type, and keeps the objects it creates, keyed by Bluetooth address. createBMDevice
 * builds a device from an ID. createWritableBMDatabase then picks the database class from that
 * device's version, so the device must exist before its writable database. Both factories build
 * objects by reflection, falling back to a default device or to null when a type is unknown or
 * construction fails. As an enum with one constant, the registries are filled once, on first use,
 * and shared by every caller.
 */
package com.torrenia.mobility.blue_maestro.devices;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.torrenia.mobility.blue_maestro.sql.BMButtonDatabase42;
import com.torrenia.mobility.blue_maestro.sql.BMDatabase;
import com.torrenia.mobility.blue_maestro.sql.BMDefaultDatabase;
import com.torrenia.mobility.blue_maestro.sql.BMMoveLoggerDatabase32;
import com.torrenia.mobility.blue_maestro.sql.BMPebbleDatabase27;
import com.torrenia.mobility.blue_maestro.sql.BMTempDatabase13;
import com.torrenia.mobility.blue_maestro.sql.BMTempHumiDatabase22;
import com.torrenia.mobility.blue_maestro.sql.BMTempHumiDatabase23;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum BMDeviceMap {

	INSTANCE;

	public static final byte TEMPO_DISC_T = 0x01;
	public static final byte TEMPO_TEMP = 0x0D;
	public static final byte TEMPO_TEMPHUMI22 = 0x16;
	public static final byte TEMPO_TEMPHUMI23 = 0x17;
	public static final byte PEBBLE27 = 0x1b;
	public static final byte MOVE_LOGGER = 0x20;
	public static final byte BM_BUTTON = (byte)0x2a;
	public static final byte BAIT_SAFE = 0x21;
	public static final byte TEMPO_TEMP_BEACON = 0x71;

	private final String MODULE = "BlueMaestro.BMDeviceMap";
	
	/**
	 * Device classes by type ID; several IDs may share one class, as the two temperature IDs share
	 * BMTemp13.
	 */
	private final Map<Byte, Class<? extends BMDevice>> dvMap = new HashMap<>();
	/**
	 * Devices created so far, keyed by Bluetooth address; a later device with the same address
	 * replaces the earlier one.
	 */
	private final Map<String, BMDevice> deviceMap = new HashMap<>();
	/**
	 * Database classes by type ID; it has no entry for TEMPO_DISC_T or BAIT_SAFE, so devices of
	 * those types get no writable database.
	 */
	private final Map<Byte, Class<? extends BMDatabase>> dbMap = new HashMap<>();
	private final Map<String, BMDatabase> databaseMap = new HashMap<>();
	
	BMDeviceMap() {
		dvMap.clear();
		deviceMap.clear();
		dbMap.clear();
		databaseMap.clear();
		initializeIDs();
	}
	
	/**
	 * Closes every database made by createWritableBMDatabase but leaves the entries in databaseMap
	 * and leaves deviceMap untouched, so getBMDatabase still returns the closed objects
	 * afterwards.
	 */
	public final void clear() {
		for (String key : databaseMap.keySet()) {
			BMDatabase dbtemp = databaseMap.get(key);
			if (null != dbtemp) {
				dbtemp.close();
			}
		}
	}
	
	public final BMDevice createBMDevice(byte id, BluetoothDevice btdev) {
		BMDevice dv = null;
		Class<? extends BMDevice> dvClass = dvMap.get(id);
		
		if (null != dvClass) {
			try {
				// getDeclaredConstructor matches parameter types exactly, so each registered class
				// must declare a constructor taking (BluetoothDevice, byte), with the primitive
				// byte rather than Byte.
				Constructor<? extends BMDevice> constructor = dvClass.getDeclaredConstructor(BluetoothDevice.class, Byte.TYPE);
				dv = constructor.newInstance(btdev, id);
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
		
		// Unknown or failed device types fall back to a default device
		if (null == dv) {
			dv = new BMDefaultDevice(btdev, (byte)-1);
		}
		
		// btdev must not be null, since its address is the map key; the fallback device is stored
		// here too.
		deviceMap.put(btdev.getAddress(), dv);
		return dv;
	}
	
	public final BMDatabase createReadableBMDatabase(Context context, String BTAddress) {
		String address = BTAddress;
		List<String> dbNames = new ArrayList<>(Arrays.asList(context.getApplicationContext().databaseList()));
		// Looks for an existing database file named after the address; if there is none, null is
		// returned and nothing is created.
		if (dbNames.contains(address)) {
			// Opened as BMDefaultDatabase whatever the device type, and not registered in
			// databaseMap, so clear() does not close it.
			BMDatabase db = new BMDefaultDatabase(context, address);
			db.getVersion();
			return db;
		} else {
			return null;
		}
	}
	
	public final BMDatabase createWritableBMDatabase(Context context, BMDevice dv) {
		if (null == dv) return null;
		BMDatabase db = null;
		// The class is chosen by the device's version rather than by an ID argument; the fallback
		// device carries version -1, which has no entry, so it gets null.
		Class<? extends BMDatabase> dbClass = dbMap.get(dv.getVersion());
		
		if (null != dbClass) {
			try {
				// Passing dv.getClass() as the exact parameter type means the database class needs
				// a constructor declared for that concrete device class, not for BMDevice.
				Constructor<? extends BMDatabase> constructor = dbClass.getDeclaredConstructor(Context.class, dv.getClass());
				db = constructor.newInstance(context, dv);
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
		
		// Only a database that was built is registered, and it replaces any earlier one for the
		// same address.
		if (null != db) {
			databaseMap.put(dv.getAddress(), db);
		}

		return db;
	}
	
	public final BMDatabase getBMDatabase(String address) {
		return databaseMap.get(address);
	}
	
	public final BMDevice getBMDevice(String address) {
		return deviceMap.get(address);
	}
	
	public final void initializeIDs() {
		dvMap.put(PEBBLE27, BMPebble27.class);
		dvMap.put(TEMPO_TEMPHUMI23, BMTempHumi23.class);
		dvMap.put(TEMPO_TEMP, BMTemp13.class);
		dvMap.put(MOVE_LOGGER, BMMoveLogger32.class);
		dvMap.put(BM_BUTTON, BMButton42.class);
		dvMap.put(TEMPO_DISC_T, BMTempoDiscT.class);
		// The beacon ID reuses the plain temperature device class, and dbMap below does the same
		// for its database.
		dvMap.put(TEMPO_TEMP_BEACON, BMTemp13.class);
		dvMap.put(TEMPO_TEMPHUMI22, BMTempHumi22.class);
		dvMap.put(BAIT_SAFE, BMBaitsafe.class);

		dbMap.put(TEMPO_TEMP, BMTempDatabase13.class);
		dbMap.put(TEMPO_TEMP_BEACON, BMTempDatabase13.class);
		dbMap.put(TEMPO_TEMPHUMI22, BMTempHumiDatabase22.class);
		dbMap.put(TEMPO_TEMPHUMI23, BMTempHumiDatabase23.class);
		dbMap.put(PEBBLE27, BMPebbleDatabase27.class);
		dbMap.put(MOVE_LOGGER, BMMoveLoggerDatabase32.class);
		dbMap.put(BM_BUTTON, BMButtonDatabase42.class);
	}
}
