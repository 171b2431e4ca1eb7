/*
 * Reads fields from a Parcel in which each field starts with an int header whose upper 16 bits
 * give the field size, or are all set to say the size follows as a separate int. beginObjectHeader
 * checks the object header and returns the end position, the typed readers check or use the size
 * before reading, and checkFullyRead compares the final position with that end. Variable-size
 * readers move the position to the field start plus its size after reading, so the next field is
 * found even if the creator read a different amount.
 */
package parcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Helper class to read/parse objects from parcel fields using dataPosition and size.
 */
public class ParcelReader {

    public static int beginObjectHeader(Parcel parcel) {
        int header = parcel.readInt();
        // readSize may consume a second int, so start is taken only after it.
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        // The low 16 bits of the header must equal 20293 to mark an object.
        if ((65535 & header) != 20293) {
            String valueOf = String.valueOf(Integer.toHexString(header));
            throw new ParcelReadException(valueOf.length() != 0 ? "Expected object header. Got 0x".concat(valueOf) : new String("Expected object header. Got 0x"), parcel);
        }
        int end = start + size;
        // end < start catches int overflow of start + size; end past dataSize means the size
        // claims more bytes than the parcel holds.
        if (end < start || end > parcel.dataSize()) {
            StringBuilder sb = new StringBuilder(54);
            sb.append("Size read is invalid start=");
            sb.append(start);
            sb.append(" end=");
            sb.append(end);
            throw new ParcelReadException(sb.toString(), parcel);
        }
        return end;
    }

    /**
     * Skips the parcel value (the field you should currently be the read position at).
     */
    public static void skipField(Parcel parcel, int header) {
        // Reading the size consumes the extra int of the long form, so the jump starts after it.
        int length = readSize(parcel, header);
        parcel.setDataPosition(parcel.dataPosition() + length);
    }

    /**
     * Reads a boolean (expecting 4 bytes).
     */
    public static boolean readBoolean(Parcel parcel, int header) {
        checkSize(parcel, header, 4);
        // Any non-zero int reads as true.
        return parcel.readInt() != 0;
    }

    public static byte readByte(Parcel parcel, int header) {
        checkSize(parcel, header, 4);
        // The field holds a full int and only its low 8 bits are kept, e.g. 300 becomes 44.
        return (byte) parcel.readInt();
    }

    /**
     * Reads a double (expecting 8 bytes).
     */
    public static double readDouble(Parcel parcel, int header) {
        checkSize(parcel, header, 8);
        return parcel.readDouble();
    }

    /**
     * Reads a float (expecting 4 bytes).
     */
    public static float readFloat(Parcel parcel, int header) {
        checkSize(parcel, header, 4);
        return parcel.readFloat();
    }

    /**
     * Reads a Float, returning null if the field size is 0.
     */
    public static Float readOptionalFloat(Parcel parcel, int header) {
        // A size of 0 marks an absent value; any size other than 0 or 4 is rejected.
        int i = readSize(parcel, header);
        if (i == 0) {
            return null;
        }
        if (i != 4) {
            String hexString = Integer.toHexString(i);
            StringBuilder sb = new StringBuilder(String.valueOf(hexString).length() + 46);
            sb.append("Expected size ");
            sb.append(4);
            sb.append(" got ");
            sb.append(i);
            sb.append(" (0x");
            sb.append(hexString);
            sb.append(")");
            throw new ParcelReadException(sb.toString(), parcel);
        }
        return parcel.readFloat();
    }

    /**
     * Reads an int (expecting 4 bytes).
     */
    public static int readInt(Parcel parcel, int header) {
        checkSize(parcel, header, 4);
        return parcel.readInt();
    }

    // =============================================================================================

    /**
     * Reads a Parcelable object, returning the new instance.
     */
    public static <T extends Parcelable> T readParcelable(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        // A size of 0 returns null without calling the creator.
        if (size == 0) {
            return null;
        }
        T createFromParcel = creator.createFromParcel(parcel);
        // The position moves to the field end whatever the creator consumed.
        parcel.setDataPosition(start + size);
        return createFromParcel;
    }

    /**
     * Reads a String, you should know from the first 2 header shorts if it is null.
     */
    public static String readString(Parcel parcel, int header) {
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        String readString = parcel.readString();
        parcel.setDataPosition(start + size);
        return readString;
    }

    public static IBinder readStrongBinder(Parcel parcel, int header) {
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        IBinder readStrongBinder = parcel.readStrongBinder();
        parcel.setDataPosition(start + size);
        return readStrongBinder;
    }

    /**
     * Reads a typed list of Parcelable items using the given creator.
     */
    public static <T> ArrayList<T> readTypedList(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        // Same null-on-zero rule and jump to the field end as the other variable-size readers.
        ArrayList<T> createTypedArrayList = parcel.createTypedArrayList(creator);
        parcel.setDataPosition(start + size);
        return createTypedArrayList;
    }

    public static void checkFullyRead(Parcel parcel, int pos) {
        // Any mismatch throws, whether the fields were under-read or over-read.
        if (parcel.dataPosition() != pos) {
            StringBuilder sb = new StringBuilder(37);
            sb.append("Overread allowed size end=");
            sb.append(pos);
            throw new ParcelReadException(sb.toString(), parcel);
        }
    }

    public static int readSize(Parcel parcel, int header) {
        // Upper 16 bits all set means the long form, with the size in the next int; otherwise they
        // are the size, e.g. header 0x00040002 gives 4.
        if ((header & -65536) != -65536) {
            return (header >> 16) & 65535;
        }
        return parcel.readInt();
    }

    // =============================================================================================

    /**
     * Helper method to check the size is as expected for primitives
     */
    public static void checkSize(Parcel parcel, int header, int expectedSize) {
        // Example message for a wrong size: "Expected size 4 got 8 (0x8)".
        int size = readSize(parcel, header);
        if (size != expectedSize) {
            String hexString = Integer.toHexString(size);
            StringBuilder sb = new StringBuilder(String.valueOf(hexString).length() + 46);
            sb.append("Expected size ");
            sb.append(expectedSize);
            sb.append(" got ");
            sb.append(size);
            sb.append(" (0x");
            sb.append(hexString);
            sb.append(")");
            throw new ParcelReadException(sb.toString(), parcel);
        }
    }

    /**
     * Exception thrown when there is an error reading a parcelable.
     */
    public static class ParcelReadException extends RuntimeException {
        public ParcelReadException(String detailMessage, Parcel parcel) {
            // The parcel's current position and total size are appended to every message, e.g.
            // "... Parcel: pos=12 size=40".
            super(new StringBuilder(String.valueOf(detailMessage).length() + 41).append(detailMessage)
                    .append(" Parcel: pos=").append(parcel.dataPosition())
                    .append(" size=").append(parcel.dataSize()).toString());
        }
    }
}
