/*
 * Maps the barcode's bounding box from image to view coordinates through the overlay, outlines it
 * in green and writes its raw value in white just above the box's top-left corner.
 */
package com.ralderix.vinscanner.barcodescanner;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.ralderix.vinscanner.GraphicOverlay;
import com.ralderix.vinscanner.v1.BarcodeResult;

/** Outlines a detected barcode and writes its value above it. */
public class BarcodeGraphic extends GraphicOverlay.Graphic {
    private static final float TEXT_SIZE = 54f;
    private final BarcodeResult barcode;
    private final Paint rectPaint = new Paint();
    private final Paint textPaint = new Paint();

    public BarcodeGraphic(GraphicOverlay overlay, BarcodeResult barcode) {
        super(overlay);
        this.barcode = barcode;
        rectPaint.setColor(Color.GREEN);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(4f);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(TEXT_SIZE);
    }

    @Override
    public void draw(Canvas canvas) {
        // A new RectF, so mapping the corners leaves the result's own position untouched.
        RectF rect = new RectF(barcode.getPosition());
        float left = translateX(rect.left);
        float right = translateX(rect.right);
        // Keeps left no greater than right whichever way translateX maps x, so drawRect and the
        // text anchor get an ordered box.
        rect.left = Math.min(left, right);
        rect.right = Math.max(left, right);
        rect.top = translateY(rect.top);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, rectPaint);
        // The baseline sits a quarter of the text size above the box (13.5 px for 54 px text), so
        // the letters clear the outline.
        canvas.drawText(barcode.getRawValue(), rect.left, rect.top - TEXT_SIZE / 4, textPaint);
    }
}
