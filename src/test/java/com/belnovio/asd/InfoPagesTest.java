/*
 * Robolectric tests that click MainActivity's menu items and check the intent each one starts. The
 * help, about and TalkBack items start WebViewActivity with a long extra naming the page; each
 * page is then built from that intent so its title and loaded asset can be checked. The privacy
 * item starts a view intent, and the mail item starts a chooser around a send intent. choose ties
 * these together: it clears the queue of started activities, clicks, and returns whatever that
 * click started.
 */
package com.belnovio.asd;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: the help, about and TalkBack pages; the privacy policy and mail-the-developer intents. */
@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest {

    /**
     * getNextStartedActivity pops from a queue, so without clearing it an activity left by an
     * earlier click could be returned; null comes back when the click started nothing.
     */
    private static Intent choose(MainActivity main, int menuId) {
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).clickMenuItem(menuId);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void menuOpensEachPageFromTheAssets() {
        MainActivity main = StartApp.launch(null);
        Object[][] pages = {{R.id.menu_help, 0L, "Help", "AudioPlayerHelp.htm"},
                {R.id.menu_about, 1L, "About", "About.htm"},
                {R.id.menu_talkback_help, 6L, "TalkBack Help", "TalkBackHelp.htm"}};
        for (Object[] p : pages) {
            Intent in = choose(main, (Integer) p[0]);
            assertEquals(WebViewActivity.class.getName(), in.getComponent().getClassName());
            assertEquals(p[1], in.getLongExtra(WebViewActivity.Is_Web_View_Intent_String, -1));
            // setup() drives the page through create, start and resume, so its WebView has been
            // told what to load before getLastLoadedUrl is read.
            Activity page = Robolectric.buildActivity(WebViewActivity.class, in).setup().get();
            assertEquals(p[2], page.getTitle().toString());
            WebView wv = page.findViewById(R.id.web_view);
            assertEquals("file:///android_asset/" + p[3], shadowOf(wv).getLastLoadedUrl());
        }
    }

    @Test
    public void privacyPolicyAndMailToTheDeveloper() {
        MainActivity main = StartApp.launch(null);
        Intent web = choose(main, R.id.menu_privacy_policy);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("https://www.appmaker.example/asd_android_privacy_policy.htm"), web.getData());

        Intent chooser = choose(main, R.id.menu_send_mail);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent under EXTRA_INTENT, so the mail fields are
        // checked on that inner intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"developer@appmaker.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(AmazingApplication.getAppName() + " for Android"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Android version"));
        // The mail goes without an attachment.
        assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // No browser on the device: the user is told, nothing is started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, an intent no activity can handle is not recorded as started, so
        // choose returns null and the menu handler's toast is all that is left to see.
        assertNull(choose(main, R.id.menu_privacy_policy));
        assertEquals("Failed to open browser.", ShadowToast.getTextOfLatestToast());
    }
}
