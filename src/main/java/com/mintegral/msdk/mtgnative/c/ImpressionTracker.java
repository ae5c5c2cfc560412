/*
 * Reports which of a list of views are on screen, through the a_3 callback. The constructor queues
 * one check right away and builds a pre-draw listener that queues another check each time the
 * watched view tree is about to draw; a(View) attaches that listener to the tree of an owner view
 * found through f.a. Each check runs 100 ms after posting, splits the views by the 40% area rule,
 * and hands the seen ones to the callback. As soon as one check finds any view seen, a() detaches
 * the listener and drops the callback and the views, so tracking ends after that report.
 */
package com.mintegral.msdk.mtgnative.c;

import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;

import com.mintegral.msdk.base.utils.g;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class ImpressionTracker {
    /**
     * Gets the seen views on every check, including when none are seen; a() sets it to null.
     */
    private a_3 impressionCallback;
    private Handler handler;
    private List<View> views;
    private boolean isCheckPosted;
    /**
     * Stays null if building it threw, and then a(View) registers nothing.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener = null;
    /**
     * Weak so the tracker does not keep the view tree alive; a() uses it to remove the listener
     * from the same observer it was added to.
     */
    private WeakReference<ViewTreeObserver> observerReference;

    public ImpressionTracker(List<View> views, a_3 impressionCallback, Handler handler) {
        this.impressionCallback = impressionCallback;
        this.handler = handler;
        this.views = views;
        try {
            // Queued before any listener is attached, so views already on screen are checked
            // without waiting for a draw pass.
            postImpressionCheck();
        } catch (Throwable ex) {
            g.c("ImpressionTracker", ex.getMessage(), ex);
        }
        try {
            preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                public final boolean onPreDraw() {
                    postImpressionCheck();
                    return true;
                }
            };
        } catch (Throwable ex) {
            g.c("ImpressionTracker", ex.getMessage(), ex);
        }
    }

    private void postImpressionCheck() {
        if (isCheckPosted) {
            return;
        }

        if (handler != null) {
            handler.postDelayed(new Runnable() {
                public final void run() {
                    // Cleared first so a draw during or after this check can queue the next one.
                    isCheckPosted = false;
                    if (views != null && views.size() > 0) {
                        try {
                            ArrayList<View> impressionList = new ArrayList<>();
                            ArrayList<View> noImpressionList = new ArrayList<>();
                            for (int i = 0; i < views.size(); i++) {
                                View view = views.get(i);
                                boolean isVisible;
                                // counted as seen when more than 40% of the view's area is on screen
                                if (view != null && view.getVisibility() == View.VISIBLE) {
                                    Rect rect = new Rect();
                                    if (view.getGlobalVisibleRect(rect)) {
                                        // Both products are computed in int before widening.
                                        // Example: a 200x100 view has total 20000 and threshold
                                        // 8000; a visible rect of 200x50 (10000) counts as seen,
                                        // while 200x40 (8000) does not, since the test is strictly
                                        // greater.
                                        long visibleArea = rect.height() * rect.width();
                                        long totalArea = view.getHeight() * view.getWidth();
                                        // The totalArea check keeps a zero-size view from counting
                                        // as seen.
                                        if (totalArea > 0L && visibleArea > 0.4D * totalArea) {
                                            isVisible = true;
                                        } else {
                                            isVisible = false;
                                        }
                                    } else {
                                        isVisible = false;
                                    }
                                } else {
                                    isVisible = false;
                                }

                                if (isVisible) {
                                    impressionList.add(view);
                                } else {
                                    noImpressionList.add(view);
                                }
                            }
                            if (impressionCallback != null) {
                                impressionCallback.a(impressionList);
                            }
                            if (impressionList.size() > 0) {
                                // With no view seen the listener stays attached, so the next
                                // pre-draw queues another check.
                                a();
                            }
                            // The list is cleared right after the callback returns, so a callback
                            // that keeps the reference later sees it empty.
                            impressionList.clear();
                            noImpressionList.clear();
                        } catch (Exception e) {
                            // Any failure drops this check; the flag is already clear, so later
                            // draws can still queue one.
                            return;
                        }
                    }
                }
            }, 100);
        }
        // Set after posting so pre-draw callbacks within the 100 ms delay don't queue duplicates.
        isCheckPosted = true;
    }

    /**
     * Finds the owner through f.a, starting from the given view or, when that is null, from the
     * first tracked view for which f.a gives a non-null result, then adds the pre-draw listener to
     * the owner's tree.
     */
    public final void a(View view) {
        View owner = null;
        if (view != null) {
            owner = f.a(view.getContext(), view);
        } else {
            if (this.views != null && this.views.size() > 0) {
                for (int index = 0; index < this.views.size(); ++index) {
                    View viewTemp = this.views.get(index);
                    if (viewTemp != null) {
                        owner = f.a(viewTemp.getContext(), viewTemp);
                        if (owner != null) {
                            break;
                        }
                    }
                }
            }
        }

        if (owner == null) {
            return;
        }
        ViewTreeObserver viewTreeObserver = owner.getViewTreeObserver();
        if (viewTreeObserver != null && !viewTreeObserver.isAlive()) {
            return;
        }
        // Kept so a() removes the listener from this observer and not from one fetched later.
        observerReference = new WeakReference<>(viewTreeObserver);
        if (preDrawListener != null) {
            viewTreeObserver.addOnPreDrawListener(preDrawListener);
        }
    }

    /**
     * Ends tracking: after it, a queued check sees null views and does nothing. The list passed to
     * the constructor is stored as is, so clearing it here also empties the caller's list.
     */
    public final void a() {
        try {
            isCheckPosted = false;
            if (observerReference != null && observerReference.get() != null) {
                ViewTreeObserver observer = observerReference.get();
                if (observer != null && observer.isAlive()) {
                    observer.removeOnPreDrawListener(preDrawListener);
                }
                observerReference.clear();
            }
            impressionCallback = null;
            preDrawListener = null;
            if (views != null) {
                views.clear();
            }
            views = null;
        } catch (Throwable ex) {
        }
    }

    public interface a_3 {
        void a(ArrayList<View> impressions);
    }
}
