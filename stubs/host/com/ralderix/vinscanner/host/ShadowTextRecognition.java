// Stand-in for ML Kit's on-device text recognizer (native, cannot run on this JVM): a Robolectric
// shadow of TextRecognition.getClient returning a recognizer that runs Debian's tesseract-ocr
// (the `tesseract` binary) on the image and returns its words as ML Kit Text: blocks, lines and
// elements with their boxes.
package com.ralderix.vinscanner.host;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

@Implements(TextRecognition.class)
public class ShadowTextRecognition {

    @Implementation
    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        // The options argument is ignored, so every call gets a new recognizer that runs
        // Tesseract; ML Kit instead builds a recognizer for the script the options name, such as
        // Latin or Chinese.
        return new Recognizer();
    }

    static final class Recognizer extends Engine<Text> implements TextRecognizer {
        @Override
        public int getDetectorType() {
            return TYPE_TEXT_RECOGNITION;
        }

        @Override
        Text recognize(BufferedImage image) throws Exception {
            File file = File.createTempFile("ocr", ".png");
            try {
                ImageIO.write(image, "png", file);
                Process tesseract = new ProcessBuilder("tesseract", file.getPath(), "stdout", "tsv")
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                List<String[]> words = new ArrayList<>();
                try (BufferedReader tsv = new BufferedReader(
                        new InputStreamReader(tesseract.getInputStream(), StandardCharsets.UTF_8))) {
                    tsv.readLine();
                    for (String row; (row = tsv.readLine()) != null; ) {
                        String[] cells = row.split("\t", 12);
                        if (cells.length == 12 && cells[0].equals("5") && !cells[11].isBlank()) {
                            words.add(cells);
                        }
                    }
                }
                if (tesseract.waitFor() != 0) {
                    throw new IllegalStateException("tesseract failed: " + tesseract.exitValue());
                }
                return toText(words);
            } finally {
                file.delete();
            }
        }
    }

    /** Tesseract's words (TSV rows of level 5), grouped by block and by line as ML Kit does. */
    static Text toText(List<String[]> words) {
        Map<String, Map<String, List<Text.Element>>> blocks = new LinkedHashMap<>();
        for (String[] cells : words) {
            int left = Integer.parseInt(cells[6]);
            int top = Integer.parseInt(cells[7]);
            Rect box = new Rect(left, top, left + Integer.parseInt(cells[8]), top + Integer.parseInt(cells[9]));
            Text.Element element = new Text.Element(cells[11].trim(), box, corners(box), "und", null, 0f,
                    Float.parseFloat(cells[10]) / 100f, new ArrayList<>());
            blocks.computeIfAbsent(cells[2], key -> new LinkedHashMap<>())
                    .computeIfAbsent(cells[3] + "." + cells[4], key -> new ArrayList<>()).add(element);
        }
        List<Text.TextBlock> textBlocks = new ArrayList<>();
        List<String> blockTexts = new ArrayList<>();
        for (Map<String, List<Text.Element>> block : blocks.values()) {
            List<Text.Line> lines = new ArrayList<>();
            List<String> lineTexts = new ArrayList<>();
            Rect blockBox = null;
            for (List<Text.Element> elements : block.values()) {
                Rect lineBox = null;
                List<String> texts = new ArrayList<>();
                for (Text.Element element : elements) {
                    lineBox = union(lineBox, element.getBoundingBox());
                    texts.add(element.getText());
                }
                String lineText = String.join(" ", texts);
                // Every element, line and block is given the language "und" here rather than a
                // detected one. Each line also has a fixed angle of 0 and a fixed confidence of 1;
                // only an element's confidence is measured, as Tesseract's 0–100 score divided by
                // 100.
                lines.add(new Text.Line(lineText, lineBox, corners(lineBox), "und", null, elements, 0f, 1f));
                lineTexts.add(lineText);
                blockBox = union(blockBox, lineBox);
            }
            String blockText = String.join("\n", lineTexts);
            textBlocks.add(new Text.TextBlock(blockText, blockBox, corners(blockBox), "und", null, lines));
            blockTexts.add(blockText);
        }
        return new Text(String.join("\n", blockTexts), textBlocks);
    }

    private static Rect union(Rect a, Rect b) {
        Rect union = new Rect(b);
        if (a != null) {
            union.union(a);
        }
        return union;
    }

    private static List<Point> corners(Rect box) {
        return Arrays.asList(new Point(box.left, box.top), new Point(box.right, box.top),
                new Point(box.right, box.bottom), new Point(box.left, box.bottom));
    }
}
