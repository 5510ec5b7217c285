/*
 * Boolean result callback; the ad sources pass it to load to report whether loading succeeded.
 */
package app.ads;

public interface ShowCallback {
    public void onResult(boolean shown);
}
