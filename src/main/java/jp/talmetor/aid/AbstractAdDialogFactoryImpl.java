/*
 * Shared building blocks for ad dialog factories: it creates the base dialog and a dimming outer
 * layout, draws button and bordered backgrounds, and supplies button titles and fixed colors.
 * makeCoverForFrame lays a loading cover over an image frame, with a spinning indicator and a
 * status text, and records the cover's views in a CoverInfo. A ClickAgentResultListenerImpl
 * holding that same CoverInfo later reacts to the click result on the UI thread. On success it
 * enables the download button; on failure it turns the cover into a tappable network-error notice.
 * Subclasses supply createDialog and combine these helpers.
 */
package jp.talmetor.aid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.Shape;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

abstract class AbstractAdDialogFactoryImpl implements AdDialogFactory {
    
    protected static final int DEBUG = Config.DEBUG_;
    
    
    // フルスクリーンのActivityではフルスクリーンのテーマでダイアログを作る
    Dialog createDialogBase(Activity activity) {
        // Translucent theme without a title bar; it is switched to the fullscreen variant when the
        // activity's window carries the fullscreen flag, so the dialog matches the activity's
        // fullscreen state.
        int style = android.R.style.Theme_Translucent_NoTitleBar;
        int fullscreenFlag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        int winFlags = activity.getWindow().getAttributes().flags;
        if ( (winFlags & fullscreenFlag) != 0 ) {
            style = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
        }
        return new Dialog(activity, style);
    }
    
    static final int kWRAP_CONTENT = LinearLayout.LayoutParams.WRAP_CONTENT;
    static final int kMATCH_PARENT = LinearLayout.LayoutParams.MATCH_PARENT;
    
    /**
     * Root container for the dialog content: children are centered, it spans the parent's width
     * and wraps its height, and its semi-transparent mask color dims what lies behind it.
     */
    LinearLayout makeOuterLayout(Activity activity) {
        
        LinearLayout outerLayout = new LinearLayout(activity);
        outerLayout.setGravity(Gravity.CENTER);
        
        outerLayout.setBackgroundColor(getMaskColor());
        
        android.widget.LinearLayout.LayoutParams layoutParams 
            = new LinearLayout.LayoutParams(kMATCH_PARENT, kWRAP_CONTENT);
        
        outerLayout.setLayoutParams(layoutParams);
        
        return outerLayout;
    }
    
    
    
    /**
     * Views of one loading cover, kept so the click-result listener can change them after the
     * cover is built; makeCoverForFrame fills layout, textView and activityIndicator, while
     * dlButton must be set by the caller before the listener fires.
     */
    static class CoverInfo {
        ViewGroup layout;
        TextView textView;
        View activityIndicator;
        Button dlButton;
    }
    
    /**
     * Adds a vertical cover over the frame, with an animated indicator in the top half and a
     * status text in the bottom half, and stores the new views in coverInfo. Sizes are read from
     * the frame now, so it must already be laid out; before layout getWidth and getHeight return
     * zero and the cover gets zero sizes.
     */
    static void makeCoverForFrame(FrameLayout imgAndDlFrame, CoverInfo coverInfo) {
        Context context = imgAndDlFrame.getContext();
        LinearLayout layout
            = new LinearLayout(context);
        layout.setBackgroundColor(getBaseBackgroundColor());
        layout.setOrientation(LinearLayout.VERTICAL);
        
        View indicatorView
            = new View(context);
        final AnimationDrawable indicatorAnim
            = _makeIndicatorAnimation(Color.WHITE);
        indicatorView.setBackgroundDrawable(indicatorAnim);
        // Starting is posted to the view's message queue, so the animation begins after the
        // current setup pass rather than while the view is still being built.
        indicatorView.post( new Runnable() { public void run() {
            indicatorAnim.start();
        }} );
        
        // The indicator width is capped at half the frame height. Example: for a 600×400 frame,
        // indicatorMaxSize is 200, so indicatorSize becomes 200 and the text below gets a 600×200
        // box.
        int indicatorSize = imgAndDlFrame.getWidth();
        int frameHeight = imgAndDlFrame.getHeight();
        int indicatorMaxSize = frameHeight/2;
        if (indicatorSize > indicatorMaxSize) {
            indicatorSize = indicatorMaxSize;
        }
        
        LinearLayout.LayoutParams params;
        
        // The indicator box is indicatorSize wide and always half the frame tall; the path shape
        // is scaled into whatever box it gets.
        params = new LinearLayout.LayoutParams(indicatorSize, indicatorMaxSize);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        layout.addView(indicatorView, params );
        
        
        TextView tv = new TextView(context);
        tv.setText(MessageStrings.get("Connecting ..."));
        tv.setTextColor(Color.WHITE);
        tv.setGravity(Gravity.CENTER);
        
        params = new LinearLayout.LayoutParams(imgAndDlFrame.getWidth(), frameHeight/2);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        layout.addView(tv, params );
        
        coverInfo.textView = tv;
        coverInfo.layout = layout;
        coverInfo.activityIndicator = indicatorView;
        imgAndDlFrame.addView(layout);
    }
    
