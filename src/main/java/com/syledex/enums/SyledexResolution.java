/*
 * Each constant holds a fixed width and height in pixels, and both are 16:9: NORMAL has 720 lines,
 * HIGH has 1080.
 */
package com.syledex.enums;

/**
 * Camera resolution the scanner asks for.
 */
public enum SyledexResolution {
    NORMAL(1280, 720),
    HIGH(1920, 1080);

    private final int width;
    private final int height;

    SyledexResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }
}
