package app.download;

/**
 * Host that downloads need first: isReady() while storage permission is held; otherwise
 * execute(task) asks for it and runs task once it is granted.
 */
public interface TaskRunner {
    boolean isReady();

    void execute(Runnable task);
}
