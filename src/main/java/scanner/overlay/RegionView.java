/*
 * Draws a region given as percentages of the view: everything outside a rounded rectangle is
 * filled with the fill colour, then the rectangle's border is stroked on top. The rect and
 * appearance are set from outside and converted to pixels on each draw, so a change in view size
 * is followed. A null rect or no display draws nothing.
 */
package scanner.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import com.syledex.Syledex;

class RegionView extends View {

    private final Point topLeft;
    private final Point topRight;
    private final Point bottomRight;
    private final Point bottomLeft;
    private final Paint strokePaint;
    private final Path clipPath;
    private final Paint fillPaint;
    /**
     * Left, top, width and height as percentages of the view size, 0 to 100; null disables
     * drawing.
     */
    private Syledex.BKRect rect;
    private float cornerRadius;

    RegionView(ViewGroup container) {
        super(container.getContext());
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.topLeft = new Point();
        this.topRight = new Point();
        this.bottomRight = new Point();
        this.bottomLeft = new Point();
        this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.strokePaint.setStyle(Paint.Style.STROKE);

        // create mask from path for rounded region mask
        this.clipPath = new Path();
        this.clipPath.setFillType(Path.FillType.WINDING);

        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fillPaint.setStyle(Paint.Style.FILL);
    }

    float getStrokeWidth() {
        return strokePaint.getStrokeWidth();
    }

    int getFillColor() {
        return fillPaint.getColor();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDisplay() == null || this.rect == null) {
            return;
        }
        // scale coords to screen position
        final int sw = getWidth();
        final int sh = getHeight();
        // With left 10 and width 80 on a view 1000 wide, the edges fall at x 100 and 900; top 25
        // and height 50 on a view 2000 tall give y 500 and 1500.
        this.topLeft.x = Math.round(rect.left / 100f * sw);
        this.topLeft.y = Math.round(rect.top / 100f * sh);
        this.topRight.x = Math.round((rect.left + rect.width) / 100f * sw);
        this.topRight.y = Math.round(rect.top / 100f * sh);
        this.bottomRight.x = Math.round((rect.left + rect.width) / 100f * sw);
        this.bottomRight.y = Math.round((rect.top + rect.height) / 100f * sh);
        this.bottomLeft.x = Math.round(rect.left / 100f * sw);
        this.bottomLeft.y = Math.round((rect.top + rect.height) / 100f * sh);

        drawMask(canvas);
        // Drawn after the mask so the border stays visible over the fill edge.
        canvas.drawRoundRect(this.topLeft.x, this.topLeft.y, this.bottomRight.x, this.bottomRight.y, cornerRadius, cornerRadius, strokePaint);
    }

    /**
     * Does not invalidate; the caller must ask for a redraw for the new look to appear.
     */
    void setAppearance(int strokeColor, float strokeWidth, int fillColor, float cornerRadius) {
        strokePaint.setColor(strokeColor);
        strokePaint.setStrokeWidth(strokeWidth);
        fillPaint.setColor(fillColor);
        this.cornerRadius = cornerRadius;
    }

    int getStrokeColor() {
        return strokePaint.getColor();
    }

    /**
     * The full-view rectangle runs clockwise and the rounded hole counter-clockwise; under the
     * winding fill rule their windings cancel inside the hole, so only the area outside the region
     * is filled.
     */
    private void drawMask(Canvas canvas) {
        this.clipPath.reset();
        this.clipPath.moveTo(0f, 0f);
        this.clipPath.addRect(0f, 0f, getWidth(), getHeight(), Path.Direction.CW);
        this.clipPath.moveTo(this.topLeft.x, this.topLeft.y);
        this.clipPath.addRoundRect(this.topLeft.x, this.topLeft.y, this.bottomRight.x, this.bottomRight.y, cornerRadius, cornerRadius, Path.Direction.CCW);
        canvas.drawPath(this.clipPath, fillPaint);
    }

    /**
     * Does not invalidate, so a new rect is seen only on the next draw.
     */
    void setRect(Syledex.BKRect rect) {
        this.rect = rect;
    }
}
