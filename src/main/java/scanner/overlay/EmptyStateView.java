/*
 * Full-size view that dims everything under it with translucent black and centres one line of
 * white text on it; setText swaps the text and asks for a redraw.
 */
package scanner.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class EmptyStateView extends View {

    private String text = "⚠️ No active barcode types. ⚠️";
    private Paint textPaint;
    private Paint backgroundPaint;

    public EmptyStateView(Context context) {
        super(context);
        initPaints();
    }

    private void initPaints() {
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(50);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        // ARGB colour with alpha 0x4D (77 of 255, about 30 percent opacity) over black.
        backgroundPaint.setColor(0x4D000000);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float x = getWidth() / 2f;
        // Moves the baseline so the glyphs are centred: ascent is negative, so with ascent -40 and
        // descent 10 the baseline sits 15 pixels below the middle.
        float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;

        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);

        canvas.drawText(text, x, y, textPaint);
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }
}
