/*
 * Drives ExampleActivity end to end under Robolectric while AdServerStub serves ads. It waits for
 * a preload, opens the on-demand dialog from the button, clicks the dialog's detail text, waits
 * for the landing page intent, then presses back to get the exit dialog. Views are found by
 * walking the window's view tree in pre-order, and the main looper is idled by hand so that posted
 * work runs.
 */
package example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.talmetor.aid.AdContent.TextName;
import stubs.AdServerStub;

/** Runs ExampleActivity under Robolectric against the ad server stand-in and prints what a person would see. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        AdServerStub.start();
        ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = app.get();
        // The ad loads off the main thread and may post back to it, so waitFor polls while idling
        // the looper.
        waitFor("an ad", () -> activity.adController.hasLoadedContent());

        // This text is what identifies the detail button among the dialog's TextViews.
        String detail = activity.adController.getLoadedContent().getTextNamed(TextName.BUTTON_TEXT);
        // A Button is a TextView, so the content view's button is expected to be the first
        // TextView found in pre-order.
        textViews(activity.getWindow().getDecorView()).get(0).performClick();  // "Show ad"
        List<TextView> dialogTexts = textViews(shownDialog().getWindow().getDecorView());
        System.out.println("ON_DEMAND dialog: " + texts(dialogTexts));

        for (TextView view : dialogTexts) {
            if (view.getText().toString().equals(detail)) view.performClick();
        }
        waitFor("the page", () -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent it returns, unlike the peek used while
        // waiting.
        System.out.println("opened: " + shadowOf(activity).getNextStartedActivity().getDataString());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        System.out.println("ON_EXIT dialog: " + texts(textViews(shownDialog().getWindow().getDecorView())));
        app.destroy();
    }

    /**
     * Each round checks the condition first, fails once 10 s have passed, idles the main looper,
     * then sleeps 50 ms.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; ! condition.call(); Thread.sleep(50)) {
            assertTrue("no " + what + " came within 10 s", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Idling first lets a dialog that is shown through a posted message appear before the latest
     * one is read.
     */
    private static Dialog shownDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static List<TextView> textViews(View view) {
        List<TextView> found = new ArrayList<TextView>();
        if (view instanceof TextView) found.add((TextView) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(textViews(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    private static List<String> texts(List<TextView> views) {
        List<String> texts = new ArrayList<String>();
        for (TextView view : views) texts.add(view.getText().toString());
        return texts;
    }
}
