/*
 * Builds an ad popup dialog: a scaled panel with a logo bar, an ad image (a still image or a
 * looping frame animation), a detail button and, depending on the dialog type, a corner close
 * button with a hidden close button or a quit/cancel bar. createDialog computes one scale factor
 * from the screen size, sizes every view with it, wires clicks to the controller, and nests the
 * views in a fixed order. Tapping the image runs a slide animation on the detail button; in the
 * ON_DEMAND layout this toggles the button between its home position and the image's bottom edge.
 * The logo and close icons are decoded from embedded byte arrays.
 */
package jp.talmetor.aid;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import jp.talmetor.aid.AdController.DialogType;

class AdDialogFactoryPopupImage extends AbstractAdDialogFactoryImpl {

  /**
   * Returns a new, not yet shown dialog; every click is reported back to the given controller,
   * which also supplies the activity and the loaded ad content.
   */
  @Override
  public Dialog createDialog(final AdController controller, final DialogType dialogType) {
    Activity activity = controller.getActivity();

    final Dialog dialog = createDialogBase(activity);
    LinearLayout outerLayout = makeOuterLayout(activity);

    DisplayMetrics metrics = displayMetricsForActivity(activity);
    // Screen space left after a 20dp side allowance and a 30dp vertical allowance, converted to
    // pixels with the display density.
    int outerWidthMaxPX  = metrics.widthPixels  - (int)(20*metrics.density);
    int outerHeightMaxPX = metrics.heightPixels - (int)(30*metrics.density);

    final int panelWidthDP  = 324;
    final int panelMarginSideDP   = 12;
    final int panelMarginBottomDP = 12;
    final int middleMarginDP  = 4;
    final int topBarHeightDP = (dialogType==DialogType.ON_DEMAND ? 32 : 24);
    final int cornerCloseButtonPaddingDP = 2;
    // Panel height in design units: ON_DEMAND has one 44-unit button row under the image, while
    // ON_EXIT adds a margin and a second 44-unit row for the quit/cancel bar.
    int panelHeightDP = (dialogType==DialogType.ON_DEMAND
                    ? topBarHeightDP + AdController.IMAGE_CONTENT_HEIGHT +  middleMarginDP +                  44 + panelMarginBottomDP
                    : topBarHeightDP + AdController.IMAGE_CONTENT_HEIGHT +  middleMarginDP + 44 + middleMarginDP + 44 + panelMarginBottomDP);
    float wMaxFactor    = (float)outerWidthMaxPX  / panelWidthDP;
    float hMaxFactor    = (float)outerHeightMaxPX / panelHeightDP;
    // The smaller of the two ratios wins so the panel fits both ways; e.g. 1020px free width over
    // 324 units gives about 3.15, and if the height ratio were larger, 3.15 would scale every
    // design unit below.
    float inFactor = (hMaxFactor > wMaxFactor) ? wMaxFactor : hMaxFactor;
    if (DEBUG > 0) { Log.v("v", "wMaxFactor:"+wMaxFactor+", hMaxFactor:"+hMaxFactor+", inFactor:"+inFactor); }

    int panelWidthPX   = (int)(panelWidthDP   * inFactor);
    int panelHeightPX  = (int)(panelHeightDP  * inFactor);

    int panelMarginSidePX   = (int)(panelMarginSideDP   * inFactor);
    int cornerCloseButtonPaddingPX = (int)(cornerCloseButtonPaddingDP   * inFactor);
    int middleMarginPX      = (int)(middleMarginDP * inFactor);

    // Inner width excludes both side margins: (324 - 24) * factor, so about 944px at factor 3.15.
    int innerWidthPX     = (int)((panelWidthDP - panelMarginSideDP*2)      * inFactor);
    int contentHeightPX  = (int)(AdController.IMAGE_CONTENT_HEIGHT * inFactor);
    int buttonHeightPX   = (int)(44   * inFactor);
    int topBarHeightPX   = (int)(topBarHeightDP   * inFactor);
    // Button text is 40% of the scaled button height, set in raw pixels so the device font scale
    // does not change it.
    float buttonTextSize = buttonHeightPX * 0.4f;

    LinearLayout ctntLayout = new LinearLayout(activity);
    ctntLayout.setOrientation(LinearLayout.VERTICAL);
    int[] colors_dlog = { getBaseBackgroundColor() };
    ctntLayout.setBackgroundDrawable(borderedBackgroundShape(colors_dlog, Color.WHITE));
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(panelWidthPX, panelHeightPX);
    ctntLayout.setLayoutParams(layoutParams);
    ctntLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

    RelativeLayout topbarLayout = new RelativeLayout(activity);
    LinearLayout.LayoutParams layoutParams1  = new LinearLayout.LayoutParams(kMATCH_PARENT, topBarHeightPX);
    topbarLayout.setLayoutParams(layoutParams1);
    if (DEBUG > 0) { topbarLayout.setBackgroundColor(0x9900FF00); }

    ImageView logoView = new ImageView(activity);
    // The logo takes a quarter of the inner width, and its height keeps the 224:30 ratio; with
    // 944px inner width this gives 236 by 31 (30*236/224 truncated).
    int logoWidth  = innerWidthPX*5/20;
    int logoHeight = 30*logoWidth/224;
    RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(logoWidth, logoHeight);
    layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    layoutParams2.leftMargin   = panelMarginSidePX;
    layoutParams2.bottomMargin = middleMarginPX;
    if (DEBUG > 0) { logoView.setBackgroundColor(0x99FFFF00); }
    logoView.setLayoutParams(layoutParams2);
    logoView.setImageBitmap(_makeLogoBitmap());

    // One listener shared by the corner close button, the hidden close button and the cancel
    // button.
    final OnClickListener dialogCloseAction = new OnClickListener() {
      public void onClick(View view) {
        controller.dialogCloseButtonWasClicked(dialog, view);
      }
    };

    ImageView cornerCloseButton = null;
    if (dialogType == DialogType.ON_DEMAND) {
      cornerCloseButton = new ImageView(activity);
      // Square icon that fills the top bar minus the padding above and below it.
      int cornerCloseButtonWidth  = topBarHeightPX - cornerCloseButtonPaddingPX * 2;
      int cornerCloseButtonHeight = cornerCloseButtonWidth;
      RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(cornerCloseButtonWidth, cornerCloseButtonHeight);
      layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      layoutParams3.rightMargin  = cornerCloseButtonPaddingPX;
      layoutParams3.bottomMargin = cornerCloseButtonPaddingPX;
      cornerCloseButton.setLayoutParams(layoutParams3);
      cornerCloseButton.setImageBitmap(_makeCloseButtonBitmap());
      cornerCloseButton.setOnClickListener(dialogCloseAction);
      if (DEBUG > 0) { cornerCloseButton.setBackgroundColor(0x990000CC); }
    }

    final FrameLayout imgAndDlFrame = new FrameLayout(activity);

    // coverInfo and clickentListener are shared with the detail button's click handler; the
    // listener is told which frame to work on before any click happens.
    final CoverInfo coverInfo = new CoverInfo();
    final ClickAgentResultListenerImpl clickentListener = new ClickAgentResultListenerImpl();
    clickentListener.coverInfo     = coverInfo;
    clickentListener.buttonParent  = imgAndDlFrame;

    final Button dlButton = new Button(activity);
    FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(innerWidthPX, buttonHeightPX);
    layoutParams3.gravity   = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    dlButton.setLayoutParams(layoutParams3);
    dlButton.setText(  getTitleOfShowDetail(controller, dialogType));
    dlButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
    dlButton.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
    dlButton.setBackgroundDrawable(getShowDetailButtonBackground());
    dlButton.setTextColor(getShowDetailButtonTextColor());
    dlButton.setOnClickListener(new OnClickListener() {
      public void onClick(View view) {
        // Records the button and covers the image frame before handing the listener to the
        // controller and reporting the click; disabling the button stops a second tap while the
        // controller handles the first.
        coverInfo.dlButton = dlButton;
        makeCoverForFrame(imgAndDlFrame, coverInfo);
        controller.setClickAgentResultListener(clickentListener);
        dlButton.setEnabled(false);
        controller.dialogDetailButtonWasClicked(dialog, view);
      }
    });

    // Same size and bottom gravity as the detail button, so it stays covered by it until the
    // button slides up; it starts invisible.
    Button hiddenCloseButton = null;
    if (dialogType == DialogType.ON_DEMAND) {
      hiddenCloseButton = new Button(activity);
      FrameLayout.LayoutParams layoutParams4 = new FrameLayout.LayoutParams(innerWidthPX, buttonHeightPX);
      layoutParams4.gravity   = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
      hiddenCloseButton.setLayoutParams(layoutParams4);
      hiddenCloseButton.setText(  getTitleOfCloseButton(controller, dialogType));
      hiddenCloseButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
      hiddenCloseButton.setBackgroundDrawable(getNormalButtonBackground());
      hiddenCloseButton.setTextColor(getNormalButtonTextColor());
      hiddenCloseButton.setVisibility(View.INVISIBLE);
      hiddenCloseButton.setOnClickListener(dialogCloseAction);
    }

    ImageView contentView;
    AdContent adContent = controller.getLoadedContent();
    // With no content or no images, an empty ImageView is still created so the frame keeps its
    // size.
    if (adContent != null && adContent.getImageCount() > 0) {
      contentView = new ImageView(activity);
      int imageCount = adContent.getImageCount();
      // Several images play as a looping frame animation; a single image is shown as a plain
      // bitmap.
      if (imageCount > 1) {
        final AnimationDrawable anim = _makeAnimationDrawable(adContent, activity);
        contentView.setImageDrawable(anim);
        anim.setOneShot(false);
        // start is posted to the view's message queue so it runs after createDialog returns rather
        // than during construction.
        contentView.post(
          new Runnable() {
            public void run() {  anim.start();  }
          }
        );
        if (DEBUG > 0) { contentView.setBackgroundColor(0xFF0000FF); }
      } else {
        contentView.setImageBitmap(adContent.getImageAt(0));
      }
    } else {
      contentView = new ImageView(activity);
    }
    if (Config.LOG_LEVEL_ > 0) { Log.v("aid", "contentView:"+ contentView); }

    FrameLayout.LayoutParams layoutParams4 = new FrameLayout.LayoutParams(innerWidthPX, contentHeightPX);
    layoutParams4.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    contentView.setLayoutParams(layoutParams4);

    // Tapping the image does not report to the controller; it only animates the detail button.
    OnClickListener clickListener = _onClickOnImageForDialogType(dialogType, dlButton, contentView, hiddenCloseButton);
    if (Config.LOG_LEVEL_ > 0) { Log.v("aid", "clickListener:"+ clickListener); }
    contentView.setOnClickListener(clickListener);
    contentView.setClickable(true);

    // Frame tall enough for the image on top, the button at the bottom and one margin between
    // them.
    LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(innerWidthPX, contentHeightPX+buttonHeightPX+middleMarginPX);

    imgAndDlFrame.setLayoutParams(layoutParams5);
    if (DEBUG > 0) { imgAndDlFrame.setBackgroundColor(0x88FF0000); }

    LinearLayout cancelAndQuitBar = null;
    Button quitButton = null;
    Button cancelButton = null;
    // Only the exit dialog has the quit/cancel bar.
    if (dialogType == DialogType.ON_EXIT) {
      cancelAndQuitBar = new LinearLayout(activity);
      LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(kMATCH_PARENT, kWRAP_CONTENT);
      layoutParams6.gravity = Gravity.CENTER;
      layoutParams6.width = innerWidthPX;
      layoutParams6.setMargins(0, middleMarginPX, 0, 0);
      cancelAndQuitBar.setLayoutParams(layoutParams6);

      quitButton = new Button(activity);
      LinearLayout.LayoutParams layoutParams7 = new LinearLayout.LayoutParams(kMATCH_PARENT, buttonHeightPX);
      layoutParams7.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
      // Each button gives up half of the middle margin on its inner side, so the gap between the
      // two equal-weight buttons is one full margin.
      layoutParams7.rightMargin = middleMarginPX/2;
      layoutParams7.weight = 1f/2f;
      quitButton.setLayoutParams(layoutParams7);
      quitButton.setText(  getTitleOfQuitButton(controller, dialogType));
      quitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
      quitButton.setBackgroundDrawable(getNormalButtonBackground());
      quitButton.setTextColor(getNormalButtonTextColor());
      quitButton.setOnClickListener(new OnClickListener()  {
        public void onClick(View view) {
          controller.dialogQuitButtonWasClicked(dialog, view);
        }
      });

      cancelButton = new Button(activity);
      LinearLayout.LayoutParams layoutParams8 = new LinearLayout.LayoutParams(kMATCH_PARENT, buttonHeightPX);
      layoutParams8.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
      layoutParams8.leftMargin = middleMarginPX/2;
      layoutParams8.weight = 1f/2f;
      cancelButton.setLayoutParams(layoutParams8);
      cancelButton.setText(  getTitleOfCancelButton(controller, dialogType));
      cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
      cancelButton.setBackgroundDrawable(getNormalButtonBackground());
      cancelButton.setTextColor(getNormalButtonTextColor());
      cancelButton.setOnClickListener(dialogCloseAction);
    }

    // addView order sets the vertical order in ctntLayout: top bar, image frame, then the optional
    // quit/cancel bar.
    dialog.setContentView(outerLayout);
    outerLayout.addView(ctntLayout);
      ctntLayout.addView(topbarLayout);
        topbarLayout.addView(logoView);
        if (cornerCloseButton != null) { topbarLayout.addView(cornerCloseButton); }
      ctntLayout.addView(imgAndDlFrame);
          imgAndDlFrame.addView(contentView);
          imgAndDlFrame.addView(dlButton);
          // Index 0 puts the hidden close button first in the frame, so it is drawn under the
          // image and the detail button.
          if (hiddenCloseButton != null) { imgAndDlFrame.addView(hiddenCloseButton, 0); }
      if (cancelAndQuitBar != null) { ctntLayout.addView(cancelAndQuitBar);
        if (quitButton!=null)   cancelAndQuitBar.addView(quitButton);
        if (cancelButton!=null) cancelAndQuitBar.addView(cancelButton);
      }

    return dialog;
  }

