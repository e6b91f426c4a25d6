/*
 * Holds one ad's content: texts keyed by TextName, and an ordered list of images, each paired with
 * a display delay. Package code creates it with a creative style, fills the texts with setTexts
 * and appends images with addImage. Readers then fetch texts by TextName, and images and delays by
 * an index below the appended count.
 */
package jp.talmetor.aid;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * コンテンツ広告のコンテンツ情報を表すクラスです。
 */
public class AdContent {
    
    /**
     * 広告に表示するテキストの種類です。
     */
    public static enum TextName {
        /**
         * ボタンに表示するテキストです。
         */
        BUTTON_TEXT("button_text"),
        /**
         * ダイアログの見出しです。
         */
        DIALOG_TITLE("dialog_title"),
        /**
         * 広告の説明テキストです
         */
        DESCRIPTION("description"),
        ;
        
        /**
         * Key under which this kind of text is stored in the content's text map.
         */
        String internalName;
        private TextName(String k) {
            this.internalName = k;
        }
    }
    
    /**
     * Non-plain-text styles start with room for one image and PLAIN_TEXT with none; in both cases
     * the count starts at zero and addImage grows the arrays as needed.
     */
    AdContent(AdController.CreativeStyle style) {
        _creativeStyle = style;
        
        if (style != AdController.CreativeStyle.PLAIN_TEXT) {
            this._images = new Bitmap[1];
            this._delays = new int[1];
        } else {
            this._images = new Bitmap[0];
            this._delays = new int[0];
        }
        
        _numImages = 0;
        _texts = new HashMap<String, String>(5);
    }
    
    private AdController.CreativeStyle _creativeStyle;
    private int _numImages;
    
    /**
     * Replaces all texts with the given entries, copied into this object's own map; keys must be
     * TextName internal names for getTextNamed to find them.
     */
    void setTexts(Map<String, String> texts) {
        _texts.clear();
        _texts.putAll(texts);
    }
    private Map<String, String> _texts;
    private Bitmap[] _images;
    private int[] _delays;
    synchronized void addImage(Bitmap image, int delay) {
        // When full, both arrays grow together to count + 1 + 4 slots. Example: with one slot
        // already holding one image, the second add grows them to 6; for PLAIN_TEXT the first add
        // grows them from 0 slots to 5.
        if (_images.length < _numImages + 1) {
            int incSize = 4;
            {
                int newSize = _numImages+1+incSize;
                Bitmap[] images_new = new Bitmap[newSize];
                System.arraycopy( _images, 0, images_new, 0, _numImages );
                _images = images_new;
            }
            {
                int newSize = _numImages+1+incSize;
                int[] delays_new = new int[newSize];
                System.arraycopy( _delays, 0, delays_new, 0, _numImages );
                _delays = delays_new;
            }
        }
        _images[_numImages] = image;
        _delays[_numImages] = delay;
        _numImages++;
    }
    
    public int getTextCount() {
        return _texts.size();
    }
    
    /**
     * textNameで指定した種類のテキストが存在すればそれを返します。無ければnullを返します。
     */
    public String getTextNamed(TextName name) {
        if (name == null) {
            return null;
        }
        return _texts.get(name.internalName);
    }
    
    /**
     * 画像の数を返します。
     */
    public int getImageCount() {
        return _numImages;
    }
    /**
     * 広告の画像を描画するのに使うBitmapを返します。
     */
    public Bitmap getImageAt(int index) {
        // Only indexes below the appended count are valid, even when the array has spare slots.
        if (index >= _numImages || index < 0) {
            throw new IndexOutOfBoundsException("wrong index:"+index);
        }
        return _images[index];
    }
    
    /**
     * 画像の表示間隔を返します。
     */
    public int getDelayAt(int index) {
        if (index >= _numImages || index < 0) {
            throw new IndexOutOfBoundsException("wrong index:"+index);
        }
        return _delays[index];
    }
    
    @Override
    public String toString() {
        String dstr = super.toString();
        StringBuilder strb = new StringBuilder();
        strb.append(dstr);
        strb.append("{images#: ")
            .append(_numImages)
            .append(", texts:'")
            .append(this._texts)
            .append("'}");
        return strb.toString();
    }
    
    AdController.CreativeStyle getCreativeStyle() {
        return _creativeStyle;
    }
    
    
}
