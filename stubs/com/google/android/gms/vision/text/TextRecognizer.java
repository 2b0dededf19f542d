// Stand-in for Play services vision's TextRecognizer, which no registry serves: only the members
// this app calls. It hands the OCR to the tesseract command (Debian's tesseract-ocr).
package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

public final class TextRecognizer extends Detector<TextBlock> {
    private TextRecognizer() {
    }

    /**
     * True only if the tesseract command runs and exits with 0, not whether the library's
     * recognizer dependencies are downloaded.
     */
    public boolean isOperational() {
        try {
            return tesseract("--version").waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    private static Process tesseract(String... args) throws IOException {
        ProcessBuilder builder = new ProcessBuilder("tesseract");
        builder.command().addAll(Arrays.asList(args));
        builder.environment().put("OMP_THREAD_LIMIT", "1");
        Process process = builder.start();
        process.getOutputStream().close();
        return process;
    }

    // tesseract's TSV rows: level, page, block, paragraph, line, word, left, top, width, height,
    // confidence, text; level 2 starts a block, 4 a line and 5 is a word.
    @Override
    public SparseArray<TextBlock> detect(Frame frame) {
        SparseArray<TextBlock> blocks = new SparseArray<>();
        File image = null;
        try {
            image = File.createTempFile("frame", ".png");
            try (FileOutputStream out = new FileOutputStream(image)) {
                frame.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process process = tesseract(image.getPath(), "stdout", "tsv");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            TextBlock block = null;
            TextBlock line = null;
            for (String row; (row = reader.readLine()) != null; ) {
                String[] cells = row.split("\t", -1);
                if (cells.length < 12 || !cells[0].matches("\\d+")) {
                    continue;
                }
                int left = Integer.parseInt(cells[6]);
                int top = Integer.parseInt(cells[7]);
                Rect box = new Rect(left, top, left + Integer.parseInt(cells[8]), top + Integer.parseInt(cells[9]));
                String level = cells[0];
                if (level.equals("2")) {
                    block = new TextBlock("", box);
                    blocks.append(blocks.size(), block);
                } else if (level.equals("4") && block != null) {
                    line = new TextBlock("", box);
                    block.add(line);
                } else if (level.equals("5") && line != null && !cells[11].trim().isEmpty()) {
                    line.add(new TextBlock(cells[11].trim(), box));
                }
            }
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            Log.w("TextRecognizer", "tesseract failed", e);
        } finally {
            if (image != null) {
                image.delete();
            }
        }
        return blocks;
    }

    public static class Builder {
        /**
         * Ignores the context, which the library's builder uses to build its recognizer.
         */
        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }
}