    /**
     * Eight frames at 100 ms each, each frame a single tick turned 1/8 turn (45°) further. One
     * full turn takes 800 ms and repeats forever.
     */
    private static AnimationDrawable _makeIndicatorAnimation(int color) {
        AnimationDrawable animation = new AnimationDrawable();
        // Frame i points at i/8 of a full turn; with the y axis pointing down, the tick steps
        // clockwise around the center from frame to frame.
        for(int i = 0; i < 8; i++) {
            Shape lineShape 
                = makeLineShape(1.0f*i/8);
            
            ShapeDrawable shape = new ShapeDrawable(lineShape);
            
            Paint paint = shape.getPaint();
            paint.setColor(color);
            // The stroke width is in the shape's 1000-unit space, so it scales with the view just
            // like the path does.
            paint.setStrokeWidth(40);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            
            animation.addFrame(shape, 100);
        }
        animation.setOneShot(false);
        return animation;
    }
    
    // 中心から rotFact 周分回転した向きの短い線分を描く
    private static Shape makeLineShape(float rotFact) {
        Path path = new Path();
        // The path lives in a 1000×1000 box centered at (500, 500), and the segment runs from
        // radius 270 inward to radius 81 (30% of 270). Example: rotFact 0.125 gives 45°, so dX =
        // dY ≈ 190.9, and the line goes from about (690.9, 690.9) to (557.3, 557.3).
        float scale = 1000;
        float halfScale = scale*0.5f;
        float lineLength = scale * 0.27f;
        float fact = 0.3f;
        float dX = (float) Math.cos(Math.PI*2*rotFact)*lineLength;
        float dY = (float) Math.sin(Math.PI*2*rotFact)*lineLength;
        path.moveTo(halfScale + dX, halfScale + dY);
        path.lineTo(halfScale + dX*fact, halfScale + dY*fact);
        
        // PathShape scales the 1000-unit box onto the drawable's bounds.
        PathShape shape = new PathShape(path, scale, scale);
        return shape;
    }

    
    /**
     * Builds a state list of rounded, grey-bordered top-to-bottom gradients. Enabled and not
     * pressed uses the normal colors, enabled and pressed uses the pressed colors, and disabled
     * and not pressed uses the normal colors at alpha 127 of 255. A negative attribute means that
     * state must be absent.
     */
    private Drawable _buttonBackground(int[] colors_normal, int[] colors_pressed) {
        StateListDrawable slDraw = new StateListDrawable();
        
        GradientDrawable.Orientation gradOrientation = GradientDrawable.Orientation.TOP_BOTTOM;
        
        int[] colors = colors_normal;
        
        GradientDrawable grad 
            = new GradientDrawable(gradOrientation, colors);
        grad.setShape(GradientDrawable.RECTANGLE);
        grad.setCornerRadius(3);
        grad.setStroke(1, 0xff666666);
        grad.setCornerRadius(6);
        int[] states = {android.R.attr.state_enabled,  -android.R.attr.state_pressed};
        slDraw.addState(states , grad);
        
        colors = colors_pressed;
        grad
            = new GradientDrawable(gradOrientation, colors);
        grad.setShape(GradientDrawable.RECTANGLE);
        grad.setCornerRadius(3);
        grad.setStroke(1, 0xff666666);
        grad.setCornerRadius(6);
        states = new int[] {android.R.attr.state_enabled, android.R.attr.state_pressed};
        slDraw.addState(states, grad);
        
        
        colors = colors_normal;
        grad
            = new GradientDrawable(gradOrientation, colors);
        grad.setShape(GradientDrawable.RECTANGLE);
        grad.setCornerRadius(3);
        grad.setStroke(1, 0xff666666);
        grad.setCornerRadius(6);
        grad.setAlpha(127);
        states = new int[] { - android.R.attr.state_enabled,  -android.R.attr.state_pressed};
        slDraw.addState( states, grad );
        
        return slDraw;
    }
    
    /**
     * Layers a fill under a 2-pixel stroke in borderColor. Two or more colors give a top-to-bottom
     * gradient and a single color gives a flat PaintDrawable; an empty bgColors array fails on
     * bgColors[0].
     */
    Drawable borderedBackgroundShape(int[] bgColors, int borderColor) {
        ShapeDrawable shapeDrawable = new ShapeDrawable();
        Paint paint = shapeDrawable.getPaint();
        paint.setColor(borderColor);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
        
        Drawable bgDrawable;
        
        if (bgColors.length >= 2) {
            GradientDrawable grad 
                = new GradientDrawable (GradientDrawable.Orientation.TOP_BOTTOM, bgColors);
            grad.setShape(GradientDrawable.RECTANGLE);
            bgDrawable = grad;
        } else {
            PaintDrawable grad
                = new PaintDrawable(bgColors[0]);
            bgDrawable = grad;
        }
        
        Drawable[] layers = {
            bgDrawable, shapeDrawable
        };
        
        LayerDrawable container = new LayerDrawable(layers);
        
        return container;
    }
    
