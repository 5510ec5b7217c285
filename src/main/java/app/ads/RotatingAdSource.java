/*
 * Tries its sources one at a time in index order until one loads, reporting failure only after a
 * full lap; destroy passes to every source.
 */
package app.ads;

public class RotatingAdSource implements AdSource {
    public AdSource[] sources;

    public RotatingAdSource(AdSource... sources) {
        this.sources = sources;
    }

    @Override
    public void load(ShowCallback onLoad) {
        // Always starts at index 0, so at least one source is needed.
        int i = nextIndex(-1);

        loadFrom(i, i, onLoad);
    }

    public final void loadFrom(final int start, final int retryStart, final ShowCallback onLoad) {
        sources[start].load(new ShowCallback() {
            @Override
            public void onResult(boolean loaded) {
                if (!loaded) {
                    int next = nextIndex(start);

                    // Example with three sources: failures at 0, 1 and 2 wrap back to 0, which
                    // equals retryStart, so the call reports false.
                    if (next != retryStart) {
                        loadFrom(next, retryStart, onLoad);
                    } else if (onLoad != null) {
                        onLoad.onResult(false);
                    }
                } else if (onLoad != null) {
                    onLoad.onResult(true);
                }
            }
        });
    }

    @Override
    public void destroy() {
        for (AdSource source : sources) {
            source.destroy();
        }
    }

    public final int nextIndex(int index) {
        int count = sources.length;

        if (++index >= count) {
            index = 0;
        }

        return index;
    }
}
