/*
 * Checks AdController's construction rules and settings without showing any ad: the creative style
 * read from package and activity meta-data, the format of the media code, and a dialog blocker
 * that filters attempts while the attempt counters still count every one. Each controller goes
 * through newController, so the shared support stops its preloading after the test.
 */
package jp.talmetor.aid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.talmetor.aid.AdController.CreativeStyle;
import jp.talmetor.aid.AdController.DialogType;

@RunWith(RobolectricTestRunner.class)
public class AdControllerTest extends AdTestSupport {
    @Test
    public void createsControllerWithStyleFromMetaData() throws Exception {
        Activity activity = newActivity();
        AdController controller = newController(new AdController("m.code-1", activity));
        // With no style in the meta-data the controller starts as PLAIN_TEXT, and setCreativeStyle
        // replaces that.
        assertEquals(CreativeStyle.PLAIN_TEXT, controller.getCreativeStyle());
        controller.setCreativeStyle(CreativeStyle.POPUP_IMAGE);
        assertEquals(CreativeStyle.POPUP_IMAGE, controller.getCreativeStyle());

        try {
            // The slash is not among the allowed characters, so the constructor rejects the media
            // code.
            new AdController("a/b", activity);
            fail("bad media code");
        } catch (IllegalArgumentException expected) {
        }
        try {
            new AdController("ab", null);
            fail("null activity");
        } catch (IllegalArgumentException expected) {
        }
    }

    /** The application's meta-data gives the style, and the activity's wins over it; an unknown name gives none. */
    @Test
    public void activityMetaDataWinsOverApplicationMetaData() throws Exception {
        // The activity is built without setup; only its package manager and package name are used.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        PackageInfo pkg = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        pkg.applicationInfo.metaData = styleBundle("POPUP_IMAGE");
        // Installing the package again makes the new application meta-data visible to the next
        // controller that is built.
        shadowOf(activity.getPackageManager()).installPackage(pkg);
        assertEquals(CreativeStyle.POPUP_IMAGE, newController(new AdController("ab", activity)).getCreativeStyle());

        ActivityInfo info = new ActivityInfo();
        info.packageName = activity.getPackageName();
        info.name = Activity.class.getName();
        info.metaData = styleBundle("PLAIN_TEXT");
        // The activity's own entry names PLAIN_TEXT and takes precedence over the application's
        // POPUP_IMAGE.
        shadowOf(activity.getPackageManager()).addOrUpdateActivity(info);
        assertEquals(CreativeStyle.PLAIN_TEXT, newController(new AdController("ab", activity)).getCreativeStyle());

        // an unknown style name is passed over: the application's, then PLAIN_TEXT
        info.metaData = styleBundle("NO_SUCH_STYLE");
        shadowOf(activity.getPackageManager()).addOrUpdateActivity(info);
        assertEquals(CreativeStyle.POPUP_IMAGE, newController(new AdController("ab", activity)).getCreativeStyle());
        pkg.applicationInfo.metaData = styleBundle("NO_SUCH_STYLE");
        shadowOf(activity.getPackageManager()).installPackage(pkg);
        // When neither entry names a known style, PLAIN_TEXT applies.
        assertEquals(CreativeStyle.PLAIN_TEXT, newController(new AdController("ab", activity)).getCreativeStyle());
    }

    private static Bundle styleBundle(String style) {
        Bundle bundle = new Bundle();
        bundle.putString(AdController.DEFAULT_CREATIVE_STYLE_KEY, style);
        return bundle;
    }

    @Test
    public void mediaCodeIsTwoToSixtyThreeOfLettersDigitsAndMarks() {
        // Replacing the NUL characters of a new 63-char array gives 63 'x's, the longest code
        // accepted; one more character is rejected.
        String max = new String(new char[63]).replace('\0', 'x');
        assertTrue(AdController.isValidMediaCode("ab"));
        assertTrue(AdController.isValidMediaCode("Az_0-9.z"));
        assertTrue(AdController.isValidMediaCode(max));
        assertFalse(AdController.isValidMediaCode(max + "x"));
        // A single character, a space or null returns false rather than throwing.
        assertFalse(AdController.isValidMediaCode("a"));
        assertFalse(AdController.isValidMediaCode("a b"));
        assertFalse(AdController.isValidMediaCode(null));
    }

    /** Every attempt counts, blocked or not; a blocker that says true keeps the dialog closed. */
    @Test
    public void blockerStopsDialogsAndAttemptsAreCounted() {
        AdController controller = newController(new AdController("block-media", newActivity()));
        List<DialogType> asked = new ArrayList<DialogType>();
        // asked.add always returns true, so the blocker records every type but returns true,
        // blocking, only for ON_EXIT.
        controller.setDialogBlocker((c, type) -> asked.add(type) && type == DialogType.ON_EXIT);
        controller.showDialog(DialogType.ON_EXIT);
        assertFalse(controller.isDialogShown());
        controller.showDialog(DialogType.ON_DEMAND);
        assertTrue(controller.isDialogShown());
        assertEquals(asked, Arrays.asList(DialogType.ON_EXIT, DialogType.ON_DEMAND));
        // The blocked ON_EXIT attempt still counts, so the total is 2 and each type has 1.
        assertEquals(2, controller.countAttemptsToShowDialog());
        assertEquals(1, controller.countAttemptsToShowDialogOfType(DialogType.ON_EXIT));
        assertEquals(1, controller.countAttemptsToShowDialogOfType(DialogType.ON_DEMAND));
        try {
            controller.countAttemptsToShowDialogOfType(null);
            fail("unknown type");
        } catch (IllegalArgumentException expected) {
        }
    }
}
