/*
 * Shows and hides three child views on one container: a barcode location outline, a region mask
 * and an empty-state message. Each change to the view tree is posted to a Handler on the main
 * looper, so it runs on the main thread in the order posted, whichever thread calls. The region's
 * rect and appearance are set at once on the calling thread, before the posted add or invalidate
 * runs. The outline must be added with showOutline before showLocations, or drawLocations finds no
 * display and only notifies the listener.
 */
package scanner.overlay;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import app.tone.AnimationStartListener;

import com.syledex.Syledex;

public class BarcodeOverlay {

    private final ViewGroup container;
    private final LocationOutlineView outline;
    private final RegionView region;
    private final EmptyStateView emptyView;
    /**
     * Bound to the main looper, so tasks posted here run one at a time in the order they were
     * posted.
     */
    private final Handler handler;

    public BarcodeOverlay(ViewGroup container) {
        this.container = container;
        this.outline = new LocationOutlineView(container);
        this.region = new RegionView(container);
        this.emptyView = new EmptyStateView(container.getContext());
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns the colour last set through showRegion or updateRegion, read straight from the
     * region's paint.
     */
    public int getFillColor() {
        return region.getFillColor();
    }

    public void hideOutline() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Cancels a running fade before removal so the animation does not keep its
                // listener running on a detached view.
                outline.clearAnimation();
                container.removeView(outline);
            }
        });
    }

    public void hideEmptyView() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                container.removeView(emptyView);
            }
        });
    }

    public void hideRegion() {
        // Cleared at once rather than in the posted task, so any draw that happens before removal
        // finds no rect and paints nothing.
        region.setRect(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                container.removeView(region);
            }
        });
    }

    public void showOutline() {
        // Nothing is added while the container has no display. The child check runs inside the
        // posted task, after any add or remove posted before it, so the outline is added once.
        if (container.getDisplay() != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (container.indexOfChild(outline) == -1) {
                        container.addView(outline);
                    }
                }
            });
        }
    }

    /**
     * Only the invalidate is posted; the view is not added here, so the change is seen only if
     * showRegion already attached the region.
     */
    public void updateRegion(final Syledex.BKRect rect, final int strokeColor, final float strokeWidth, final int fillColor, final float cornerRadius) {
        region.setRect(rect);
        region.setAppearance(strokeColor, strokeWidth, fillColor, cornerRadius);
        handler.post(new Runnable() {
            @Override
            public void run() {
                region.invalidate();
            }
        });
    }

    public int getStrokeColor() {
        return region.getStrokeColor();
    }

    public float getStrokeWidth() {
        return region.getStrokeWidth();
    }

    /**
     * The path is built on the main thread when the task runs, so the arguments are captured as
     * finals until then.
     */
    public void showLocations(
            final int imageWidth,
            final int imageHeight,
            final int previewWidth,
            final int previewHeight,
            final Syledex.BKLocation[] locations,
            final int strokeColor,
            final float strokeWidth,
            final AnimationStartListener listener
    ) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                outline.drawLocations(imageWidth, imageHeight, previewWidth, previewHeight, locations, strokeColor, strokeWidth, listener);
            }
        });
    }

    public void showRegion(final Syledex.BKRect rect, final int strokeColor, final float strokeWidth, final int fillColor, final float cornerRadius) {
        // The rect and appearance are applied only when the region is not yet a child. Use
        // updateRegion to change a region that is already shown. The posted add checks again, as
        // an earlier call may have posted it too.
        if (container.getDisplay() != null && container.indexOfChild(region) == -1) {
            this.region.setRect(rect);
            this.region.setAppearance(strokeColor, strokeWidth, fillColor, cornerRadius);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (container.indexOfChild(region) == -1) {
                        container.addView(region);
                    }
                }
            });
        }
    }

    /**
     * Unlike showOutline and showRegion, this adds the view even when the container has no
     * display; the check inside the task still prevents a second copy.
     */
    public void showEmptyView() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (container.indexOfChild(emptyView) == -1) {
                    container.addView(emptyView);
                }
            }
        });
    }
}
