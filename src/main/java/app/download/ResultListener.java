package app.download;

/**
 * Host of a purchase dialog: told true when the dialog attaches and false when it is dismissed
 * (WebViewActivity shows its mask meanwhile).
 */
public interface ResultListener {
    void onResult(boolean success);
}
