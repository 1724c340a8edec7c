/*
 * Builds the whole reader UI in code as one screen whose scrollable body is cleared and refilled
 * by each view method (home, library, chapters, readChapter, bookmarks, plans, search). onCreate
 * shows a loading line, parses the Bible on a background thread, then opens home on the UI thread;
 * every other view reads Bible's static lists and assumes that load has finished.
 * SharedPreferences hold the last chapter read and the bookmarks, which home and bookmarks read
 * back. Text-to-speech is created in onCreate, marked ready by its init callback, and shut down in
 * onDestroy.
 */
package dev.pages.kjv_bible.twa;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity {
    /**
     * Colours are packed ARGB ints with a fully opaque alpha byte, so they can go straight to
     * setBackgroundColor and Paint.setColor.
     */
    private static final int CREAM = 0xFFFFF8EC;
    private static final int NAVY = 0xFF12204A;
    private static final int INK = 0xFF1A1A2E;
    private static final int GOLD = 0xFFC9A227;

    private SharedPreferences prefs;
    private LinearLayout body;
    private LinearLayout adSlot;
    private TextToSpeech tts;
    /**
     * Set only from the TextToSpeech init callback; the Listen button checks it so speak is never
     * called before the engine is up.
     */
    private boolean ttsReady = false;

    // Verse-of-the-day rotation: {book index, chapter, verse}, picked by day of year.
    private static final int[][] VOTD = {
        {18,23,1}, {22,40,31}, {42,3,16}, {44,8,28}, {18,46,1},
        {19,4,8}, {42,14,6}, {49,3,20}, {23,41,10}, {39,11,28},
        {18,121,1}, {57,4,13}, {22,40,31}, {6,1,9}, {19,13,14},
        {51,5,17}, {18,118,24}, {44,1,8}, {45,15,13}, {22,53,5},
        {18,91,1}, {19,4,7}, {42,11,9}, {40,7,7}, {18,19,14},
        {55,3,5}, {23,26,3}, {47,2,7}, {18,139,14}, {49,4,19}
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // One private preferences file holds lastBook, lastCh and marks; every read and write in
        // this class uses these three keys.
        prefs = getSharedPreferences("kjv", MODE_PRIVATE);
        Ads.init(this);
        // The engine starts asynchronously, and the callback can run after onCreate returns, which
        // is why readiness is kept in a separate flag.
        tts = new TextToSpeech(this, s -> {
            if (s == TextToSpeech.SUCCESS) {
                tts.setLanguage(Locale.UK);
                ttsReady = true;
            }
        });

        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(CREAM);
        LinearLayout header = Ui.column(this);
        header.setBackgroundColor(NAVY);
        header.setPadding((int) Ui.dp(this, 16), (int) Ui.dp(this, 14),
                (int) Ui.dp(this, 16), (int) Ui.dp(this, 10));
        header.addView(Ui.tv(this, "KJV Bible", 21, Color.WHITE, true));
        header.addView(Ui.tv(this, "The whole King James Bible, on your phone, offline.",
                13, GOLD, false));
        root.addView(header);

        ScrollView scroll = new ScrollView(this);
        body = Ui.column(this);
        body.setPadding((int) Ui.dp(this, 14), (int) Ui.dp(this, 12),
                (int) Ui.dp(this, 14), (int) Ui.dp(this, 12));
        scroll.addView(body);
        // Zero height with weight 1: the scroll area takes the leftover height and keeps adSlot at
        // the bottom.
        root.addView(scroll,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        adSlot = Ui.column(this);
        root.addView(adSlot);
        setContentView(root);

        // Shown until home() replaces the body once loading ends.
        body.addView(Ui.tv(this, "Opening the Bible...", 15, INK, false));
        // Parsing the asset file off the main thread keeps the UI responsive; home must run only
        // after load returns, hence the runOnUiThread hop.
        new Thread(() -> {
            Bible.load(this);
            runOnUiThread(this::home);
        }).start();
    }

    /**
     * Each screen calls this first, so an old banner is removed and at most one banner sits in the
     * slot; readChapter passes false to read without one.
     */
    private void show(boolean showBanner) {
        adSlot.removeAllViews();
        if (showBanner) Ads.banner(this, adSlot);
    }

    private void home() {
        show(true);
        body.removeAllViews();
        int doy = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // Rotates by day of year, e.g. day 45 gives 45 % 30 = 15, so VOTD[15] is shown; the same
        // verse shows all day and the list repeats every 30 days.
        int[] v = VOTD[doy % VOTD.length];
        body.addView(Ui.tv(this, "Verse of the day", 17, NAVY, true), Ui.wrapM(this, 4));
        String text = Bible.verse(v[0], v[1], v[2]);
        TextView verse = Ui.tv(this, "\"" + text + "\"", 16, INK, false);
        body.addView(verse, Ui.wrapM(this, 4));
        body.addView(Ui.tv(this, Bible.ref(v[0], v[1], v[2]), 13, GOLD, true),
                Ui.wrapM(this, 2));

        LinearLayout row = new LinearLayout(this);
        Button share = Ui.btn(this, "Share as a card", GOLD, NAVY);
        // The reference and text captured here are the ones shown above, so the card matches the
        // screen.
        share.setOnClickListener(x -> shareCard(Bible.ref(v[0], v[1], v[2]), text));
        Button open = Ui.btn(this, "Read the chapter", NAVY, Color.WHITE);
        open.setOnClickListener(x -> readChapter(v[0], v[1]));
        row.addView(share,
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(open,
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        body.addView(row, Ui.wrapM(this, 6));

        // lastBook defaults to -1 so the Continue button appears only after readChapter has saved
        // a chapter at least once.
        int lastBook = prefs.getInt("lastBook", -1);
        int lastCh = prefs.getInt("lastCh", 1);
        if (lastBook >= 0) {
            Button cont = Ui.btn(this, "Continue: " + Bible.bookNames[lastBook] + " " + lastCh,
                    NAVY, Color.WHITE);
            cont.setOnClickListener(x -> readChapter(lastBook, lastCh));
            body.addView(cont, Ui.wrapM(this, 4));
        }
        Button library = Ui.btn(this, "Library: all 66 books", GOLD, NAVY);
        library.setOnClickListener(x -> library());
        body.addView(library, Ui.wrapM(this, 4));
        Button plans = Ui.btn(this, "Reading plans", NAVY, Color.WHITE);
        plans.setOnClickListener(x -> plans());
        body.addView(plans, Ui.wrapM(this, 4));
        Button mine = Ui.btn(this, "My bookmarks", NAVY, Color.WHITE);
        mine.setOnClickListener(x -> bookmarks());
        body.addView(mine, Ui.wrapM(this, 4));

        android.widget.EditText search = new android.widget.EditText(this);
        search.setHint("Search the whole Bible");
        body.addView(search, Ui.wrapM(this, 4));
        Button go = Ui.btn(this, "Search", GOLD, NAVY);
        go.setOnClickListener(x -> search(search.getText().toString().trim()));
        body.addView(go, Ui.wrapM(this, 4));
    }

    private void library() {
        show(true);
        body.removeAllViews();
        body.addView(Ui.tv(this, "Library", 18, NAVY, true), Ui.wrapM(this, 4));
        // One button per book name; the chapter count comes from how many chapters the parser
        // built for that book.
        for (int i = 0; i < Bible.bookNames.length; i++) {
            int book = i;
            Button b = Ui.btn(this,
                    Bible.bookNames[i] + "  (" + Bible.books.get(i).size() + " chapters)",
                    NAVY, Color.WHITE);
            b.setOnClickListener(x -> chapters(book));
            body.addView(b, Ui.wrapM(this, 3));
        }
        Button home = Ui.btn(this, "Home", GOLD, NAVY);
        home.setOnClickListener(x -> home());
        body.addView(home, Ui.wrapM(this, 6));
    }

    private void chapters(int book) {
        show(true);
        body.removeAllViews();
        body.addView(Ui.tv(this, Bible.bookNames[book], 18, NAVY, true), Ui.wrapM(this, 4));
        int n = Bible.books.get(book).size();
        // Lays chapter buttons out five per row; e.g. 12 chapters give rows starting at 1, 6 and
        // 11, the last holding 11 and 12, because the inner bound stops at n + 1.
        for (int start = 1; start <= n; start += 5) {
            LinearLayout row = new LinearLayout(this);
            for (int c = start; c < Math.min(start + 5, n + 1); c++) {
                int ch = c;
                Button b = Ui.btn(this, "" + ch, NAVY, Color.WHITE);
                b.setOnClickListener(x -> readChapter(book, ch));
                // Zero width with weight 1 shares each row's width among its buttons.
                row.addView(b,
                        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
            body.addView(row, Ui.wrapM(this, 2));
        }
        Button lib = Ui.btn(this, "Library", GOLD, NAVY);
        lib.setOnClickListener(x -> library());
        body.addView(lib, Ui.wrapM(this, 6));
    }

    private void readChapter(int book, int ch) {
        show(false);
        // Stops any chapter still being read aloud before the screen switches to another chapter.
        if (tts != null) tts.stop();
        // Saved on every open, including Next chapter, so Continue on the home screen always
        // points to the most recently opened chapter.
        prefs.edit().putInt("lastBook", book).putInt("lastCh", ch).apply();
        body.removeAllViews();
        body.addView(Ui.tv(this, Bible.bookNames[book] + " " + ch, 19, NAVY, true),
                Ui.wrapM(this, 4));
        // Chapters are 1-based for the user but stored 0-based in the list, hence ch - 1.
        List<String> verses = Bible.books.get(book).get(ch - 1);
        for (int i = 0; i < verses.size(); i++) {
            final int v = i + 1;
            TextView tv = Ui.tv(this, v + "  " + verses.get(i), 15, INK, false);
            tv.setPadding(0, (int) Ui.dp(this, 3), 0, (int) Ui.dp(this, 3));
            // The verse number v is captured per row so a long-press bookmarks that exact verse;
            // returning true consumes the long-press.
            tv.setOnLongClickListener(x -> {
                toggleBookmark(book, ch, v);
                return true;
            });
            body.addView(tv);
        }
        body.addView(Ui.tv(this, "Long-press any verse to bookmark it.", 12, GOLD, false),
                Ui.wrapM(this, 6));

        LinearLayout nav = new LinearLayout(this);
        Button listen = Ui.btn(this, "Listen to this chapter", GOLD, NAVY);
        listen.setOnClickListener(x -> {
            if (!ttsReady) { toast("The voice is still warming up"); return; }
            StringBuilder sb = new StringBuilder();
            sb.append(Bible.bookNames[book]).append(" chapter ").append(ch).append(". ");
            for (String s : verses) sb.append(s).append(" ");
            String out = sb.toString();
            // Caps the spoken text at 3900 characters, so a long chapter is cut short rather than
            // sent whole; QUEUE_FLUSH replaces anything already being spoken.
            tts.speak(out.substring(0, Math.min(out.length(), 3900)),
                    TextToSpeech.QUEUE_FLUSH, null, "ch");
        });
        nav.addView(listen,
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Next appears only when a later chapter exists in the same book, so the last chapter of a
        // book shows Listen alone.
        if (ch < Bible.books.get(book).size()) {
            Button next = Ui.btn(this, "Next chapter", NAVY, Color.WHITE);
            next.setOnClickListener(x -> readChapter(book, ch + 1));
            nav.addView(next,
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        body.addView(nav, Ui.wrapM(this, 6));
        Button back = Ui.btn(this, "Chapters", NAVY, Color.WHITE);
        back.setOnClickListener(x -> chapters(book));
        body.addView(back, Ui.wrapM(this, 4));
    }

    private void toggleBookmark(int book, int ch, int verse) {
        // The key format book|chapter|verse must match what bookmarks() splits on "|" and parses
        // back.
        String key = book + "|" + ch + "|" + verse;
        String stored = prefs.getString("marks", "");
        List<String> marks = new ArrayList<>();
        // An empty stored string means no marks; splitting it would yield one empty entry, so it
        // is skipped.
        if (!stored.isEmpty()) for (String m : stored.split("\n")) marks.add(m);
        // A second long-press on the same verse finds its key and removes it, so the same gesture
        // adds and removes.
        if (marks.contains(key)) { marks.remove(key); toast("Bookmark removed"); }
        else { marks.add(key); toast("Bookmarked " + Bible.ref(book, ch, verse)); }
        // Joining with newlines rewrites the full list each time, in insertion order, which is the
        // order bookmarks() lists them.
        prefs.edit().putString("marks", String.join("\n", marks)).apply();
    }

    private void bookmarks() {
        show(true);
        body.removeAllViews();
        body.addView(Ui.tv(this, "My bookmarks", 18, NAVY, true), Ui.wrapM(this, 4));
        String stored = prefs.getString("marks", "");
        if (stored.isEmpty()) {
            body.addView(Ui.tv(this,
                    "No bookmarks yet. Long-press a verse while reading to keep it here.",
                    14, INK, false), Ui.wrapM(this, 4));
        } else {
            for (String m : stored.split("\n")) {
                String[] p = m.split("\\|");
                // Entries without three fields are skipped rather than parsed.
                if (p.length < 3) continue;
                int b = Integer.parseInt(p[0]), c = Integer.parseInt(p[1]),
                        vv = Integer.parseInt(p[2]);
                Button row = Ui.btn(this, Bible.ref(b, c, vv) + ": " +
                        Bible.verse(b, c, vv), NAVY, Color.WHITE);
                // Tapping a bookmark opens its whole chapter, not only the verse.
                row.setOnClickListener(x -> readChapter(b, c));
                body.addView(row, Ui.wrapM(this, 3));
            }
        }
        Button home = Ui.btn(this, "Home", GOLD, NAVY);
        home.setOnClickListener(x -> home());
        body.addView(home, Ui.wrapM(this, 6));
    }

    // One round of a simple plan: Psalms in 30 days (5 psalms/day, wraps).
    private void plans() {
        show(true);
        body.removeAllViews();
        body.addView(Ui.tv(this, "Reading plans", 18, NAVY, true), Ui.wrapM(this, 4));
        body.addView(Ui.tv(this,
                "Psalms in 30 days: read five psalms a day, in order. Today is day " +
                (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % 30 + 1) +
                " of the round.", 14, INK, false), Ui.wrapM(this, 4));
        // Day of year modulo 30 picks the round day, e.g. day 45 gives 15, so psalms 76 to 80 are
        // listed and the text above says day 16.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % 30;
        // Book index 18 is the one this plan opens as Psalms; readChapter uses it directly as a
        // Bible.books index.
        int psalmBook = 18;
        for (int i = 0; i < 5; i++) {
            int ch = day * 5 + i + 1;
            if (ch > 150) break;
            Button row = Ui.btn(this, "Psalm " + ch, NAVY, Color.WHITE);
            row.setOnClickListener(x -> readChapter(psalmBook, ch));
            body.addView(row, Ui.wrapM(this, 3));
        }
        body.addView(Ui.tv(this,
                "New Testament in 90 days: read three chapters a day from Matthew. " +
                "Start any day, keep your place with Continue on the home screen.",
                14, INK, false), Ui.wrapM(this, 6));
        Button nt = Ui.btn(this, "Start at Matthew 1", GOLD, NAVY);
        // Index 39 is the book this button opens as Matthew; the plan keeps no state of its own
        // and relies on the saved last chapter.
        nt.setOnClickListener(x -> readChapter(39, 1));
        body.addView(nt, Ui.wrapM(this, 4));
        Button home = Ui.btn(this, "Home", NAVY, Color.WHITE);
        home.setOnClickListener(x -> home());
        body.addView(home, Ui.wrapM(this, 6));
    }

    private void search(String query) {
        // Queries under three characters are rejected before any screen change, so the current
        // view stays as it is.
        if (query.length() < 3) { toast("Type at least three letters"); return; }
        show(true);
        body.removeAllViews();
        body.addView(Ui.tv(this, "Searching...", 16, NAVY, true), Ui.wrapM(this, 4));
        // Both needle and verse text are lowercased with the same locale, making the match
        // case-insensitive.
        String needle = query.toLowerCase(Locale.UK);
        // The scan covers every verse, so it runs off the UI thread and only the finished lists
        // are handed back to build buttons.
        new Thread(() -> {
            List<String> refs = new ArrayList<>();
            List<int[]> where = new ArrayList<>();
            for (int b = 0; b < Bible.books.size(); b++) {
                for (int c = 0; c < Bible.books.get(b).size(); c++) {
                    List<String> ch = Bible.books.get(b).get(c);
                    for (int v = 0; v < ch.size(); v++) {
                        if (ch.get(v).toLowerCase(Locale.UK).contains(needle)) {
                            refs.add(Bible.ref(b, c + 1, v + 1) + ": " + ch.get(v));
                            where.add(new int[]{b, c + 1});
                            // Results stop at 120; the three breaks unwind the verse, chapter and
                            // book loops as soon as the cap is reached.
                            if (refs.size() >= 120) break;
                        }
                    }
                    if (refs.size() >= 120) break;
                }
                if (refs.size() >= 120) break;
            }
            // Views may only be changed on the UI thread, so the result screen is built inside
            // runOnUiThread.
            runOnUiThread(() -> {
                body.removeAllViews();
                // A trailing "+" marks that the 120 cap was reached, so more matches may exist.
                body.addView(Ui.tv(this, refs.size() + (refs.size() >= 120 ? "+" : "") +
                        " verses found", 17, NAVY, true), Ui.wrapM(this, 4));
                for (int i = 0; i < refs.size(); i++) {
                    int[] w = where.get(i);
                    Button row = Ui.btn(this, refs.get(i), NAVY, Color.WHITE);
                    // where holds the book index and 1-based chapter at the same position as each
                    // text in refs, so the button opens the matching chapter.
                    row.setOnClickListener(x -> readChapter(w[0], w[1]));
                    body.addView(row, Ui.wrapM(this, 3));
                }
                Button home = Ui.btn(this, "Home", GOLD, NAVY);
                home.setOnClickListener(x -> home());
                body.addView(home, Ui.wrapM(this, 6));
            });
        }).start();
    }

    private void shareCard(String reference, String text) {
        // The card is a fixed 1080 by 1080 bitmap drawn on a navy background with gold rules near
        // the top and bottom edges.
        Bitmap bmp = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(NAVY);
        Paint p = new Paint();
        p.setColor(GOLD);
        c.drawRect(40, 40, 1040, 46, p);
        c.drawRect(40, 1034, 1040, 1040, p);

        Paint tp = new Paint(); tp.setColor(Color.WHITE); tp.setTextSize(54f);
        tp.setAntiAlias(true);
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String w : ("\"" + text + "\"").split(" ")) {
            // Greedy word wrap: when adding the next word would exceed 920 pixels, the current
            // line is closed and the word starts a new one.
            if (tp.measureText(line + " " + w) > 920) { lines.add(line.toString()); line = new StringBuilder(); }
            line.append(w).append(" ");
        }
        lines.add(line.toString());
        int y = 200;
        // Lines start at y 200 and step 74 pixels; after the line at 792 the next y would be 866,
        // past 820, so at most nine lines are drawn and longer text is cut off.
        for (String l : lines) { c.drawText(l, 80, y, tp); y += 74; if (y > 820) break; }

        Paint rp = new Paint(); rp.setColor(GOLD); rp.setTextSize(46f);
        rp.setAntiAlias(true);
        // The reference and the footer line sit at fixed heights below the text area, so the
        // loop's 820 limit keeps the verse clear of them.
        c.drawText(reference, 80, 960, rp);
        Paint sp = new Paint(); sp.setColor(Color.WHITE); sp.setTextSize(34f);
        sp.setAntiAlias(true);
        c.drawText("KJV Bible, Northwind Studio", 80, 1010, sp);

        try {
            // insertImage saves the bitmap to the shared image store and returns a content URI
            // string that other apps can read.
            String path = android.provider.MediaStore.Images.Media.insertImage(
                    getContentResolver(), bmp, reference, text);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("image/png");
            // The image goes as the stream and the reference and text as plain text, so targets
            // that ignore images still get the verse.
            send.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
            send.putExtra(Intent.EXTRA_TEXT, reference + ": " + text);
            startActivity(Intent.createChooser(send, "Share verse"));
        } catch (Exception e) {
            toast("Sharing is not available right now");
        }
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the speech engine created in onCreate.
        if (tts != null) tts.shutdown();
    }
}
