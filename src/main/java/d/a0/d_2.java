package d.a0;

import androidx.versionedparcelable.VersionedParcelable;

/**
 * A versioned parcelable object, as read by a.
 */
public interface d_2 extends VersionedParcelable {
}
