package ble;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * The parts of a raw BLE scan record (advertisement followed by scan response, as
 * ScanRecord.getBytes() and LeScanCallback hand it over) that the Blue Maestro devices use.
 * The record is a run of AD structures: a length byte, then that many bytes starting with the
 * AD type. A zero length byte is padding and is stepped over.
 */
public class ScanRecordData {

    public static final int TYPE_SHORT_LOCAL_NAME = 0x08;
    public static final int TYPE_COMPLETE_LOCAL_NAME = 0x09;
    public static final int TYPE_MANUFACTURER_DATA = 0xFF;

    /**
     * Local name from the record, or null when it carries none. A complete name wins over a short
     * one.
     */
    public String name = null;

    /**
     * First manufacturer-specific structure, from its type byte on: index 0 is 0xFF, 1..2 the
     * company id low byte first (Blue Maestro: 0x33 0x01), 3 the device version, then the
     * device's payload. Null when the record has none.
     */
    public byte[] manufacturerData = null;

    /**
     * Second manufacturer-specific structure (the one in the scan response), laid out like
     * manufacturerData. Null when the record has only one.
     */
    public byte[] scanResponseData = null;

    /**
     * A structure whose length runs past the end of the record ends the parse; what was read
     * before it is kept.
     */
    public ScanRecordData(byte[] scanRecord) throws UnsupportedEncodingException {
        String shortName = null;
        int index = 0;
        while (scanRecord != null && index < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            if (length == 0) {
                index++;
                continue;
            }
            if (index + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[index + 1] & 0xFF;
            byte[] structure = Arrays.copyOfRange(scanRecord, index + 1, index + 1 + length);
            if (type == TYPE_MANUFACTURER_DATA) {
                if (manufacturerData == null) {
                    manufacturerData = structure;
                } else if (scanResponseData == null) {
                    scanResponseData = structure;
                }
            } else if (type == TYPE_COMPLETE_LOCAL_NAME) {
                name = new String(structure, 1, length - 1, "UTF-8");
            } else if (type == TYPE_SHORT_LOCAL_NAME) {
                shortName = new String(structure, 1, length - 1, "UTF-8");
            }
            index += length + 1;
        }
        if (name == null) {
            name = shortName;
        }
    }
}
