package dev.pages.kjv_bible.twa;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the whole King James Bible from one asset file ("pipe" format:
 * line 1 is the book names; each remaining line is
 * book|chapter|verse|text with 0-based book index).
 * Parsed once on a background thread at startup; everything else is instant
 * and offline because the text ships inside the APK.
 */
public final class Bible {
    private Bible() {}

    public static String[] bookNames;
    /** books.get(bookIndex).get(chapter-1).get(verse-1) -> verse text. */
    public static List<List<List<String>>> books;
    private static boolean loaded = false;

    /**
     * Synchronized, so concurrent callers wait for one parse. loaded is set only after a full
     * parse, so a failed load is retried on the next call.
     */
    public static synchronized void load(Context context) {
        if (loaded) return;
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open("kjv.txt"), StandardCharsets.UTF_8));
            String first = reader.readLine();
            bookNames = first.split("\\|");
            books = new ArrayList<>();
            for (int i = 0; i < bookNames.length; i++) books.add(new ArrayList<>());
            String raw;
            while ((raw = reader.readLine()) != null) {
                // Limit 4 keeps any '|' inside the verse text in cols[3]. The verse column cols[2]
                // is never read, so a verse's number is its position in file order.
                String[] cols = raw.split("\\|", 4);
                if (cols.length < 4) continue;
                int b = Integer.parseInt(cols[0]);
                int c = Integer.parseInt(cols[1]);
                List<List<String>> chapters = books.get(b);
                while (chapters.size() < c) chapters.add(new ArrayList<>());
                chapters.get(c - 1).add(cols[3]);
            }
            reader.close();
            loaded = true;
        } catch (Exception e) {
            // Partial data is dropped. Callers see zero books instead of a half-built list.
            bookNames = new String[0];
            books = new ArrayList<>();
        }
    }

    public static String ref(int book, int chapter, int verse) {
        return bookNames[book] + " " + chapter + ":" + verse;
    }

    public static String verse(int book, int chapter, int verse) {
        try {
            // Chapter and verse are 1-based. Any out-of-range index gives "" instead of throwing.
            return books.get(book).get(chapter - 1).get(verse - 1);
        } catch (Exception e) {
            return "";
        }
    }
}
