package jp.talmetor.aid;

import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

/**
 * Provide localized string displayed in dialog.
 */
public final
class MessageStrings {
    private MessageStrings() {
    }

    /**
     * Return the localized string specified by the given {@code englishWord}.
     *
     * @param englishWord special word in English
     */
    public static String get(String englishWord) {
        String val;
        val = _sharedMap.get(englishWord);

        if (val == null) return englishWord;

        return val;
    }

    /**
     * Register the localized string specified by the given {@code key}.
     *
     * @param key English word
     * @param value new value instead of an English word
     */
    public static void set(String key, String value) {
        _sharedMap.put(key, value);
    }

    /*
     * Implementation helper
     */
    private static final HashMap<String, String> _sharedMap = new HashMap<String, String>();
    static {
        _sharedMap.put("Close", "閉じる");

        _sharedMap.put("Cancel", "キャンセル");
        _sharedMap.put("Quit App", "アプリ終了");

        _sharedMap.put("Check Now", "今すぐチェック");
        _sharedMap.put("Back", "戻る");

        _sharedMap.put("Connecting ...", "通信中 ...");

        _sharedMap.put("Network error", "通信エラーが起きました");

        _sharedMap.put("Featured Apps Today", "本日のおすすめサービス");
    }

    public static Set<String> allKeys() {
        return Collections.unmodifiableSet(_sharedMap.keySet());
    }

}
