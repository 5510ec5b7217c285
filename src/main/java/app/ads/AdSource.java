/*
 * Ad source that loads asynchronously, reports success through a ShowCallback, and can be
 * destroyed.
 */
package app.ads;

public interface AdSource {
    public void load(ShowCallback onLoad);

    public void destroy();
}
