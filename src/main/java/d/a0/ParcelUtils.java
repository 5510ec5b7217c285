package d.a0;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.versionedparcelable.ParcelImpl;
import androidx.versionedparcelable.VersionedParcelable;

public class ParcelUtils {

    // 버전이 상향된 파셀 객채를 읽는다.
    public static <T extends VersionedParcelable> T fromParcelable(Parcelable parcelable) {

        // Only ParcelImpl is accepted; any other Parcelable, including null, throws
        // IllegalArgumentException.
        if (!(parcelable instanceof ParcelImpl)) {

            throw new IllegalArgumentException("Invalid parcel");
        }

        ParcelImpl parcel = (ParcelImpl) parcelable;

        return parcel.getVersionedParcel();
    }

    // 번들로부터 파셀을 읽어들인 다음 fromParcelable 메소드를 호출하여 파셀 객체를 리턴한다.
    // 실패하면 NULL을 리턴한다.
    public static <T extends VersionedParcelable> T getVersionedParcelable(Bundle bundle, String name)
    {
        try {

            Bundle item = bundle.getParcelable(name);
            if (item == null) {
                return null;
            }

            // set class-loader "before" getParcelable call
            item.setClassLoader(ParcelUtils.class.getClassLoader());

            // The parcel sits in a nested Bundle under key "a"; any RuntimeException, including
            // the one from fromParcelable, yields null.
            return fromParcelable(item.getParcelable("a"));

        } catch (RuntimeException ignored) {
        }

        return null;
    }
}
