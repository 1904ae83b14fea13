/*
 * Static string helpers for quoting, path and phone-number cleanup, joining, reading streams and
 * files, padding columns, null-safe comparison and key/value log formatting. Null inputs are
 * handled per method: some return null or EMPTY, and others require non-null arguments.
 */
package com.obnetra.android.utilities;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Scanner;

import junit.framework.Assert;

public class StringUtils {

    public static final String COMMA = ",";
    public static final String EMPTY = "";

    /**
     * Trims the input, then doubles every single and double quote. Example: "  it's " becomes
     * "it''s". Null gives null.
     */
    public static String escape(String input) {
        String result = input;
        if (input == null) {
            result = null;
        } else {
            result = input.trim();

            String from = "'";
            if (result.contains(from)) {
                String to = "''";
                result = result.replace(from, to);
            }

            from = "\"";
            if (result.contains(from)) {
                String to = "\"\"";
                result = result.replace(from, to);
            }
        }

        return result;
    }



    /**
     * Returns the text after the last '/'. Example: "a/b/c.mp4" gives "c.mp4". Because split()
     * drops trailing empty strings, "a/b/" gives "b" and "/" gives EMPTY.
     */
    public static String getShortFilename(String path) {
        String result = EMPTY;
        if (!TextUtils.isEmpty(path)) {
            String[] split = path.split("/");
            if (split.length > 0) {
                result = split[split.length -1];
            }
        }
        return result;
    }

    /**
     * Keeps a leading '+' if the trimmed input starts with one, then every digit character in
     * order. Example: "+1 (555) 010-2000" gives "+15550102000". Null gives EMPTY.
     */
    public static String filterDigits(String input) {
        String result;
        if (input == null) {
            result = EMPTY;
        } else {
            StringBuilder sb = new StringBuilder();

            String trim = input.trim();
            if (trim.startsWith("+")) {
                sb.append('+');
            }
            for (int i = 0; i < input.length(); i++) {
                char c = input.charAt(i);
                if (Character.isDigit(c)) {
                    sb.append(c);
                }
            }

            result = sb.toString();
        }
        return result;
    }

    /**
     * Joins the elements with ", " and no trailing separator; null or empty input gives EMPTY.
     */
    public static String makeCommaSeparatedString(String[] arg) {
        StringBuilder sb = new StringBuilder();

        if (arg != null) {
            for (int i = 0; i < arg.length; i++) {
                sb.append(arg[i]);
                if (i != arg.length - 1) {
                    sb.append(COMMA).append(" ");
                }
            }
        }

        return sb.toString();
    }

    /**
     * The list itself must be non-null, since toArray is called on it.
     */
    public static String makeCommaSeparatedString(List<String> list) {
        return makeCommaSeparatedString(list.toArray(new String[]{}));
    }

    /*
     * {@code in} will be closed by this method
     */
    public static String toString(InputStream in) throws IOException {
        // Decodes the stream as UTF-8 and appends "\n" after every line, including the last, so
        // "\r\n" endings become "\n". The stream is closed even when reading throws. Null input
        // gives EMPTY.
        String result;

        if (in != null) {
            StringBuilder sb = new StringBuilder();
            String line;
            BufferedReader rd = null;
            try {
                rd = new BufferedReader(new InputStreamReader(in, "UTF-8"), 200);
                while ((line = rd.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            } finally {
                in.close();
            }
            result = sb.toString();
        } else {
            result = EMPTY;
        }

        return result;
    }

    /**
     * A missing file gives an empty list, not an error.
     */
    public static ArrayList<String> lineSplit(final String file_path) {
        final ArrayList<String> list = CollectionUtils.newList();

        Scanner scanner = null;
        try {
            final File f = new File(file_path);
            if (f.exists()) {
                scanner = new Scanner(f);
                while (scanner.hasNextLine()) {
                    list.add(scanner.nextLine());
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }

        return list;
    }

    /**
     * Pads each string with spaces to column_width before appending the next one. Example:
     * align(6, "ab", "cd") gives "ab    cd". A string at least as wide as the column gets no
     * padding.
     */
    public static String align(int column_width, String... strings) {
        Assert.assertNotNull(strings);
        StringBuilder sb = new StringBuilder();
        sb.append(strings[0]);
        int padding;
        for (int i = 1; i < strings.length; i++) {
            padding = column_width - strings[i - 1].length();
            for (int j = 0; j < padding; j++) {
                sb.append(" ");
            }
            sb.append(strings[i]);
        }
        return sb.toString();
    }

    public static <T> void print(final String TAG, final String ident, Collection<T> list) {
        for (Object o : list) {
            QLog.i(TAG, ident + o);
        }
    }

    /**
     * Null-safe: two nulls are equal, and one null is not.
     */
    public static boolean equals(String left, String right) {
        return left == right ? true : left != null ? left.equals(right) : false;
    }

    /**
     * True when items is empty; sequence must be non-null.
     */
    public static boolean containsAll(String sequence, String... items) {
        boolean result = true;
        for (String item : items) {
            result &= sequence.contains(item);
        }
        return result;
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    /**
     * Reads the arguments as key/value pairs and ignores an unpaired last key. Example: ("a", "1",
     * "b") gives "{a = 1; }".
     */
    public static String logParameters(String... params) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (int i = 0; i < params.length - 1; i += 2) {
            sb.append(params[i]).append(" = ").append(params[i + 1]).append("; ");
        }
        sb.append("}");
        return sb.toString();
    }
}
