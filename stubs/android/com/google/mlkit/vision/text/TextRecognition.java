/*
 * Stand-in for ML Kit vision (com.google.mlkit), which no registry here serves: the public names
 * and members that the app calls.
 */
package com.google.mlkit.vision.text;

public final class TextRecognition {
    private TextRecognition() {
    }

    /**
     * The options are ignored in this stub, while ML Kit picks the recognizer for a script from
     * them.
     */
    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return new TextRecognizer();
    }
}
