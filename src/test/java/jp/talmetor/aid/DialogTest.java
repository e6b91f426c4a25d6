/*
 * Shows real dialogs for a Robolectric-hosted Activity and checks what they contain and what their
 * taps do. It covers the plain-text and popup-image layouts, the exit dialog, the detail click
 * through the jump URL and its network error, the rotating alternative when no ad is loaded, and
 * localised texts. Ads come from AdServerStub through loadedController. Where a test needs a fixed
 * ad or session, it writes the controller's private fields by reflection and puts them back.
 * Dialogs appear through the main looper, so shownDialog idles it before reading the latest one.
 */
package jp.talmetor.aid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.talmetor.aid.AdContent.TextName;
import jp.talmetor.aid.AdController.CreativeStyle;
import jp.talmetor.aid.AdController.DialogType;

@RunWith(RobolectricTestRunner.class)
public class DialogTest extends AdTestSupport {
    @Test
    public void onDemandPlainTextDialogShowsAdReportsImpressionAndCloses() throws Exception {
        List<String> hooks = new ArrayList<String>();
        // The anonymous subclass overrides both hooks to record that "created" comes before
        // "shown".
        AdController controller = newController(new AdController("impression-media", newActivity()) {
            @Override protected void dialogDidCreated(Dialog dialog) { hooks.add("created"); }
            @Override protected void dialogDidShow(Dialog dialog) { hooks.add("shown"); }
        });
        controller.startPreloading();
        waitFor(controller::hasLoadedContent);
        AdContent content = controller.getLoadedContent();

        // The impression report goes to System.out, so the output is captured, and the finally
        // block restores it whatever fails.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            controller.showDialog(DialogType.ON_DEMAND);
            Dialog dialog = shownDialog();
            assertTrue(controller.isDialogShown());
            assertEquals(Arrays.asList("created", "shown"), hooks);
            for (TextName name : TextName.values()) {
                assertNotNull(name.toString(), findByText(dialog, content.getTextNamed(name)));
            }
            waitFor(() -> printed.toString().contains("impression: media=impression-media"));
            // After the dialog is shown, the controller loads another ad, so the loaded content
            // changes.
            waitFor(() -> controller.getLoadedContent() != content);

            findByText(dialog, "閉じる").performClick();
            assertFalse(dialog.isShowing());
            assertFalse(controller.isDialogShown());
        } finally {
            System.setOut(stdout);
        }
    }

    @Test
    public void onDemandPopupImageDialogShowsLogoCloseImageAndAnimation() throws Exception {
        AdController controller = loadedController(CreativeStyle.POPUP_IMAGE);
        AdContent gif = controller.getLoadedContent();
        // A one-image ad is swapped for the next one, which is expected to be a two-frame
        // animation with 500 ms per frame.
        if (gif.getImageCount() == 1) {
            gif = nextContent(controller);
        }
        controller.showDialog(DialogType.ON_DEMAND);
        Dialog dialog = shownDialog();

        List<ImageView> images = viewsOf(dialog.getWindow().getDecorView(), ImageView.class);
        // In drawing order these are the logo, the corner close button, then the ad image.
        assertEquals(3, images.size());
        assertTrue(images.get(0).getDrawable() instanceof BitmapDrawable);  // logo
        assertTrue(images.get(1).getDrawable() instanceof BitmapDrawable);  // corner close
        AnimationDrawable animation = (AnimationDrawable) images.get(2).getDrawable();
        assertEquals(2, animation.getNumberOfFrames());
        assertEquals(500, animation.getDuration(0));
        assertNotNull(findByText(dialog, gif.getTextNamed(TextName.BUTTON_TEXT)));

        images.get(1).performClick();
        assertFalse(dialog.isShowing());
    }

    /** A POPUP_IMAGE ad shows its image whether it has texts or not, and no image when it has none. */
    @Test
    public void popupImageDialogShowsImageWithoutTexts() throws Exception {
        AdController controller = newController(new AdController("image-media", newActivity()));
        // Writing _adContent by reflection puts a hand-built ad in place without going through the
        // server.
        Field loaded = AdController.class.getDeclaredField("_adContent");
        loaded.setAccessible(true);
        AdContent imageOnly = new AdContent(CreativeStyle.POPUP_IMAGE);
        Bitmap bitmap = Bitmap.createBitmap(300, 250, Bitmap.Config.ARGB_8888);
        // A single added bitmap is shown as it is; assertSame below checks that it is the very
        // same object.
        imageOnly.addImage(bitmap, 0);
        loaded.set(controller, imageOnly);
        controller.showDialog(DialogType.ON_DEMAND);
        List<ImageView> images = viewsOf(shownDialog().getWindow().getDecorView(), ImageView.class);
        assertSame(bitmap, ((BitmapDrawable) images.get(2).getDrawable()).getBitmap());

        AdContent textOnly = new AdContent(CreativeStyle.POPUP_IMAGE);
        textOnly.setTexts(Collections.singletonMap("button_text", "Open"));
        loaded.set(controller, textOnly);
        controller.showDialog(DialogType.ON_DEMAND);
        images = viewsOf(shownDialog().getWindow().getDecorView(), ImageView.class);
        // The image slot is still the third ImageView, but it holds no drawable when the ad has no
        // image.
        assertNull(images.get(2).getDrawable());
    }

    @Test
    public void onExitDialogQuitsOrCancels() throws Exception {
        Activity activity = newActivity();
        AdController controller = newController(new AdController("exit-media", activity));
        // No ad has been loaded, so the title comes from the alternative content.
        controller.showDialog(DialogType.ON_EXIT);
        Dialog dialog = shownDialog();
        assertNotNull(findByText(dialog, AdController.getAlternativeContent().getTextNamed(TextName.DIALOG_TITLE)));
        findByText(dialog, "キャンセル").performClick();
        assertFalse(dialog.isShowing());
        // Cancel only closes the dialog, while the quit button below also finishes the activity.
        assertFalse(activity.isFinishing());

        controller.showDialog(DialogType.ON_EXIT);
        dialog = shownDialog();
        findByText(dialog, "アプリ終了").performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void detailButtonOpensLandingPageThroughJump() throws Exception {
        AdController controller = loadedController(CreativeStyle.PLAIN_TEXT);
        AdContent content = controller.getLoadedContent();
        controller.showDialog(DialogType.ON_DEMAND);
        Dialog dialog = shownDialog();

        findByText(dialog, content.getTextNamed(TextName.BUTTON_TEXT)).performClick();
        // The click starts a touch process, which shows the connecting text until the landing page
        // opens.
        assertTrue(controller.hasActiveTouchProcess());
        assertNotNull(findByText(dialog, "通信中 ..."));
        waitFor(() -> shadowOf(controller.getActivity()).peekNextStartedActivity() != null);

        Intent intent = shadowOf(controller.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        String landing = landingOf(content.getTextNamed(TextName.DIALOG_TITLE));
        // The expected URL is the base URL, the media code, jump.cgi with the encoded landing URL
        // from stubs/ads.txt, then bt=g and a ucd of 32 hex digits.
        assertTrue(intent.getDataString(), intent.getDataString().matches(Pattern.quote(
                Config.BASE_URL_ + "test-media/jump.cgi?url=" + Uri.encode(landing) + "&bt=g&ucd=") + "[0-9a-f]{32}"));
        assertFalse(dialog.isShowing());
        assertFalse(controller.hasActiveTouchProcess());
    }

    /** A click the ad server can't answer shows "Network error" after 2 s; a tap on the cover clears it. */
    @Test
    public void failedClickShowsNetworkErrorUntilCoverIsTapped() throws Exception {
        AdController controller = loadedController(CreativeStyle.PLAIN_TEXT);
        String buttonText = controller.getLoadedContent().getTextNamed(TextName.BUTTON_TEXT);
        controller.showDialog(DialogType.ON_DEMAND);
        Dialog dialog = shownDialog();
        // _sessionKey is static, so it is set to a key AdServerStub never served, and the finally
        // block restores it before other tests run.
        Field sessionKey = AdController.class.getDeclaredField("_sessionKey");
        sessionKey.setAccessible(true);
        Object realKey = sessionKey.get(null);
        sessionKey.set(null, "neverserved");  // the stand-in served nothing under this key
        try {
            View button = findByText(dialog, buttonText);
            button.performClick();
            waitFor(() -> ! controller.hasActiveTouchProcess());
        } finally {
            sessionKey.set(null, realKey);
        }
        // The error text is not there yet when the touch process ends; it appears only after the
        // looper advances 2 s.
        assertNull(findByText(dialog, "通信エラーが起きました"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        View error = findByText(dialog, "通信エラーが起きました");
        assertNotNull(error);
        assertTrue(dialog.isShowing());
        // The detail button stays disabled while the error is shown.
        assertFalse(findByText(dialog, buttonText).isEnabled());

        ((View) error.getParent()).performClick();
        // Tapping the error text's parent, the cover, removed the error and enabled the button
        // again, and no page was opened.
        assertNull(findByText(dialog, "通信エラーが起きました"));
        assertTrue(findByText(dialog, buttonText).isEnabled());
        assertNull(shadowOf(controller.getActivity()).getNextStartedActivity());
    }

    @Test
    public void withoutAdShowsRotatingAlternativeAndItsServicePage() throws Exception {
        AdController controller = newController(new AdController("alt-media", newActivity()));
        // With no ad loaded, each show takes the next alternative, so two shows in a row give
        // different button texts.
        controller.showDialog(DialogType.ON_DEMAND);
        String first = alternativeButtonText(shownDialog());
        controller.showDialog(DialogType.ON_DEMAND);
        Dialog dialog = shownDialog();
        String second = alternativeButtonText(dialog);
        assertNotEquals(first, second);

        findByText(dialog, second).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(findByText(dialog, "本日のおすすめサービス"));
        WebView web = viewsOf(dialog.getWindow().getDecorView(), WebView.class).get(0);
        String url = shadowOf(web).getLastLoadedUrl();
        // The service page is ALT_SERVICE_URL_ with {%M} set to the media code and {%U} emptied,
        // and the URL ends in 32 hex digits or _unknown_.
        String page = Config.ALT_SERVICE_URL_.replace("{%M}", "alt-media").replace("{%U}", "");
        assertTrue(url, url.matches(Pattern.quote(page) + "([0-9a-f]{32}|_unknown_)"));
        findByText(dialog, "戻る").performClick();
        assertFalse(dialog.isShowing());
    }

    /** ON_DEMAND: a tap on the image slides the detail button up over it and shows Close; another slides it back. */
    @Test
    public void tapOnPopupImageSlidesDetailButton() throws Exception {
        AdController controller = loadedController(CreativeStyle.POPUP_IMAGE);
        String buttonText = controller.getLoadedContent().getTextNamed(TextName.BUTTON_TEXT);
        controller.showDialog(DialogType.ON_DEMAND);
        View button = findByText(shownDialog(), buttonText);
        // The button's frame holds the Close view at index 0 and the image at index 1.
        ViewGroup frame = (ViewGroup) button.getParent();
        View close = frame.getChildAt(0);
        View image = frame.getChildAt(1);
        assertEquals(View.INVISIBLE, close.getVisibility());

        image.performClick();
        // Advancing 500 ms lets the slide finish before visibility and margin are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, close.getVisibility());
        assertTrue(((FrameLayout.LayoutParams) button.getLayoutParams()).bottomMargin > 0);

        image.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, close.getVisibility());
        assertEquals(0, ((FrameLayout.LayoutParams) button.getLayoutParams()).bottomMargin);

        // In ON_EXIT, a tap on the frame's first child gives the button a nudge that plays once
        // forward and once back.
        controller.showDialog(DialogType.ON_EXIT);
        button = findByText(shownDialog(), buttonText);
        ((ViewGroup) button.getParent()).getChildAt(0).performClick();
        Animation nudge = button.getAnimation();
        assertEquals(Animation.REVERSE, nudge.getRepeatMode());
        assertEquals(1, nudge.getRepeatCount());
    }

    @Test
    public void messageStringsLocaliseTheDialogs() {
        // get returns the key itself when no text is stored for it.
        assertEquals("閉じる", MessageStrings.get("Close"));
        assertEquals("Unknown", MessageStrings.get("Unknown"));
        assertTrue(MessageStrings.allKeys().containsAll(Arrays.asList("Close", "Cancel", "Quit App",
                "Check Now", "Back", "Connecting ...", "Network error", "Featured Apps Today")));
        // set changes the text of dialogs built afterwards, and the finally block puts the old
        // text back for the other tests.
        MessageStrings.set("Close", "Shut");
        try {
            AdController controller = newController(new AdController("words-media", newActivity()));
            controller.showDialog(DialogType.ON_DEMAND);
            assertNotNull(findByText(shownDialog(), "Shut"));
        } finally {
            MessageStrings.set("Close", "閉じる");
        }
    }

    /**
     * Gives whichever of the alternatives' button texts the dialog shows, or null.
     */
    private static String alternativeButtonText(Dialog dialog) {
        for (String text : Arrays.asList("アプリを見る", "神アプリ一覧", "はい")) {
            if (findByText(dialog, text) != null) return text;
        }
        return null;
    }
}
