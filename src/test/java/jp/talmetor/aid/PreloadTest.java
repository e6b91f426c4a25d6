/*
 * Checks the content that AdController preloads, obtained through AdTestSupport helpers, and
 * parses server replies with the nested BannerLoader reached by reflection. parse() builds a
 * loader with a given idx and runs readStream on an XML string; call() then invokes getters on the
 * result by name.
 */
package jp.talmetor.aid;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.talmetor.aid.AdContent.TextName;
import jp.talmetor.aid.AdController.CreativeStyle;

@RunWith(RobolectricTestRunner.class)
public class PreloadTest extends AdTestSupport {
    @Test
    public void preloadsPlainTextAdAndStops() throws Exception {
        AdController controller = loadedController(CreativeStyle.PLAIN_TEXT);
        AdContent content = controller.getLoadedContent();
        assertEquals(CreativeStyle.PLAIN_TEXT, content.getCreativeStyle());
        assertNotNull(landingOf(content.getTextNamed(TextName.DIALOG_TITLE)));
        assertNotNull(content.getTextNamed(TextName.DESCRIPTION));
        assertNotNull(content.getTextNamed(TextName.BUTTON_TEXT));
        assertEquals(0, content.getImageCount());
        // With content already loaded, starting again returns false; the first stop returns true
        // and clears the content, so a second stop returns false.
        assertFalse(controller.startPreloading());
        assertTrue(controller.stopPreloading());
        assertFalse(controller.hasLoadedContent());
        assertFalse(controller.stopPreloading());
    }

    /** The stand-in serves its PNG ad and its two-frame GIF ad in turn. */
    @Test
    public void preloadsPopupImageAdsAsBitmapOrGifFrames() throws Exception {
        AdController controller = loadedController(CreativeStyle.POPUP_IMAGE);
        AdContent first = controller.getLoadedContent();
        // Which ad comes first depends on how far the server's rotation moved during earlier
        // requests, so the two are told apart by image count, not by order.
        AdContent second = nextContent(controller);
        AdContent png = first.getImageCount() == 1 ? first : second;
        AdContent gif = first.getImageCount() == 1 ? second : first;

        assertEquals(1, png.getImageCount());
        assertEquals(300, png.getImageAt(0).getWidth());
        assertEquals(CreativeStyle.POPUP_IMAGE, png.getCreativeStyle());
        assertEquals(2, gif.getImageCount());
        assertEquals(500, gif.getDelayAt(0));
        assertEquals(500, gif.getDelayAt(1));
        // The same point has a different color in each frame, so the frames hold separate pixels.
        assertEquals(0xffd02020, gif.getImageAt(0).getPixel(150, 100));
        assertEquals(0xff20a040, gif.getImageAt(1).getPixel(150, 100));
        assertNotNull(gif.getTextNamed(TextName.DIALOG_TITLE));
    }

    /** The reply's XML as BannerLoader reads it: absolute and relative paths, and no content. */
    @Test
    public void readsImagePathsAndEmptyReplies() throws Exception {
        // An absolute path is returned as it is, ignoring imgbase.
        Object absolute = parse(7, "<ads><imgbase href=\"http://img.example/\"/><content idx=\"7\" key=\"k\">"
                + "<path>https://cdn.example/a.png</path><text name=\"dialog_title\">T</text></content></ads>");
        assertEquals("https://cdn.example/a.png", call(absolute, "getURLString"));
        assertEquals("T", call(absolute, "getText", "dialog_title"));

        Object relative = parse(7, "<ads><imgbase href=\"http://img.example/i/\"/>"
                + "<content idx=\"57\" key=\"k2\"><path>b.gif</path></content></ads>");
        // A relative path is appended to the imgbase href; idx_ comes from the content's idx
        // attribute, 57, not from the 7 given to parse.
        assertEquals("http://img.example/i/b.gif", call(relative, "getURLString"));
        assertEquals(57, relative.getClass().getDeclaredField("idx_").get(relative));

        // With no content element, idx_ keeps the 9 passed in and the URL is null.
        Object empty = parse(9, "<ads></ads>");
        assertEquals(9, empty.getClass().getDeclaredField("idx_").get(empty));
        assertNull(call(empty, "getURLString"));
    }

    private static Object parse(int idx, String xml) throws Exception {
        // The $ form is the binary name of the nested class; setAccessible lets the test reach the
        // constructor and readStream.
        Class<?> loader = Class.forName("jp.talmetor.aid.AdController$BannerLoader");
        Constructor<?> make = loader.getDeclaredConstructor(int.class, String.class, CreativeStyle.class);
        make.setAccessible(true);
        Method read = loader.getDeclaredMethod("readStream", java.io.InputStream.class);
        read.setAccessible(true);
        return read.invoke(make.newInstance(idx, "m", CreativeStyle.PLAIN_TEXT),
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static Object call(Object target, String name, String... args) throws Exception {
        // getMethod sees public methods only; any arguments select the single-String overload, so
        // at most one argument works.
        Method method = args.length == 0 ? target.getClass().getMethod(name)
                : target.getClass().getMethod(name, String.class);
        method.setAccessible(true);
        // The cast passes the strings as the argument list itself, not as one array argument.
        return method.invoke(target, (Object[]) args);
    }
}
