package jp.talmetor.aid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.AdServerStub;

/** What the tests share: the ad server stand-in, an Activity as host, waiting, and finding views by text. */
abstract class AdTestSupport {
    private final List<AdController> _controllers = new ArrayList<AdController>();

    @Before
    public void startAdServer() throws Exception {
        AdServerStub.start();
    }

    @After
    public void stopControllers() {
        for (AdController controller : _controllers) {
            controller.stopPreloading();
        }
    }

    Activity newActivity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    AdController newController(AdController controller) {
        _controllers.add(controller);
        return controller;
    }

    /** A started controller of the given style, once it has loaded an ad from the stand-in. */
    AdController loadedController(AdController.CreativeStyle style) throws Exception {
        AdController controller = newController(new AdController("test-media", newActivity()));
        controller.setCreativeStyle(style);
        assertTrue(controller.startPreloading());
        waitFor(controller::hasLoadedContent);
        return controller;
    }

    /** Asks for the next ad and gives it once it has replaced the loaded one. */
    static AdContent nextContent(AdController controller) throws Exception {
        AdContent loaded = controller.getLoadedContent();
        controller.refresh();
        waitFor(() -> controller.getLoadedContent() != loaded);
        return controller.getLoadedContent();
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (! condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The landing URL that stubs/ads.txt gives the ad of this title, or null. */
    static String landingOf(String title) throws Exception {
        for (String line : Files.readAllLines(Paths.get("stubs", "ads.txt"), StandardCharsets.UTF_8)) {
            String[] ad = line.split("\t");
            if (ad.length > 3 && ad[3].equals(title)) return ad[2];
        }
        return null;
    }

    static Dialog shownDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The views of that type under root, in drawing order. */
    static <T extends View> List<T> viewsOf(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) found.add(type.cast(root));
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(viewsOf(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** The first view of the dialog that shows the text, or null. */
    static View findByText(Dialog dialog, String text) {
        for (TextView view : viewsOf(dialog.getWindow().getDecorView(), TextView.class)) {
            if (text.equals(view.getText().toString())) return view;
        }
        return null;
    }
}
