/*
 * Abstract base of a versioned parcel: it holds three reflection caches and declares the field
 * framing and typed read and write operations that a subclass implements. In VersionedParcelParcel
 * a field is written after setOutputField(id) and closed by closeField, and it is found again on
 * read through readField(id).
 */
package d.a0;

import android.os.Parcelable;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

/**
 * Base of the versioned parcel VersionedParcelParcel: the shared reflection caches and the members it overrides.
 */
public abstract class VersionedParcel {
    /**
     * The caches are final and shared by reference, so a sub-parcel built from them fills the same
     * maps.
     */
    public final ArrayMap<String, Method> readCache;
    public final ArrayMap<String, Method> writeCache;
    public final ArrayMap<String, Class> classCache;

    public VersionedParcel(ArrayMap<String, Method> readCache, ArrayMap<String, Method> writeCache, ArrayMap<String, Class> classCache) {
        this.readCache = readCache;
        this.writeCache = writeCache;
        this.classCache = classCache;
    }

    public abstract VersionedParcel createSubParcel();

    public abstract void closeField();

    public abstract void setOutputField(int fieldId);

    public abstract boolean readBoolean();

    public abstract void writeBoolean(boolean val);

    public abstract byte[] readByteArray();

    public abstract void writeByteArray(byte[] b);

    public abstract CharSequence readCharSequence();

    public abstract void writeCharSequence(CharSequence val);

    public abstract int readInt();

    public abstract void writeInt(int val);

    public abstract <T extends Parcelable> T readParcelable();

    public abstract void writeParcelable(Parcelable val);

    public abstract String readString();

    public abstract void writeString(String val);

    /**
     * Returns whether the field with this id was found; the shown subclass only scans forward, so
     * fields must be asked for in the order they were written.
     */
    public abstract boolean readField(int fieldId);
}
