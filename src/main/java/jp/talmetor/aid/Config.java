/*
 * Reads Config.properties from the class's package once, at class initialization, and fixes the
 * final URL, log-level and debug fields. If the resource is missing, getResourceAsStream returns
 * null and load throws; the catch then leaves props empty, so every value falls back to its
 * default.
 */
package jp.talmetor.aid;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Patterns of configuration.
 */
@SuppressWarnings("javadoc")
abstract class Config {
    static {
        Properties props;
        props = new Properties();

        InputStream stream;
        stream = null;
        try {
            stream = Config.class.getResourceAsStream("Config.properties");
            props.load(stream);
        } catch (Exception e) {
            // ignore; defaults are used
        } finally {
            if (stream != null) {try {stream.close();} catch (IOException e) {}}
        }

        String s;
        s = props.getProperty("BASE_URL");
        BASE_URL_ = s != null ? s : Config.BASE_URL_DEFAULT;

        s = props.getProperty("ALT_SERVICE_URL");
        ALT_SERVICE_URL_ = s != null ? s : Config.ALT_SERVICE_URL_DEFAULT;

        int lv;
        lv = Config.LOG_LEVEL_DEFAULT;

        s = props.getProperty("LOG_LEVEL");
        try {
            if (s != null) {
                lv = Integer.parseInt(s);
                // Negative values are clamped to 0; a non-numeric value such as "abc" throws and
                // leaves the default.
                if (lv < 0) lv = 0;
            }
        } catch (NumberFormatException e) {
            // ignore
        }
        LOG_LEVEL_ = lv;

        // DEBUG defaults to 0 on its own, independent of LOG_LEVEL_DEFAULT.
        lv = 0;
        s = props.getProperty("DEBUG");
        try {
            if (s != null) {
                lv = Integer.parseInt(s);
                if (lv < 0) lv = 0;
            }
        } catch (NumberFormatException e) {
            // ignore
        }
        DEBUG_ = lv;
    }

    protected static final String LOG_TAG_ = "aid";
    protected static final int LOG_LEVEL_DEFAULT = 0;
    protected static final String BASE_URL_DEFAULT = "http://front.promo-service.example/";
    protected static final String ALT_SERVICE_URL_DEFAULT =
        "http://alt.promo-service.example/android/?m={%M}&u={%U}";

    protected static final int LOG_LEVEL_;
    protected static final String BASE_URL_;
    protected static final String ALT_SERVICE_URL_;
    protected static final int DEBUG_;
}
