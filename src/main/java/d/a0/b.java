package d.a0;

import android.os.Parcelable;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

/**
 * Base of the versioned parcel c_2: the shared reflection caches and the members it overrides.
 */
public abstract class b {
    public final ArrayMap<String, Method> a;
    public final ArrayMap<String, Method> b;
    public final ArrayMap<String, Class> c;

    public b(ArrayMap<String, Method> readCache, ArrayMap<String, Method> writeCache, ArrayMap<String, Class> classCache) {
        a = readCache;
        b = writeCache;
        c = classCache;
    }

    public abstract b b();

    public abstract void a();

    public abstract void w(int fieldId);

    public abstract boolean g();

    public abstract void y(boolean val);

    public abstract byte[] i();

    public abstract void A(byte[] b);

    public abstract CharSequence k();

    public abstract void C(CharSequence val);

    public abstract int o();

    public abstract void E(int val);

    public abstract <T extends Parcelable> T q();

    public abstract void G(Parcelable val);

    public abstract String s();

    public abstract void I(String val);

    public abstract boolean m(int fieldId);
}
