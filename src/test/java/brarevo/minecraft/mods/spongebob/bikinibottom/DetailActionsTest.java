/*
 * Robolectric tests for the add-on detail screen, each run against a local Backend whose base URL
 * is kept in url to build the expected links. open sets the shared screen field, and only returns
 * once suggestion cards have been added, so the page is loaded before anything else runs. tap
 * clicks a phrase in the description, and menu drives the dialog behind the right-hand button;
 * both read screen, so open must run first. The tests check the intents started, the clipboard,
 * dialogs, the translated text, the reference page's results and the suggestion and ad cards.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.addon.suggestion.AddonSuggestionFragment;

/** Links, share, translate, reference page, suggestion cards: on the add-on screen opened by id. */
@RunWith(RobolectricTestRunner.class)
public class DetailActionsTest {

    /**
     * Captured when the test instance is created, before any test changes the default locale, so
     * tearDown can put it back after the translate test sets English, French and German.
     */
    private final Locale locale = Locale.getDefault();
    private String url;
    private AddonDetailActivity screen;

    @Before
    public void setUp() throws Exception {
        // Every expected link below is this base plus a path, for example url +
        // "/pages/help.html".
        url = Backend.start();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /**
     * Runs the full create-start-resume lifecycle with the id in the ADDONID extra. A second call
     * replaces screen, so later helpers act on the newest page.
     */
    private void open(String id) throws Exception {
        screen = Robolectric.buildActivity(AddonDetailActivity.class,
                new Intent(MyApplication.getContext(), AddonDetailActivity.class).putExtra("ADDONID", id)).setup().get();
        ViewGroup cards = screen.findViewById(R.id.main_suggestion_container);
        // The first suggestion card is the signal that loading has finished; tests read views that
        // are filled from the same load.
        Backend.await(() -> cards.getChildCount() > 0);
    }

    /**
     * Taps the description at the middle character of the first occurrence of target. The target
     * must appear in the text, since indexOf would give -1 and the offset would then be wrong.
     */
    private void tap(String target) {
        TextView view = screen.findViewById(R.id.txt_desc);
        Layout layout = view.getLayout();
        // For example, "help page" has length 9, so the offset is its start plus 4, well inside
        // any span covering the phrase rather than on its edge.
        int offset = view.getText().toString().indexOf(target) + target.length() / 2;
        int line = layout.getLineForOffset(offset);
        // Layout coordinates exclude the view's padding, so total padding is added to turn them
        // into view coordinates; y is the vertical middle of the line holding the offset.
        float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
        // A DOWN and an UP at the same point, with zero times, make one click that the link
        // handling of the TextView can resolve to the span under it.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
    }

    /** Opens the screen's menu and picks the option that starts with the label; returns the options shown. */
    private List<String> menu(String label) {
        screen.findViewById(R.id.btn_right).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        List<String> options = new ArrayList<>();
        // Items are turned into strings with String.valueOf, so the returned labels are whatever
        // the adapter items print as.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            options.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        // Every option whose label starts with label is clicked, not only the first. When none
        // match, nothing is clicked and the dialog stays open, which the translate test uses to
        // read the menu.
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).startsWith(label)) {
                list.performItemClick(null, i, i);
            }
        }
        return options;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void descriptionLinksOpenCopyAndShow() throws Exception {
        open("a1");
        tap("help page");
        // getNextStartedActivity removes the intent it returns, so each following check sees only
        // the intent started by its own tap.
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(url + "/pages/help.html", open.getDataString());

        // Unlike the help page link, which leaves the app through ACTION_VIEW, the tutorial link
        // opens the in-app HelpActivity with the page URL in an extra.
        tap("tutorial");
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(url + "/pages/tutorial.html", page.getStringExtra("WEBVIEW_URL"));

        tap("Jellyfish Fields pack");
        // The add-on link starts its activity only after some asynchronous step, so the test waits
        // with a peek, which leaves the intent in place for the next line.
        Backend.await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        Intent addon = shadowOf(screen).getNextStartedActivity();
        assertEquals(AddonDetailActivity.class.getName(), addon.getComponent().getClassName());
        // The title comes from the EXTRA_INFO map, not from the tapped text: the link reads "pack"
        // but the title reads "Pack".
        assertEquals("Jellyfish Fields Pack", ((HashMap) addon.getSerializableExtra("EXTRA_INFO")).get("title"));

        // A number in the description is copied rather than opened, and a toast confirms the copy.
        tap("4815162342");
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("4815162342", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());

        tap("credits");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Map by Coral Crew. Textures by Reef Studio.", ((TextView) dialog.findViewById(R.id.textView)).getText().toString());
        dialog.findViewById(R.id.dialog_popup_ok).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * Two share targets for ACTION_SEND with text/plain are registered first, so the share code
     * finds exactly these two apps.
     */
    @Test
    public void shareHandsTheAddonLinkToTheShareApps() throws Exception {
        for (String app : new String[] {"com.google.android.gm", "com.twitter.android"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = app;
            info.activityInfo.name = app + ".Share";
            shadowOf(MyApplication.getContext().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
        }
        open("a1");
        menu("Share");
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail app's intent becomes the chooser's main intent and is the only one carrying a
        // subject; the second app is passed as the single initial intent, with the same link and
        // no subject.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.google.android.gm", mail.getPackage());
        assertEquals(url + "/addons?addonid=a1", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Addons for Minecraft", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, others.length);
        assertEquals(url + "/addons?addonid=a1", ((Intent) others[0]).getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(((Intent) others[0]).hasExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void translateReplacesKnownPhrasesOnlyOutsideEnglishAndAnUnknownLanguageLeavesTheText() throws Exception {
        // The remote config read at start turns the option on.
        Robolectric.buildActivity(MainActivity.class).setup();
        // The translate flag is read from SharedPreferences, so the test goes on only after the
        // start-up config has stored it as true.
        Backend.await(() -> MyApplication.getContext().getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE).getBoolean("PREF_TRANSLATE_ENABLE", false));
        Locale.setDefault(Locale.ENGLISH);
        open("a1");
        // In English the menu has no Translate option, so menu clicks nothing and only the two
        // options come back.
        assertEquals(Arrays.asList("Report", "Share"), menu("Translate"));
        // Nothing was picked, so the dialog is still open and must be closed before the next menu
        // call.
        ShadowDialog.getLatestDialog().dismiss();
        TextView desc = screen.findViewById(R.id.txt_desc);
        String original = desc.getText().toString();

        // French has no known phrases: the translation must finish, the progress dialog must
        // close, and the text must stay exactly as it was.
        Locale.setDefault(Locale.FRENCH);
        menu("Translate");
        shadowOf(Looper.getMainLooper()).idle();
        Backend.await(() -> !screen.progressDialog.isShowing());
        assertFalse(screen.progressDialog.isShowing());
        assertEquals(original, desc.getText().toString());

        Locale.setDefault(Locale.GERMAN);
        // With German as the default, Translate is the third option and names the language in its
        // own form.
        assertEquals("Translate to Deutsch", menu("Translate").get(2));
        Backend.await(() -> desc.getText().toString().startsWith("Eine ganze Stadt"));
        // The expected text is the original with just the three known sentences swapped out; the
        // rest, links included, must be unchanged.
        assertEquals(original.replace("A whole town under the sea.", "Eine ganze Stadt unter dem Meer.")
                .replace("Read the help page first, then watch the tutorial.", "Lies zuerst die Hilfeseite und sieh dir dann die Anleitung an.")
                .replace("Tap for credits.", "Tippe für die Mitwirkenden."), desc.getText().toString());
    }

    @Test
    public void referencePageFollowsPagesHandsOtherSchemesOnAndOnlyAFileIsDownloadedThroughItsRow() throws Exception {
        open("a1");
        // The reference link of a1 starts AdflyActivity for a result, and that intent is replayed
        // to build the page.
        screen.findViewById(R.id.txt_ref).performClick();
        ShadowActivity.IntentForResult reference = shadowOf(screen).getNextStartedActivityForResult();
        AdflyActivity page = Robolectric.buildActivity(AdflyActivity.class, reference.intent).setup().get();
        assertEquals("Coral Crew", ((TextView) page.findViewById(R.id.txt_title)).getText().toString());
        WebView web = page.findViewById(R.id.webview);
        assertEquals(url + "/pages/reference.html", shadowOf(web).getLastLoadedUrl());
        // A false return lets the WebView load same-server pages itself, while a market scheme URL
        // returns true and is started as its own activity, leaving the page open.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url + "/pages/help.html"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=x"));
        assertEquals("market://details?id=x", shadowOf(page).getNextStartedActivity().getDataString());
        assertFalse(page.isFinishing());

        // Leaving with the back button gives RESULT_CANCELED, and handing that back must leave the
        // first download row's label at download.
        page.findViewById(R.id.btn_left).performClick();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
        shadowOf(screen).receiveResult(reference.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        TextView action = ((ViewGroup) screen.findViewById(R.id.layout_content_download)).getChildAt(0).findViewById(R.id.txt_ref_type);
        assertEquals(screen.getString(R.string.download), action.getText().toString());

        screen.findViewById(R.id.txt_ref).performClick();
        reference = shadowOf(screen).getNextStartedActivityForResult();
        page = Robolectric.buildActivity(AdflyActivity.class, reference.intent).setup().get();
        web = page.findViewById(R.id.webview);
        // A link to a file under /files makes the page finish by itself; once its result is handed
        // back, the row label turns to install after the download.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url + "/files/bikini-bottom.mcworld");
        assertTrue(page.isFinishing());
        shadowOf(screen).receiveResult(reference.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        Backend.await(() -> screen.getString(R.string.install).contentEquals(action.getText()));
        assertEquals(screen.getString(R.string.install), action.getText().toString());

        // For a3 the reference page is opened outside the app with ACTION_VIEW instead of for a
        // result.
        open("a3");
        screen.findViewById(R.id.txt_ref).performClick();
        Intent external = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(url + "/pages/reference.html", external.getDataString());
    }

    @Test
    public void suggestionCardOpensItsAddonAndItsReviews() throws Exception {
        open("a1");
        // The first suggestion card belongs to add-on a4, whose detail screen shows "Sandy's
        // Treedome" and whose reviews are requested by id below.
        ViewGroup card = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.main_suggestion_container)).getChildAt(0);
        card.findViewById(R.id.btn_more).performClick();
        ShadowActivity.IntentForResult detail = shadowOf(screen).getNextStartedActivityForResult();
        // Detail screens are requested with code 500 and reviews with code 600.
        assertEquals(500, detail.requestCode);
        AddonDetailActivity other = Robolectric.buildActivity(AddonDetailActivity.class, detail.intent).setup().get();
        assertEquals("Sandy's Treedome", ((TextView) other.findViewById(R.id.txt_title_sub)).getText().toString());

        card.findViewById(R.id.review_images).performClick();
        ShadowActivity.IntentForResult reviews = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ReviewActivity.class.getName(), reviews.intent.getComponent().getClassName());
        assertEquals("a4", reviews.intent.getStringExtra("EXTRA_ADDON_ID"));
        assertEquals(600, reviews.requestCode);
    }

    @Test
    public void adCardLoadsItsNativeAd() throws Exception {
        open("a1");
        // A card whose map has ADS set to true is treated as an ad slot, with its ad unit id and
        // size.
        HashMap ad = new HashMap();
        ad.put("ADS", true);
        ad.put("ID", 1);
        ad.put("AD_UNIT_ID", "unit");
        ad.put("WIDTH", 1000);
        ad.put("HEIGHT", 600);
        Bundle args = new Bundle();
        args.putSerializable("ADDON", ad);
        AddonSuggestionFragment card = new AddonSuggestionFragment();
        card.setArguments(args);
        // commitNow attaches the fragment at once, so its view exists before the looper is idled
        // to let the ad load.
        screen.getSupportFragmentManager().beginTransaction().add(R.id.main_suggestion_container, card).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewGroup) card.getView().findViewById(R.id.ads_container)).getChildCount());
    }
}