    int getNormalButtonTextColor() {
        return 0xFF000000;
    }
    
    /**
     * A light three-stop gradient that pairs with the black text from getNormalButtonTextColor;
     * the pressed gradient starts dark.
     */
    Drawable getNormalButtonBackground() {
        int[] colors_normal
            = new int[] {0xffffffff, 0xffaaaaaa, 0xffffffff};
        int[] colors_pressed 
            = new int[] {0xff444444, 0xffffffff, 0xffaaaaaa};
        return _buttonBackground(colors_normal, colors_pressed);
    }
    
    int getShowDetailButtonTextColor() {
        return 0xffffffff;
    }
    
    /**
     * Green gradient variant that pairs with the white text from getShowDetailButtonTextColor.
     */
    Drawable getShowDetailButtonBackground() {
        final int[] colors_normal
            = new int[]{ 0xff6DB80D, 0xff3A8218, 0xff6DB80D };
        final int[] colors_pressed
            = new int[]{0xff326002, 0xff6DB80D, 0xff3A8218};
        return _buttonBackground(colors_normal, colors_pressed);
    }
    
    public static int getBaseBackgroundColor() {
        return 0xff151515;
    }
    
    /**
     * Black with alpha 0x88, painted behind the dialog content by makeOuterLayout.
     */
    public static int getMaskColor() {
        return 0x88000000;
    }
    
    
    /**
     * These three titles depend only on their MessageStrings key, whatever controller and dialog
     * type are passed.
     */
    public static String getTitleOfCancelButton(AdController controller, AdController.DialogType dialogType) {
        return MessageStrings.get("Cancel");
    }
    public static String getTitleOfQuitButton(AdController controller, AdController.DialogType dialogType) {
        return MessageStrings.get("Quit App");
    }
    public static String getTitleOfCloseButton(AdController controller, AdController.DialogType dialogType) {
        return MessageStrings.get("Close");
    }
    /**
     * Prefers the loaded content's button text when it is non-empty; with no loaded content, or a
     * null or empty button text, it falls back to the MessageStrings default.
     */
    public static String getTitleOfShowDetail(AdController controller, AdController.DialogType dialogType) {
        AdContent content = controller.getLoadedContent();
        if (content != null) {
            String title;
            title = content.getTextNamed(AdContent.TextName.BUTTON_TEXT);
            if (title != null && title.length() > 0) {
                return title;
            }
        }
        return MessageStrings.get("Check Now");
    }
    
    
    /**
     * Reacts to the click result for one cover; buttonParent and coverInfo must be set before
     * either callback runs, and every view change is posted through buttonParent so it runs on
     * that view's UI thread.
     */
    static class ClickAgentResultListenerImpl 
        implements AdController.ClickAgentResultListener {
        
        ViewGroup buttonParent;
        CoverInfo coverInfo;
        
        public void didReceiveLpUrl(final AdController controller, int adIndex) {
            buttonParent.post( new Runnable() { public void run() {
                if (Config.LOG_LEVEL_ > 0) { Log.v("aid", "ClickAgentResultListener #didReceiveLpUrl()"); };
                coverInfo.dlButton.setEnabled(true);
            }} );
        }
        public void didFailToLoad(AdController controller, int adIndex) {
            // After a 2-second delay the indicator drawable is cleared, the text becomes a
            // network-error message, and the cover becomes tappable. A tap removes the cover from
            // buttonParent and re-enables the download button, so buttonParent must be the frame
            // the cover was added to.
            buttonParent.postDelayed( new Runnable() { public void run() {
                if (Config.LOG_LEVEL_ > 0) { Log.v("aid", "ClickAgentResultListener #didFailToLoad()"); };
                
                coverInfo.activityIndicator.setBackgroundDrawable(null);
                coverInfo.textView.setText(MessageStrings.get("Network error"));
                coverInfo.layout.setOnClickListener( new View.OnClickListener() { public void onClick(View v) {
                    if (Config.LOG_LEVEL_ > 0) { Log.v("aid", "coverInfo.layout clicked:"+ coverInfo.layout); };
                    buttonParent.removeView(coverInfo.layout);
                    coverInfo.dlButton.setEnabled(true);
                }});
                
                
            }} , 2000 );
        }
    }
    
    
    /**
     * Reads the metrics of the activity's default display into a new DisplayMetrics object.
     */
    static final DisplayMetrics displayMetricsForActivity(Activity activity) {
        // DisplayMetricsを取得
        WindowManager winMngr = activity.getWindowManager();
        Display display = winMngr.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        return displayMetrics;
    }
    
}
