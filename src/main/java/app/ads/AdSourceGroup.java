/*
 * Presents several full-screen sources as one, walking them in index order with wrap-around.
 * Loading tries sources one after another until one loads. Showing picks the first ready source
 * and, on failure, moves to the next ready one. The recursive walkers loadAt and showAt carry the
 * index they started from, so each pass stops after one lap.
 */
package app.ads;

import android.app.Activity;

/**
 * Loads and shows across several FullScreenAdSource sources, taking the first that succeeds.
 */
public class AdSourceGroup implements FullScreenAdSource {
    public FullScreenAdSource[] sources;

    /**
     * Passing null or no sources throws NullPointerException, so every index walk below can assume
     * at least one source.
     */
    public AdSourceGroup(FullScreenAdSource... sources) {
        if (sources == null || sources.length == 0) {
            throw null;
        }

        this.sources = sources;
    }

    @Override
    public void load(String tag, ShowCallback onLoad) {
        // nextIndex(-1) is 0, so loading always begins with the first source.
        int index = nextIndex(-1);

        loadAt(tag, index, index, onLoad);
    }

    @Override
    public boolean isReady() {
        for (FullScreenAdSource source : sources) {
            if (source.isReady()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void show(String tag, Activity activity, LoadCallback onLoad) {
        // The search for a ready source also starts at index 0.
        int index = findReadyIndex(-1);

        if (index == -1) {
            if (onLoad != null) {
                onLoad.onResult(false);
            }
        } else {
            showAt(index, index, activity, tag, onLoad);
        }
    }

    // first ready source after the given index, wrapping around; -1 if none is ready
    public final int findReadyIndex(int index) {
        int start = nextIndex(index);
        int candidate = start;

        do {
            if (sources[candidate].isReady()) {
                return candidate;
            }

            candidate = nextIndex(candidate);
        } while (candidate != start);

        return -1;
    }


    public boolean isFirstReady() {
        return sources[0].isReady();
    }

    /**
     * Starts a load on every source that is not yet ready, all at once and without waiting for
     * results.
     */
    public void load(String tag) {
        for (FullScreenAdSource source : sources) {
            if (!source.isReady()) {
                source.load(tag, null);
            }
        }
    }

    public final void loadAt(final String tag, final int index, final int startIndex, final ShowCallback onLoad) {
        // A source that is already ready counts as loaded without a new request.
        if (sources[index].isReady()) {
            if (onLoad != null) {
                onLoad.onResult(true);
            }

            return;
        }

        sources[index].load(tag, new ShowCallback() {
            @Override
            public void onResult(boolean loaded) {
                // Example with three sources and startIndex 0: failures at 0 and 1 move on to 1
                // and 2. A failure at 2 wraps to 0, which equals startIndex, so the call reports
                // false.
                if (!loaded) {
                    int nextIndex = nextIndex(index);

                    if (nextIndex != startIndex) {
                        loadAt(tag, nextIndex, startIndex, onLoad);
                    } else {
                        if (onLoad != null) {
                            onLoad.onResult(false);
                        }
                    }
                } else if (onLoad != null) {
                    onLoad.onResult(true);
                }
            }
        });
    }

    public final void showAt(final int index, final int startIndex, final Activity activity, final String tag, final LoadCallback onLoad) {
        FullScreenAdSource source = sources[index];

        source.show(tag, activity, new LoadCallback() {
            @Override
            public void onResult(boolean shown) {
                if (shown) {
                    if (onLoad != null) {
                        onLoad.onResult(true);
                    }
                } else {
                    // Example with three sources started at 1: a failure at 1 that finds source 2
                    // ready gives offsets 1 and 0, so source 2 is tried. If source 2 then fails
                    // and only source 1 is ready, the offsets are 0 and 1, and the call ends with
                    // false.
                    int nextIndex = findReadyIndex(index);

                    // Also stops when the search comes back to the first source tried or to one
                    // already tried, so each ready source gets at most one show per call.
                    if (nextIndex == -1 || (nextIndex - startIndex + sources.length) % sources.length
                            <= (index - startIndex + sources.length) % sources.length) {
                        if (onLoad != null) {
                            onLoad.onResult(false);
                        }

                        return;
                    }

                    showAt(nextIndex, startIndex, activity, tag, onLoad);
                }
            }
        });

    }

    /**
     * Steps to the following index and back to 0 after the last, e.g. from 2 to 0 with three
     * sources.
     */
    public final int nextIndex(int index) {
        int next = index + 1;

        if (next == sources.length) {
            next = 0;
        }

        return next;
    }
}
