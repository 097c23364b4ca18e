/*
 * Stand-in for ML Kit vision (com.google.mlkit), which no registry here serves: the public names
 * and members that the app calls. The text is read by Debian's tesseract-ocr program with its
 * English data.
 */
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Reads the Latin text of an image: blocks are the paragraphs, lines their lines. */
public final class TextRecognizer implements Closeable {
    TextRecognizer() {
    }

    public Task<Text> process(InputImage image) {
        try {
            String text = TessBaseAPI.readText(image.getImageInternal(), List.of("-l", "eng")).trim();
            List<Text.TextBlock> blocks = new ArrayList<>();
            for (String paragraph : text.split("\\n\\s*\\n")) {
                List<Text.Line> lines = new ArrayList<>();
                for (String line : paragraph.split("\\n")) {
                    // Lines get a null bounding box here, unlike ML Kit, which gives each
                    // recognized line a Rect; the task is also already complete when returned.
                    if (!line.trim().isEmpty()) lines.add(new Text.Line(line.trim(), null));
                }
                if (!lines.isEmpty()) blocks.add(new Text.TextBlock(lines));
            }
            return Tasks.forResult(new Text(text, blocks));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    @Override
    public void close() {
    }
}
