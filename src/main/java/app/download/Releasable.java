/*
 * Single-method interface for types offering a no-argument release call.
 */
package app.download;

public interface Releasable {
    void release();
}
