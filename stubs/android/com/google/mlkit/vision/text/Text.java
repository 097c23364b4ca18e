/*
 * Stand-in for ML Kit vision (com.google.mlkit), which no registry here serves: the public names
 * and members that the app calls.
 */
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.List;

/** The text found in an image: blocks of lines. */
public final class Text {
    final String text;
    final List<TextBlock> blocks;

    public Text(String text, List<TextBlock> blocks) {
        this.text = text;
        this.blocks = blocks;
    }

    public String getText() {
        return text;
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    public static final class TextBlock {
        final List<Line> lines;

        public TextBlock(List<Line> lines) {
            this.lines = lines;
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static final class Line {
        final String text;
        final Rect boundingBox;

        public Line(String text, Rect boundingBox) {
            this.text = text;
            this.boundingBox = boundingBox;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }
    }
}
