/*
 * Stand-in for tess-two's TessBaseAPI, whose native engine can't load on this machine: the public
 * members that the app calls.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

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

    public boolean init(String dataPath, String language) {
        this.dataPath = dataPath;
        this.language = language;
        return true;
    }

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

    public String getUTF8Text() {
        throw new UnsupportedOperationException("not yet: Stocker: read a sticker's RUT (camera OCR, photo, handheld or typed) and look it up");
    }

    public void clear() {
        image = null;
    }

    public void end() {
        image = null;
        variables.clear();
    }
}
