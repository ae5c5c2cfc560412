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
    private a_3 d;
    private Handler e;
    private List<android.view.View> b;
    private boolean f_3;
    private ViewTreeObserver.OnPreDrawListener c = null;
    private WeakReference<ViewTreeObserver> a;

    public ImpressionTracker(List<android.view.View> views, a_3 impressionCallback, Handler handler) {
        this.d = impressionCallback;
        this.e = handler;
        this.b = views;
        try {
            b();
        } catch (Throwable ex) {
            g.c("ImpressionTracker", ex.getMessage(), ex);
        }
        try {
            c = new ViewTreeObserver.OnPreDrawListener() {
                public final boolean onPreDraw() {
                    b();
                    return true;
                }
            };
        } catch (Throwable ex) {
            g.c("ImpressionTracker", ex.getMessage(), ex);
        }
    }

    private void b() {
        if (f_3) {
            return;
        }

        if (e != null) {
            e.postDelayed(new Runnable() {
                public final void run() {
                    f_3 = false;
                    if (b != null && b.size() > 0) {
                        try {
                            ArrayList impressionList = new ArrayList();
                            ArrayList noImpressionList = new ArrayList();
                            for (int i = 0; i < b.size(); i++) {
                                View view = b.get(i);
                                boolean isVisible;
                                // counted as seen when more than 40% of the view's area is on screen
                                if (view != null && view.getVisibility() == 0) {
                                    Rect rect = new Rect();
                                    if (view.getGlobalVisibleRect(rect)) {
                                        long visibleArea = rect.height() * rect.width();
                                        long totalArea = view.getHeight() * view.getWidth();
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
                            if (d != null) {
                                d.a(impressionList);
                            }
                            if (impressionList.size() > 0) {
                                a();
                            }
                            impressionList.clear();
                            noImpressionList.clear();
                        } catch (Exception e) {
                            return;
                        }
                    }
                }
            }, 100);
        }
        f_3 = true;
    }

    public final void a(View view) {
        View objOwner = null;
        android.view.View viewResult;
        if (view != null) {
            viewResult = f.a(view.getContext(), view);
            objOwner = viewResult;
        } else {
            if (this.b != null && this.b.size() > 0) {
                objOwner = null;
                for (int index = 0; index < this.b.size(); ++index) {
                    android.view.View viewTemp = this.b.get(index);
                    if (viewTemp != null) {
                        viewResult = f.a(viewTemp.getContext(), viewTemp);
                        objOwner = viewResult;
                        if (viewResult != null) {
                            break;
                        }
                    }
                }
            }
        }

        if (objOwner == null) {
            return;
        }
        ViewTreeObserver viewTreeObserver = objOwner.getViewTreeObserver();
        if (viewTreeObserver != null && !viewTreeObserver.isAlive()) {
            return;
        }
        a = new WeakReference(viewTreeObserver);
        if (c != null) {
            viewTreeObserver.addOnPreDrawListener(c);
        }
    }

    public final void a() {
        try {
            f_3 = false;
            if (a != null && a.get() != null) {
                Object obj = a.get();
                if (obj != null && ((ViewTreeObserver) obj).isAlive()) {
                    ((ViewTreeObserver) obj).removeOnPreDrawListener(c);
                }
                a.clear();
            }
            d = null;
            c = null;
            if (b != null) {
                b.clear();
            }
            b = null;
        } catch (Throwable ex) {
        }
    }

    public interface a_3 {
        void a(ArrayList<View> impressions);
    }
}
