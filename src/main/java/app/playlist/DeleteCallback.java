package app.playlist;

public interface DeleteCallback {
    void onStart();

    void onSuccess();

    void onFailure();
}
