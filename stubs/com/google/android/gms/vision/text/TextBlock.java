// Stand-in for Play services vision's TextBlock, which no registry serves. Lines and words are
// TextBlocks here too: the app reads them only through Text.
package com.google.android.gms.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class TextBlock implements Text {
    private final String value;
    private final Rect box;
    private final List<TextBlock> components = new ArrayList<>();

    TextBlock(String value, Rect box) {
        this.value = value;
        this.box = box;
    }

    void add(TextBlock component) {
        components.add(component);
    }

    @Override
    public String getValue() {
        // Joins children with spaces, so a block's lines run together; the library's TextBlock
        // separates lines with newlines.
        if (components.isEmpty()) {
            return value;
        }
        StringBuilder joined = new StringBuilder();
        for (TextBlock component : components) {
            joined.append(joined.length() == 0 ? "" : " ").append(component.getValue());
        }
        return joined.toString();
    }

    @Override
    public Rect getBoundingBox() {
        return box;
    }

    @Override
    public List<TextBlock> getComponents() {
        return components;
    }
}
