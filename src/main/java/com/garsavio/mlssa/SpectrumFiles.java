package com.garsavio.mlssa;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Imports files.
 */
public abstract class SpectrumFiles {

    static SpectrumData parseLines(BufferedReader r) throws IOException {

        // Read and tokenize from file.
        String title = "";
        ArrayList<SpectrumPoint> value = new ArrayList<>();
        int line = 0;
        for (;;) {
            String s = r.readLine();
            if (s == null) {
                break;
            }
            switch (line) {

                // Title.
                case 0: {
                    title = s;
                    break;
                }

                // Header.
                case 1: {
                    // Matched exactly, leading spaces included; any other header rejects the whole
                    // file.
                    if (!"      \"Hz\"  \"Mag (dB)\"       \"deg\"".equals(s)) {
                        throw new IOException();
                    }
                    break;
                }

                // Data.
                default: {

                    // Parse.
                    try {

                        // Tokenize.
                        String[] lineList = s.replaceAll("\\s+", "").split(",");

                        // Parse values.
                        double freqHz = Double.parseDouble(lineList[0]);
                        double mag = Double.parseDouble(lineList[1]);
                        double phase = Double.parseDouble(lineList[2]);

                        // A row with fewer than three fields or a non-number, a blank line
                        // included, fails the whole file as IOException.
                        value.add(new SpectrumPoint(freqHz, mag, phase));

                    } catch (Exception ex) {
                        throw new IOException(ex);
                    }
                    break;
                }
            }
            line++;
        }

        // An empty file gives an empty title and no points; a title-only file skips the header
        // check.
        return new SpectrumData(title, value);
    }

    static SpectrumData readTextData(InputStream in) throws IOException {
        // Closing the reader also closes the stream passed in; text is decoded with the default
        // charset.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in))) {
            return parseLines(r);
        }
    }

    static SpectrumData readIfTxt(String name, InputStream in) throws IOException {

        // For this plugin, we accept only .txt
        try {
            // Non-.txt names return null without reading, but the stream is still closed in
            // finally.
            if (!name.toLowerCase().endsWith(".txt")) {
                return null;
            }
            return readTextData(in);

        } finally {
            in.close();
        }
    }

    /**
     * Stores the full URI string, not a bare file name, so the entry can be parsed back into a
     * URI.
     */
    static void addTxtName(ArrayList names, Uri uri) {

        // Get file name from the URI string.
        String name = uri.toString();

        // Check txt files. For this plugin, we accept only .txt
        if (name.toLowerCase().endsWith(".txt")) {

            // Record.
            names.add(name);
        }
    }

    /**
     * Names are full entry paths; duplicate names are all kept, and the stream is closed on
     * return.
     */
    static void listZipTxtEntries(ArrayList names, InputStream in) throws IOException {

        // Open Zip.
        try (ZipInputStream zis = new ZipInputStream(in)) {
            for (;;) {

                // Read entries.
                ZipEntry list = zis.getNextEntry();
                if (list == null) {
                    break;
                }

                // Skip directories.
                if (list.isDirectory()) {
                    continue;
                }

                // Get entry name.
                String name = list.getName();

                // Check txt files. For this plugin, we accept only .txt
                if (name.toLowerCase().endsWith(".txt")) {

                    // Record.
                    names.add(name);
                }
            }
        }
    }

    static SpectrumData readZipEntry(InputStream in, String entry) throws IOException {

        // For this plugin, we accept only .txt
        String ne = entry.toLowerCase();

        // Open Zip.
        try (ZipInputStream zis = new ZipInputStream(in)) {
            for (;;) {

                // Read entries.
                ZipEntry list = zis.getNextEntry();
                if (list == null) {
                    break;
                }

                // Check if this is the accepted file.
                if (list.getName().equals(entry) && ne.endsWith(".txt")) {
                    // readTextData closes the zip stream too, which ends the scan.
                    return readTextData(zis);
                }
            }
        }

        // No compatible files.
        return null;
    }
}
