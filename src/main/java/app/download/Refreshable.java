/*
 * Single-method interface for types offering a no-argument refresh call.
 */
package app.download;

public interface Refreshable {
    void refresh();
}