  /**
   * Builds a stateful listener per dialog; its fields persist across taps, so each tap knows
   * whether the detail button currently sits at the top.
   */
  private OnClickListener _onClickOnImageForDialogType(final DialogType dialogType, final Button dlButton, final ImageView contentView, final Button hiddenCloseButton) {
    OnClickListener onClickListener = new OnClickListener()  {
      // isAtTop is true once the button has finished sliding up; moving is +1 while sliding up, -1
      // while sliding back, 0 when idle.
      boolean isAtTop = false;
      AnimationListener animationListener     = null;
      int moving  = 0;

      public void onClick(View view) {
        if (Config.LOG_LEVEL_ > 0) { Log.v("aid", "view clicked:"+ view); }

        // An unfinished animation is first ended through its listener so its final margin and
        // state are committed, then cancelled, so the new move starts from a settled layout.
        Animation oldAnimation = dlButton.getAnimation();
        if (oldAnimation != null) {
          if (animationListener != null) animationListener.onAnimationEnd(oldAnimation);
          oldAnimation.cancel();
        }

        int curBottom = dlButton.getBottom();
        // 移動先の下端は
        //  現在isAtTopでなければ contentViewの下端
        //  現在isAtTopなら       closeButtonの下端
        boolean isToFocusDetail = !isAtTop;
        // For ON_EXIT isAtTop never becomes true, so this always picks the image bottom and never
        // reads hiddenCloseButton there.
        int  dstBottom = isToFocusDetail ? contentView.getBottom() : hiddenCloseButton.getBottom();
        float  buttonH     = dlButton.getHeight();
        // Offset in button heights, since the translation is relative to the button itself; e.g.
        // bottom 500, target 350, height 100 gives -1.5, a 150px move up.
        float dYFactor     = (dstBottom - curBottom)/buttonH;
        TranslateAnimation translating = new TranslateAnimation(
                                         TranslateAnimation.RELATIVE_TO_SELF,  0.0f,
                                         TranslateAnimation.RELATIVE_TO_SELF,  0.0f,
                                         TranslateAnimation.RELATIVE_TO_SELF,  0.0f,
                                         TranslateAnimation.RELATIVE_TO_SELF,  dYFactor
                                         );
        translating.setInterpolator(new DecelerateInterpolator());
        translating.setDuration(200);
        // ON_DEMAND toggles: the move is kept after it ends and then made permanent through the
        // layout margin.
        if (DialogType.ON_DEMAND.equals(dialogType)) {
          assert hiddenCloseButton != null : "ON_DEMAND dialog must have closeButton";
          // Captured at click time: the frame bottom minus the target bottom, which is the
          // image-to-frame gap when going up and 0 when going back.
          final int bottomMarginAtEnd = hiddenCloseButton.getBottom()-dstBottom;
          animationListener = new AnimationListener() {
            public void onAnimationStart(Animation animation) {
              if (moving > 0) { // 詳細
                contentView.setAlpha(100); // 薄くする
                hiddenCloseButton.setVisibility(View.VISIBLE);
              } else if (moving < 0) { // もどる
                isAtTop = false;
              }
            }
            public void onAnimationRepeat(Animation arg0) { }

            public void onAnimationEnd(Animation animation) {
              FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)dlButton.getLayoutParams();
              // Replacing the transient translation with a real bottom margin leaves the button
              // where the animation ended.
              lp.bottomMargin = bottomMarginAtEnd;
              dlButton.setAnimation(null); //これを忘れるともう一度ついたりする。
              dlButton.setLayoutParams(lp);
              if (moving > 0) { // このアニメーションのけっか、詳細に
                isAtTop = true;
              } else if (moving < 0) { // このアニメーションのけっか、元に戻る
                contentView.setAlpha(255);
                hiddenCloseButton.setVisibility(View.INVISIBLE);
              }
              moving = 0;
            }
          };
          translating.setAnimationListener(animationListener);
          translating.setFillAfter(true);
          // Set after the listener is built; the listener reads the field when the animation
          // starts and ends.
          moving  = isAtTop ? -1 : 1;
        } else {
          // 一度動かして元に戻す
          translating.setRepeatMode(Animation.REVERSE);
          // One repeat in reverse mode makes the button slide to the image bottom and back, 350ms
          // each way.
          translating.setRepeatCount(1);
          translating.setDuration(350);
        }

        if (Config.LOG_LEVEL_ > 0) { Log.v("aid", "dlButton:"+ dlButton); }
        if (Config.LOG_LEVEL_ > 0) { Log.v("aid", "translating:"+ translating); }
        // A 1ms start offset delays the move slightly instead of starting it immediately.
        translating.setStartOffset(1);
        dlButton.startAnimation(translating); // animate
      }
    };
    return onClickListener;
  }

    /**
     * One frame per image in content order, each held for the delay the content gives for that
     * index.
     */
    private AnimationDrawable _makeAnimationDrawable(AdContent adContent, Activity activity) {
        AnimationDrawable anim = new AnimationDrawable();
        Resources rsrc       = activity.getResources();
        int frameCount       = adContent.getImageCount();
        for (int i=0; i < frameCount; i++)
        {
          Bitmap bitmap   = adContent.getImageAt(i);
          int    delay    = adContent.getDelayAt(i);
          BitmapDrawable frame = new BitmapDrawable(rsrc, bitmap);
          anim.addFrame(frame, delay);
        }
        return anim;
    }


  /**
   * Decodes the embedded logo bytes, passing its 224x30 source size and a 112x15 target to the
   * shared decoder.
   */
  private static Bitmap _makeLogoBitmap() {
    ByteArrayInputStream inputStream = new ByteArrayInputStream(Img_logo.data);
    int sourceWidth        =  224;
    int sourceHeight       =  30;
    int destWidth         =  112;
    int destHeight         =  15;
    return _makeBitmap(inputStream, sourceWidth, sourceHeight, destWidth, destHeight);
  }

  /**
   * Same as the logo, for the close icon, with a 40x40 source and a 20x20 target.
   */
  private static Bitmap _makeCloseButtonBitmap() {
    ByteArrayInputStream inputStream = new ByteArrayInputStream(Img_close.data);
    int sourceWidth        =  40;
    int sourceHeight       =  40;
    int destWidth         =  20;
    int destHeight         =  20;
    return _makeBitmap(inputStream, sourceWidth, sourceHeight, destWidth, destHeight);
  }

  private static Bitmap _makeBitmap(InputStream stream, int sourceWidth, int sourceHeight, int destWidth, int destHeight) {
    // バイナリからビットマップに変換
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inPurgeable   = true;
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    options.outHeight      = destHeight;
    options.outWidth       = destWidth;
    Rect frame = new Rect(0,0, sourceWidth, sourceHeight);

    // Decodes the stream with 32-bit ARGB pixels and returns whatever decodeStream yields, which
    // is null if the bytes cannot be decoded.
    Bitmap buttonBitmap = BitmapFactory.decodeStream(stream, frame, options);
    return buttonBitmap;
  }
}
