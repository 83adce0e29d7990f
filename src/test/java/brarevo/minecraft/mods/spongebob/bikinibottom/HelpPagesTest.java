/*
 * Robolectric test of the More tab: each option starts its screen, and the Help page loads its
 * URL, keeps same-server pages in its WebView, moves back and forward, reloads, hands other
 * schemes to other apps and closes with RESULT_CANCELED.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import brarevo.minecraft.mods.spongebob.bikinibottom.request.RequestAddonsActivity;

/** The More tab's options, and its Help and Tutorial pages. */
@RunWith(RobolectricTestRunner.class)
public class HelpPagesTest {

    private String url;

    @Before
    public void setUp() throws Exception {
        url = Backend.start();
    }

    @Test
    public void moreTabOptionsOpenTheirScreensAndTheHelpPageNavigatesAndCloses() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The More tab is page 1 of the main pager.
        main.findViewById(R.id.tab_more).performClick();
        assertEquals(1, main.getCurrentPage());
        List<String> texts = Backend.texts(main.findViewById(R.id.container));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Help", "Tutorial", "Notifications", "Add-on Requests")));
        main.findViewById(R.id.option_notifications).performClick();
        assertEquals(NotificationsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.option_request).performClick();
        assertEquals(RequestAddonsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.option_tutorial).performClick();
        assertEquals("Tutorial", shadowOf(main).getNextStartedActivity().getStringExtra("WEBVIEW_TITLE"));
        main.findViewById(R.id.option_help).performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getStringExtra("WEBVIEW_URL").endsWith("/help.html"));

        HelpActivity page = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        assertEquals("Help", ((TextView) page.findViewById(R.id.txt_title)).getText().toString());
        WebView web = page.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(help.getStringExtra("WEBVIEW_URL"), shadow.getLastLoadedUrl());
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, url + "/pages/tutorial.html"));
        // Two history entries are pushed so the back and forward buttons have somewhere to go.
        shadow.pushEntryToHistory(shadow.getLastLoadedUrl());
        shadow.pushEntryToHistory(url + "/pages/tutorial.html");
        // Back returns to the help page, and forward goes again to the tutorial page.
        page.findViewById(R.id.web_to_pre).performClick();
        assertEquals(help.getStringExtra("WEBVIEW_URL"), web.getOriginalUrl());
        page.findViewById(R.id.web_to_post).performClick();
        assertEquals(url + "/pages/tutorial.html", web.getOriginalUrl());
        page.findViewById(R.id.web_refresh).performClick();
        // The refresh button reloads the WebView exactly once.
        assertEquals(1, shadow.getReloadInvocations());
        // A mailto link returns true and is started as its own activity with the same URI.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "mailto:help@example.com"));
        assertEquals("mailto:help@example.com", shadowOf(page).getNextStartedActivity().getDataString());

        // The left button finishes the page without setting a result, so the result code stays
        // RESULT_CANCELED.
        page.findViewById(R.id.btn_left).performClick();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
    }
}
