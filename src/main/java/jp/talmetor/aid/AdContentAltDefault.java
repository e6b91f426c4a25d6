/*
 * Supplies fallback text-only ads: each call builds a new list of three PLAIN_TEXT contents, each
 * with a fixed Japanese title, button text and description.
 */
package jp.talmetor.aid;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

class AdContentAltDefault {
    static List<AdContent> getDefault() {
        List<AdContent> array = new LinkedList<AdContent>();
        {
            // Double-brace initialization: an anonymous AdContent subclass calls setTexts from its
            // initializer with an anonymous HashMap keyed by the TextName internal names, so
            // getTextNamed finds each entry.
            AdContent altContent = new AdContent( AdController.CreativeStyle.PLAIN_TEXT ) {{
                setTexts( new HashMap<String, String>() {{
                    put (TextName.DIALOG_TITLE.internalName, "お知らせ");
                    put (TextName.BUTTON_TEXT.internalName, "アプリを見る");
                    put (TextName.DESCRIPTION.internalName, "大人気の無料アプリが盛りだくさん！最新の人気アプリをチェックしよう！");
                }});
            }};
            array.add(altContent);
        }
        {
            AdContent altContent = new AdContent( AdController.CreativeStyle.PLAIN_TEXT ) {{
                setTexts( new HashMap<String, String>() {{
                    put (TextName.DIALOG_TITLE.internalName, "お知らせ");
                    put (TextName.BUTTON_TEXT.internalName, "神アプリ一覧");
                    put (TextName.DESCRIPTION.internalName, "究極の神アプリまとめ！100万以上あるとも言われるアプリから厳選してご紹介！");
                }});
            }};
            array.add(altContent);
        }
        {
            AdContent altContent = new AdContent( AdController.CreativeStyle.PLAIN_TEXT ) {{
                setTexts( new HashMap<String, String>() {{
                    put (TextName.DIALOG_TITLE.internalName, "お知らせ");
                    put (TextName.BUTTON_TEXT.internalName, "はい");
                    put (TextName.DESCRIPTION.internalName, "これだけ入れておけば間違いなしの定番無料アプリをご紹介！さっそくチェックしよう！");
                }});
            }};
            array.add(altContent);
        }
        return array;
    }
}
