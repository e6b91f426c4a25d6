package jp.talmetor.aid;

/**
 * The ON_DEMAND POPUP_IMAGE dialog's corner close button, a 40x40 PNG: a plain placeholder,
 * src/main/resources/jp/talmetor/aid/Img_close.png
 */
class Img_close {
    static final byte[] data = Img_logo.read("Img_close.png");
}
