/*
 * Starts three ad providers at construction and tracks which of them have called back, marking the
 * manager initialized once the completion rule in initProviders is met. runWhenLoaded parks work
 * that arrives before that point in pendingTasks, and initProviders runs that list once and then
 * drops it. Each phase keeps one flag per provider in a boolean array. Each provider callback sets
 * its own slot under a lock on that array and then re-evaluates the rule. Readiness queries go to
 * a separate ReadinessChecker.
 */
package app.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import app.ads.admob.AdmobInitializer;
import app.ads.ironsource.IronInterstitialInit;
import app.ads.pangle.PangleInit;

import java.util.ArrayList;

public class AdManager {
    public boolean adsEnabled;
    public ArrayList<Runnable> pendingTasks;
    public boolean initialized;
    public ReadinessChecker readinessChecker;
    public AdProvider[] providers;
    /**
     * Only compared with zero: when it is zero or less, unfilled slots never hold back completion.
     */
    public int requiredCount;

    /**
     * Creates the queue on first use. initProviders sets it back to null after draining, so a
     * later call starts a fresh list.
     */
    public final void addPendingTask(Runnable task) {
        if (pendingTasks == null) {
            pendingTasks = new ArrayList<Runnable>(2);
        }

        pendingTasks.add(task);
    }

    public boolean isReady() {
        return readinessChecker.isReady();
    }

    /**
     * Asks every provider to prepare for the activity. With ads enabled and requiredCount
     * positive, onLoaded runs once each provider has reported back; with requiredCount zero or
     * less it runs at every callback instead. With ads disabled it never runs.
     */
    public void runWhenLoaded(final Activity activity, final Runnable onLoaded) {
        final AdProvider[] providerArray = providers;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // A fresh flag array on each run, so each call waits for its own set of prepare
                // callbacks.
                final boolean[] loaded = new boolean[providerArray.length];
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        boolean finished = adsEnabled;

                        for (boolean l : loaded) {
                            if (!l && requiredCount > 0) {
                                finished = false;

                                break;
                            }
                        }

                        if (finished) {
                            onLoaded.run();
                        }
                    }
                };

                for (int i = 0; i < providerArray.length; i++) {
                    final int index = i;

                    providerArray[i].prepare(activity, new Runnable() {
                        @Override
                        public void run() {
                            // The slot write and the check happen under one lock, so with
                            // requiredCount positive only the callback that fills the last slot
                            // sees every flag set, even when providers report on different
                            // threads.
                            synchronized (loaded) {
                                loaded[index] = true;

                                runnable.run();
                            }
                        }
                    });
                }
            }
        };

        // tasks requested before the providers finished initializing run later
        if (!initialized) {
            addPendingTask(task);
        } else {
            task.run();
        }
    }

    /**
     * Example: with ads enabled and requiredCount 1, three providers reporting one after another
     * complete initialization on the third callback. With ads disabled, the first callback
     * completes it while other slots are still empty, but a check that finds every slot filled
     * does not.
     */
    public void initProviders(Context app) {
        final AdProvider[] providerArray = providers;
        final boolean[] loaded = new boolean[providerArray.length];
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean finished = adsEnabled;

                for (boolean l : loaded) {
                    if (!l && requiredCount > 0) {
                        // with ads disabled, unfinished providers don't block initialization
                        finished = !adsEnabled;

                        break;
                    }
                }

                if (finished) {
                    initialized = true;

                    // Pending tasks run inside the provider callback while the lock on the flag
                    // array is still held. Nulling the list afterward keeps later callbacks from
                    // running them again.
                    if (pendingTasks != null) {
                        for (Runnable task : pendingTasks) {
                            task.run();
                        }

                        pendingTasks = null;
                    }
                }
            }
        };

        for (int i = 0; i < providerArray.length; i++) {
            final int index = i;

            providerArray[i].init(app, new Runnable() {
                @Override
                public void run() {
                    synchronized (loaded) {
                        loaded[index] = true;

                        runnable.run();
                    }
                }
            });
        }
    }

    /**
     * requiredCount and adsEnabled are set before initProviders because a provider that calls back
     * synchronously, as the base AdProvider does, evaluates them immediately.
     */
    public AdManager(int required, boolean disableAds, Application app) {
        providers = new AdProvider[3];
        providers[0] = new AdmobInitializer();
        providers[1] = new PangleInit();
        providers[2] = new IronInterstitialInit();
        requiredCount = required;
        adsEnabled = !disableAds;

        readinessChecker = new ReadinessChecker(app);

        initProviders(app);
    }
}
