package com.torrenia.mobility.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Build;

import java.util.UUID;

/**
 * Serial link to one sensor over its Nordic-UART-style GATT service. The app writes commands to
 * the RX characteristic; the sensor answers through notifications of the TX characteristic,
 * switched on through its client characteristic configuration (CCC) descriptor. Connecting runs
 * connect, service discovery and the CCC write in turn; the listener hears when the link is ready,
 * every notified chunk, and the end of the link.
 */
public class UartService {

    public static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /** Written by the app: the sensor reads commands here. */
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    /** Notified by the sensor: its answers arrive here. */
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Called on the Bluetooth callback thread.
     */
    public interface Listener {
        /** Notifications of TX are on: commands may be sent now. */
        void onUartReady();

        /** One notified chunk of the sensor's answer, as it came. */
        void onUartData(byte[] data);

        /**
         * The link is down or can't carry the exchange: disconnected, not made ready (service,
         * characteristic or CCC write missing or failed), or a command write refused.
         */
        void onUartLost();
    }

    public final Context context;
    public final Listener listener;
    public BluetoothGatt bluetoothGatt = null;
    public boolean connected = false;

    public UartService(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                connected = true;
                if (!gatt.discoverServices()) {
                    listener.onUartLost();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                connected = false;
                listener.onUartLost();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS || !enableTXNotification(gatt)) {
                listener.onUartLost();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (CCCD_UUID.equals(descriptor.getUuid())) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    listener.onUartReady();
                } else {
                    listener.onUartLost();
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (RX_CHAR_UUID.equals(characteristic.getUuid()) && status != BluetoothGatt.GATT_SUCCESS) {
                listener.onUartLost();
            }
        }

        // Before API 33 the value comes on the characteristic itself.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
                listener.onUartData(characteristic.getValue());
            }
        }

        // From API 33 on the value comes as its own argument. Not handed on to the two-argument
        // form, so each chunk arrives once.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
                listener.onUartData(value);
            }
        }
    };

    /**
     * Starts connecting; the listener hears the outcome. False when no GATT client could be made.
     */
    @SuppressLint("MissingPermission")
    public boolean connect(BluetoothDevice device) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bluetoothGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            bluetoothGatt = device.connectGatt(context, false, gattCallback);
        }
        return (bluetoothGatt != null);
    }

    @SuppressLint("MissingPermission")
    public void disconnect() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    @SuppressLint("MissingPermission")
    public void close() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        bluetoothGatt = null;
        connected = false;
    }

    /**
     * Turns on TX notifications locally and on the sensor (CCC descriptor). The outcome of the
     * descriptor write arrives in onDescriptorWrite.
     */
    @SuppressLint("MissingPermission")
    public boolean enableTXNotification(BluetoothGatt gatt) {
        BluetoothGattService uartService = gatt.getService(UART_SERVICE_UUID);
        if (uartService == null) {
            return false;
        }
        BluetoothGattCharacteristic txChar = uartService.getCharacteristic(TX_CHAR_UUID);
        if (txChar == null) {
            return false;
        }
        if (!gatt.setCharacteristicNotification(txChar, true)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = txChar.getDescriptor(CCCD_UUID);
        if (descriptor == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothStatusCodes.SUCCESS;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    /**
     * Writes one value to RX. When not connected, when the sensor has no RX characteristic, or
     * when the write is refused, the listener hears onUartLost and this returns false.
     */
    @SuppressLint("MissingPermission")
    public boolean writeRXCharacteristic(byte[] value) {
        boolean written = false;
        BluetoothGattService uartService = (bluetoothGatt != null && connected) ? bluetoothGatt.getService(UART_SERVICE_UUID) : null;
        BluetoothGattCharacteristic rxChar = (uartService != null) ? uartService.getCharacteristic(RX_CHAR_UUID) : null;
        if (rxChar != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                written = (bluetoothGatt.writeCharacteristic(rxChar, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS);
            } else {
                rxChar.setValue(value);
                written = bluetoothGatt.writeCharacteristic(rxChar);
            }
        }
        if (!written) {
            listener.onUartLost();
        }
        return written;
    }
}
