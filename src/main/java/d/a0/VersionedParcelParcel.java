package d.a0;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import java.lang.reflect.Method;

/**
 * Versioned parcel that reads and writes its fields through an android Parcel.
 */

public class VersionedParcelParcel extends VersionedParcel {

    public final Parcel parcel;
    public final int start;
    public final int end;
    public final String prefix;
    /**
     * Maps each written field id to the offset of its length placeholder.
     */
    public final SparseIntArray positionLookup = new SparseIntArray();

    public int currentField = -1;
    public int nextRead = 0;
    /**
     * Id of the header last read; nextRead is the offset of the next header, and start and end
     * bound this parcel's region.
     */
    public int lastReadField = -1;

    public VersionedParcelParcel(Parcel parcel)
    {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "",
                new androidx.collection.ArrayMap<String, Method>(), new androidx.collection.ArrayMap<String, Method>(), new androidx.collection.ArrayMap<String, Class>());
    }

    public VersionedParcelParcel(Parcel parcel, int start, int end, String prefix,
        androidx.collection.ArrayMap<String, Method> readCache, androidx.collection.ArrayMap<String, Method> writeCache, androidx.collection.ArrayMap<String, Class> classCache)
    {
        super(readCache, writeCache, classCache);

        this.parcel = parcel;

        this.start = start;
        this.end = end;
        nextRead = start;
        this.prefix = prefix;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Implementations

    @Override
    public VersionedParcel createSubParcel() {

        // The child starts at the current position and ends at nextRead, or at the parent's end if no
        // header has been read yet; caches are shared and the prefix gains two spaces.
        return new VersionedParcelParcel(parcel, parcel.dataPosition(),
            nextRead == start ? end : nextRead,
            prefix + "  ", readCache, writeCache, classCache);
    }

    // Writes the length of the field just written into its placeholder.
    @Override
    public void closeField() {

        // Nothing to patch before the first field. The stored length counts from the placeholder,
        // so it includes the length and id ints: a header at 100 with data ending at 124 stores
        // 24.
        if (currentField >= 0) {

            int offset = positionLookup.get(currentField);
            int pos = parcel.dataPosition();

            parcel.setDataPosition(offset);
            parcel.writeInt(pos - offset);
            parcel.setDataPosition(pos);
        }
    }

    @Override
    public void setOutputField(int fieldId) {

        // The previous field must be closed before its placeholder offset is replaced.
        closeField();
        currentField = fieldId;
        positionLookup.put(currentField, parcel.dataPosition());

        writeInt(0); // length placeholder, filled in by closeField()
        writeInt(fieldId); // field id
    }

    @Override
    public boolean readBoolean() {
        return parcel.readInt() != 0;
    }

    @Override
    public void writeBoolean(boolean val) {
        parcel.writeInt(val ? 1 : 0);
    }

    @Override
    public byte[] readByteArray() {

        int size = parcel.readInt();
        // A negative length means null, matching the -1 written by writeByteArray.
        if (size < 0) {
            return null;
        }

        byte[] buf = new byte[size];
        parcel.readByteArray(buf);
        return buf;
    }

    @Override
    public void writeByteArray(byte[] b) {

        if (b != null) {
            parcel.writeInt(b.length);
            parcel.writeByteArray(b);
        } else {
            parcel.writeInt(-1);
        }
    }

    @Override
    public CharSequence readCharSequence() {

        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
    }

    @Override
    public void writeCharSequence(CharSequence val) {

        TextUtils.writeToParcel(val, parcel, 0);
    }

    @Override
    public int readInt() {

        return parcel.readInt();
    }

    @Override
    public void writeInt(int val) {

        parcel.writeInt(val);
    }

    @Override
    public <T extends Parcelable> T readParcelable() {

        return parcel.readParcelable(VersionedParcelParcel.class.getClassLoader());
    }

    @Override
    public void writeParcelable(Parcelable val) {

        parcel.writeParcelable(val, 0);
    }

    @Override
    public String readString() {

        return parcel.readString();
    }

    @Override
    public void writeString(String val) {

        parcel.writeString(val);
    }

    // Skips forward over fields until the given id is reached or passed.
    @Override
    public boolean readField(int fieldId) {

        // Walks the field headers, moving nextRead by each stored length, until the wanted id is current.
        // Ids compare as decimal strings, so asking for 9 while at 10 keeps scanning, because "10"
        // sorts before "9". Past end it returns whether the last header read matched.
        while (nextRead < end) {
            if (lastReadField == fieldId) {
                return true;
            } else if (String.valueOf(lastReadField).compareTo(String.valueOf(fieldId)) > 0) {
                return false;
            } else {

                parcel.setDataPosition(nextRead);

                int size = parcel.readInt();
                lastReadField = parcel.readInt();
                nextRead += size;
            }
        }

        return lastReadField == fieldId;
    }
}
