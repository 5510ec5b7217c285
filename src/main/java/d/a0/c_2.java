package d.a0;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import java.lang.reflect.Method;

/**
 * Versioned parcel that reads and writes its fields through an android Parcel.
 */

public class c_2 extends b {

    public final Parcel e;
    public final int f;
    public final int g;
    public final String h;
    /**
     * Maps each written field id to the offset of its length placeholder.
     */
    public final SparseIntArray d = new SparseIntArray();

    public int i = -1;
    public int j = 0;
    /**
     * Id of the header last read; j is the offset of the next header, and f and g bound this
     * parcel's region.
     */
    public int k = -1;

    public c_2(Parcel parcel)
    {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "",
                new androidx.collection.ArrayMap<String, Method>(), new androidx.collection.ArrayMap<String, Method>(), new androidx.collection.ArrayMap<String, Class>());
    }

    public c_2(Parcel parcel, int start, int end, String prefix,
        androidx.collection.ArrayMap<String, Method> readCache, androidx.collection.ArrayMap<String, Method> writeCache, androidx.collection.ArrayMap<String, Class> classCache)
    {
        super(readCache, writeCache, classCache);

        this.e = parcel;

        f = start;
        g = end;
        j = f;
        this.h = prefix;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Implementations

    @Override
    public b b() {

        // The child starts at the current position and ends at j, or at the parent's end if no
        // header has been read yet; caches are shared and the prefix gains two spaces.
        return new c_2(e, e.dataPosition(),
            j == f ? g : j,
            h + "  ", a, b, c);
    }

    // Writes the length of the field just written into its placeholder.
    @Override
    public void a() {

        // Nothing to patch before the first field. The stored length counts from the placeholder,
        // so it includes the length and id ints: a header at 100 with data ending at 124 stores
        // 24.
        if (i >= 0) {

            int offset = d.get(i);
            int pos = e.dataPosition();

            e.setDataPosition(offset);
            e.writeInt(pos - offset);
            e.setDataPosition(pos);
        }
    }

    @Override
    public void w(int fieldId) {

        // The previous field must be closed before its placeholder offset is replaced.
        a();
        i = fieldId;
        d.put(i, e.dataPosition());

        E(0); // length placeholder, filled in by a()
        E(fieldId); // field id
    }

    @Override
    public boolean g() {
        return e.readInt() != 0;
    }

    @Override
    public void y(boolean val) {
        e.writeInt(val ? 1 : 0);
    }

    @Override
    public byte[] i() {

        int size = e.readInt();
        // A negative length means null, matching the -1 written by A.
        if (size < 0) {
            return null;
        }

        byte[] buf = new byte[size];
        e.readByteArray(buf);
        return buf;
    }

    @Override
    public void A(byte[] b) {

        if (b != null) {
            e.writeInt(b.length);
            e.writeByteArray(b);
        } else {
            e.writeInt(-1);
        }
    }

    @Override
    public CharSequence k() {

        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(e);
    }

    @Override
    public void C(CharSequence val) {

        TextUtils.writeToParcel(val, e, 0);
    }

    @Override
    public int o() {

        return e.readInt();
    }

    @Override
    public void E(int val) {

        e.writeInt(val);
    }

    @Override
    public <T extends Parcelable> T q() {

        return e.readParcelable(c_2.class.getClassLoader());
    }

    @Override
    public void G(Parcelable val) {

        e.writeParcelable(val, 0);
    }

    @Override
    public String s() {

        return e.readString();
    }

    @Override
    public void I(String val) {

        e.writeString(val);
    }

    // Skips forward over fields until the given id is reached or passed.
    @Override
    public boolean m(int fieldId) {

        // Walks the field headers, moving j by each stored length, until the wanted id is current.
        // Ids compare as decimal strings, so asking for 9 while at 10 keeps scanning, because "10"
        // sorts before "9". Past g it returns whether the last header read matched.
        while (j < g) {
            if (k == fieldId) {
                return true;
            } else if (String.valueOf(k).compareTo(String.valueOf(fieldId)) > 0) {
                return false;
            } else {

                e.setDataPosition(j);

                int size = e.readInt();
                k = e.readInt();
                j += size;
            }
        }

        return k == fieldId;
    }
}
