/*
 * Encodes the fixed VIN as a Code 39 barcode and paints it pixel by pixel, black where a matrix
 * bit is set and white elsewhere, into an RGB PNG temp file removed when the JVM exits; the scan
 * tests and the camera.image setting read its path.
 */
package com.syledex;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code39Writer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Test images: a Code 39 barcode holding a VIN, written as a PNG file. */
final class Barcodes {
    static final String VIN = "1HGCM82633A004352";

    private Barcodes() {
    }

    static File vinPng() throws IOException {
        BitMatrix matrix = new Code39Writer().encode(VIN, BarcodeFormat.CODE_39, 640, 240);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        File file = File.createTempFile("vin", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file;
    }
}
