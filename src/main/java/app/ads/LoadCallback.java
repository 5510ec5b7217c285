/*
 * Boolean result callback; AdSourceGroup passes it to show to report whether an ad appeared.
 */
package app.ads;

public interface LoadCallback {
    public void onResult(boolean loaded);
}
