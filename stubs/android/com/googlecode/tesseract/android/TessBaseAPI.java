/*
 * Stand-in for tess-two's TessBaseAPI, whose native engine can't load on this machine: the public
 * members that the app calls. The text is read by Debian's tesseract-ocr program.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import com.google.mlkit.vision.common.InputImage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class TessBaseAPI {
    public static final class PageSegMode {
        public static final int PSM_SINGLE_LINE = 7;

        private PageSegMode() {
        }
    }

    String dataPath;
    String language;
    int pageSegMode = 3;
    final Map<String, String> variables = new LinkedHashMap<>();
    Bitmap image;

    /** As the engine does: the data path must hold tessdata/&lt;language&gt;.traineddata. */
    public boolean init(String dataPath, String language) {
        this.dataPath = dataPath;
        this.language = language;
        return new File(dataPath, "tessdata/" + language + ".traineddata").isFile();
    }

    /**
     * Always true here, unlike tess-two, which returns false for a variable name the engine
     * doesn't know; the pair only reaches the program later as a -c option.
     */
    public boolean setVariable(String name, String value) {
        variables.put(name, value);
        return true;
    }

    public void setPageSegMode(int mode) {
        pageSegMode = mode;
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
    }

    /**
     * Each call writes the image to a file and starts a new tesseract process, whereas tess-two
     * recognizes the image in its already loaded native engine.
     */
    public String getUTF8Text() {
        List<String> options = new ArrayList<>(List.of("--tessdata-dir", new File(dataPath, "tessdata").getPath(), "-l", language,
                "--psm", String.valueOf(pageSegMode)));
        for (Map.Entry<String, String> variable : variables.entrySet()) {
            options.add("-c");
            options.add(variable.getKey() + "=" + variable.getValue());
        }
        try {
            return readText(InputImage.fromBitmap(image, 0).getImageInternal(), options);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Runs the tesseract program on the picture with the given options and returns what it read. */
    public static String readText(BufferedImage picture, List<String> options) throws IOException {
        File file = File.createTempFile("ocr", ".png");
        try {
            ImageIO.write(picture, "png", file);
            List<String> command = new ArrayList<>(List.of("tesseract", file.getPath(), "stdout"));
            command.addAll(options);
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) throw new IOException("tesseract failed with exit code " + process.exitValue());
            return text;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("tesseract interrupted", e);
        } finally {
            file.delete();
        }
    }

    public void clear() {
        image = null;
    }

    public void end() {
        image = null;
        variables.clear();
    }
}
