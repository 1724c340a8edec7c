/*
 * Drives the app end to end under Robolectric, starting whatever activity the manifest resolves
 * for the launcher and clicking through screens by matching the start of visible text. Work done
 * in the background reports back through the main looper, so every wait idles that looper in a
 * polling loop instead of only sleeping. Views are found by walking the window's decor view tree,
 * and expected texts come from Bible lookups on the bundled kjv.txt. Saved state is tested by
 * destroying the controller and launching again, and the verse-of-the-day table is read by
 * reflection from MainActivity.
 */
package dev.pages.kjv_bible.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

/** The app's jobs, driven through MainActivity as the launcher starts it, on the real kjv.txt. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so a test can pause, stop and destroy the activity and then launch again, which checks
     * what survives a restart.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    /** Starts the activity that the manifest names for the launcher, and waits for home. */
    private void launch() throws Exception {
        // Resolving the launcher intent, instead of naming MainActivity, makes the tests fail if
        // the manifest's launcher entry points somewhere else.
        Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveActivity(main, 0).activityInfo.name;
        controller = Robolectric.buildActivity(
                Class.forName(name).asSubclass(Activity.class), main).create();
        activity = controller.get();
        // Checked after create but before start, so the loading message has to be on screen before
        // the Bible has finished loading.
        assertTrue(texts().contains("Opening the Bible..."));
        controller.start().resume().visible();
        // Home counts as ready once the library entry reports all 66 books, which needs the text
        // to be fully parsed.
        await("Library: all 66 books");
    }

    /** Runs the main looper, where background work posts its results, until the text shows. */
    private View await(String prefix) throws InterruptedException {
        // 3000 rounds with a 5 ms sleep each give at least about 15 seconds before the wait fails.
        for (int i = 0; i < 3000; i++) {
            // Idling runs every message posted so far, including results that background threads
            // posted since the last round.
            shadowOf(Looper.getMainLooper()).idle();
            for (TextView v : onScreen(TextView.class)) {
                // The first match in depth-first order wins, so a short prefix such as "1" relies
                // on no earlier view's text starting with it.
                if (v.getText().toString().startsWith(prefix)) return v;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("never shown: " + prefix);
    }

    private void click(String prefix) throws InterruptedException {
        // performClick returns true only when a click listener ran, so this also asserts that the
        // view is clickable.
        assertTrue(await(prefix).performClick());
    }

    /**
     * Depth-first, with the root itself checked before its children, which fixes the order that
     * await and texts see.
     */
    private static <T extends View> List<T> views(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(views(group.getChildAt(i), type));
            }
        }
        return out;
    }

    private <T extends View> List<T> onScreen(Class<T> type) {
        return views(activity.getWindow().getDecorView(), type);
    }

    private List<String> texts() {
        return onScreen(TextView.class).stream().map(t -> t.getText().toString()).collect(Collectors.toList());
    }

    /** Waits for the reading screen of that chapter: its title and its first numbered verse. */
    private void awaitChapter(int book, int ch) throws InterruptedException {
        // Verse lines are the number, two spaces, then the text; for Genesis 1 that is "1  In the
        // beginning God created...".
        await("1  " + Bible.verse(book, ch, 1));
        // Book indexes start at zero but chapters start at one, so (0, 1) expects the title
        // "Genesis 1".
        assertTrue(texts().contains(Bible.bookNames[book] + " " + ch));
    }

    private void assertOneTestBanner() {
        List<AdView> banners = onScreen(AdView.class);
        assertEquals(1, banners.size());
        assertEquals("ca-app-pub-3940256099942544/6300978111", banners.get(0).getAdUnitId());
    }

    private int[] todaysVerse() throws Exception {
        // The day of the year modulo 30 picks one of the first 30 entries; day 45 gives index 15.
        return votd()[Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % 30];
    }

    private static int[][] votd() throws Exception {
        // The field is private, so it is opened by reflection; the null receiver works because it
        // is static.
        Field f = MainActivity.class.getDeclaredField("VOTD");
        f.setAccessible(true);
        return (int[][]) f.get(null);
    }

    private String toast() {
        // Idling first lets a toast that was posted to the main looper appear before its text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private void search(String query) throws InterruptedException {
        // The first EditText in the tree is taken to be home's search box.
        onScreen(EditText.class).get(0).setText(query);
        click("Search");
    }

    @Test
    public void launcherOpensTheBibleThenHome() throws Exception {
        launch();
        assertTrue(activity instanceof MainActivity);
        assertEquals(66, Bible.bookNames.length);
        assertEquals("Psalms", Bible.bookNames[18]);
        assertEquals("In the beginning God created the heaven and the earth.", Bible.verse(0, 1, 1));
        // Out-of-range lookups give an empty string: Genesis has no chapter 51, Revelation 22 has
        // no verse 22, and index 66 is past the last book.
        assertEquals("", Bible.verse(0, 51, 1));
        assertEquals("", Bible.verse(65, 22, 22));
        assertEquals("", Bible.verse(66, 1, 1));
    }

    @Test
    public void homeShowsTheVerseOfTheDayAndEveryEntryIsARealVerse() throws Exception {
        launch();
        int[] v = todaysVerse();
        // The verse of the day is shown wrapped in double quotes, with its reference as a separate
        // text.
        await("\"" + Bible.verse(v[0], v[1], v[2]) + "\"");
        assertTrue(texts().contains(Bible.ref(v[0], v[1], v[2])));
        // Every table entry, not only today's, must resolve to a verse; the reference is the
        // failure message.
        for (int[] e : votd()) assertFalse(Bible.ref(e[0], e[1], e[2]), Bible.verse(e[0], e[1], e[2]).isEmpty());
    }

    @Test
    public void shareDrawsTheCardSavesItAndOpensTheChooser() throws Exception {
        launch();
        int[] v = todaysVerse();
        click("Share as a card");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // A content scheme means the card image is handed over as a content URI and not as a file
        // path.
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        assertEquals(Bible.ref(v[0], v[1], v[2]) + ": " + Bible.verse(v[0], v[1], v[2]),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareWithoutAGalleryShowsTheToast() throws Exception {
        launch();
        // A media store that takes nothing: the gallery insert gives no path.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            @Override public String getType(Uri u) { return null; }
            @Override public Uri insert(Uri u, ContentValues v) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        click("Share as a card");
        // With no saved image, no chooser is started at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Sharing is not available right now", toast());
    }

    @Test
    public void homeOpensTheChapterOfTheDaysVerse() throws Exception {
        launch();
        int[] v = todaysVerse();
        click("Read the chapter");
        awaitChapter(v[0], v[1]);
    }

    @Test
    public void readingScreenHasNumberedVersesNextAndChaptersButNoBanner() throws Exception {
        launch();
        click("Library");
        click("Genesis");
        click("1");
        awaitChapter(0, 1);
        // Genesis 1 ends at verse 31, so the whole chapter is listed.
        assertTrue(texts().contains("31  " + Bible.verse(0, 1, 31)));
        assertTrue(onScreen(AdView.class).isEmpty());
        click("Next chapter");
        awaitChapter(0, 2);
        click("Chapters");
        // "Chapters" goes back to Genesis's chapter grid, whose last cell is 50.
        await("50");
    }

    @Test
    public void continueOpensTheLastChapterAfterARestart() throws Exception {
        launch();
        // Before any chapter has been opened, home offers no Continue entry.
        assertFalse(texts().stream().anyMatch(t -> t.startsWith("Continue")));
        click("Library");
        click("Ruth");
        click("4");
        // Ruth has four chapters, so its last one offers no Next.
        assertFalse("no Next after a book's last chapter", texts().contains("Next chapter"));
        controller.pause().stop().destroy();
        launch();
        // The last chapter opened is kept across a destroy and a new launch.
        click("Continue: Ruth 4");
        awaitChapter(7, 4);
    }

    @Test
    public void libraryListsEveryBookAndAGridInRowsOfFive() throws Exception {
        launch();
        click("Library");
        await("Genesis  (50 chapters)");
        assertTrue(texts().contains("Revelation  (22 chapters)"));
        assertEquals(66, texts().stream().filter(t -> t.endsWith(" chapters)")).count());
        click("Judges  (21 chapters)");
        List<Integer> rows = new ArrayList<>();
        // start takes 1, 6, 11, 16 and 21, each the first cell of a row, so its parent is that
        // row; 21 chapters in rows of five give 5, 5, 5, 5, 1.
        for (int start = 1; start <= 21; start += 5) {
            rows.add(((ViewGroup) await("" + start).getParent()).getChildCount());
        }
        assertEquals(List.of(5, 5, 5, 5, 1), rows);
        click("21");
        awaitChapter(6, 21);
    }

    @Test
    public void listenWaitsForTheVoiceThenReadsTheChapterCutAt3900() throws Exception {
        launch();
        click("Library");
        click("Psalms");
        click("119");
        click("Listen to this chapter");
        // Until the speech engine reports init, the listen button only shows this toast.
        assertEquals("The voice is still warming up", toast());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow keeps the init listener, so the test itself reports a successful init.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        click("Listen to this chapter");
        String spoken = shadowOf(tts).getLastSpokenText();
        assertTrue(spoken.startsWith("Psalms chapter 119. " + Bible.verse(18, 119, 1)));
        // Psalm 119 is long enough that the header plus verses is cut to exactly 3900 characters.
        assertEquals(3900, spoken.length());
    }

    @Test
    public void longPressTogglesABookmarkThatMyBookmarksOpens() throws Exception {
        launch();
        click("My bookmarks");
        await("No bookmarks yet");
        click("Home");
        click("Reading plans");
        click("Start at Matthew 1");
        // Book index 39 is Matthew, where the plan's start button leads.
        assertTrue(await("1  " + Bible.verse(39, 1, 1)).performLongClick());
        assertEquals("Bookmarked Matthew 1:1", toast());
        View second = await("2  " + Bible.verse(39, 1, 2));
        // Two long presses add and then remove the bookmark, so verse 2 ends up unmarked and only
        // the second toast is checked.
        assertTrue(second.performLongClick());
        assertTrue(second.performLongClick());
        assertEquals("Bookmark removed", toast());
        controller.pause().stop().destroy();
        launch();
        click("My bookmarks");
        assertFalse(texts().stream().anyMatch(t -> t.startsWith("Matthew 1:2")));
        // Bookmark entries read as the reference, a colon and the verse, and they survive the
        // relaunch.
        click("Matthew 1:1: " + Bible.verse(39, 1, 1));
        awaitChapter(39, 1);
    }

    @Test
    public void readingPlanOffersTodaysFivePsalms() throws Exception {
        launch();
        click("Reading plans");
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % 30;
        await("Psalms in 30 days: read five psalms a day, in order. Today is day " + (day + 1) + " ");
        List<String> expected = new ArrayList<>();
        // Zero-based day d covers psalms 5d+1 to 5d+5; day 29 gives 146 to 150, the last psalms.
        for (int i = 1; i <= 5; i++) expected.add("Psalm " + (day * 5 + i));
        assertEquals(expected, texts().stream().filter(t -> t.startsWith("Psalm ")).collect(Collectors.toList()));
        click("Psalm " + (day * 5 + 5));
        awaitChapter(18, day * 5 + 5);
    }

    @Test
    public void searchIgnoresCaseCapsAt120AndNeedsThreeLetters() throws Exception {
        launch();
        search("ab");
        assertEquals("Type at least three letters", toast());
        search("the");
        await("120+ verses found");
        // The pattern matches result lines like "Psalms 23:1: ..."; exactly 120 are listed even
        // though more verses match.
        assertEquals(120, texts().stream().filter(t -> t.matches(".* \\d+:\\d+: .*")).count());
        click("Home");
        search("LORD IS MY SHEPHERD");
        // An all-caps query still finds the one verse, so matching ignores case.
        await("1 verses found");
        click("Psalms 23:1: The LORD is my shepherd");
        awaitChapter(18, 23);
    }

    @Test
    public void everyScreenButReadingHasOneTestBanner() throws Exception {
        launch();
        assertOneTestBanner();
        // Walks library, a chapter grid, home, bookmarks and plans, checking for one banner after
        // each step.
        for (String button : new String[]{"Library", "Genesis", "Library", "Home", "My bookmarks", "Home", "Reading plans"}) {
            click(button);
            assertOneTestBanner();
        }
        click("Home");
        search("shepherd");
        await("Psalms 23:1: The LORD is my shepherd");
        assertOneTestBanner();
    }

    @Test
    public void interstitialShowsOnlyWhenLoadedAndReloadsAfterDismissal() throws Exception {
        launch();
        // Whatever an earlier test left, one call leaves no ad ready.
        Ads.showInterstitial(activity);
        // Right after that call nothing is ready, so show returns false; idling then runs the load
        // that InterstitialAd posted.
        assertFalse(Ads.showInterstitial(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Ads.showInterstitial(activity));
        shadowOf(Looper.getMainLooper()).idle();
        // InterstitialAd.show fires the dismissal callback at once, and the load it triggers is
        // run by the idle just before.
        assertTrue("reloaded after the dismissal", Ads.showInterstitial(activity));
    }

    @Test
    public void rewardRunsOnceWithOrWithoutAnAd() throws Exception {
        launch();
        // A one-element array lets the lambdas increment a counter from the test.
        int[] rewards = {0};
        Ads.showRewarded(activity, () -> {});
        // The first call uses up any ready ad, so this one finds none and the reward must still
        // run once.
        Ads.showRewarded(activity, () -> rewards[0]++);
        assertEquals(1, rewards[0]);
        shadowOf(Looper.getMainLooper()).idle();
        Ads.showRewarded(activity, () -> rewards[0]++);
        // After idling, a loaded rewarded ad is shown, and RewardedAd.show grants the reward
        // before dismissing.
        assertEquals(2, rewards[0]);
    }

    @Test
    public void adsInitLoadsOnceAndTestIdsAreServed() throws Exception {
        launch();
        Ads.init(activity);
        // An idle main looper means the second init posted no new ad loads.
        assertTrue("a second init posts no loads", shadowOf(Looper.getMainLooper()).isIdle());
        assertEquals("ca-app-pub-3940256099942544/6300978111", AdsConfig.bannerId());
        assertEquals("ca-app-pub-3940256099942544/1033173712", AdsConfig.interstitialId());
        assertEquals("ca-app-pub-3940256099942544/5224354917", AdsConfig.rewardedId());
    }
}
