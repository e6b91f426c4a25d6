/*
 * Builds the content of a dialog: a vertical layout with a fixed-height gradient title bar on top
 * and a WebView filling the rest, then loads a URL into the WebView. The URL comes from the
 * configured alternative-service template, with the media code and session key filled in. The
 * title bar holds a back button that dismisses the dialog, a centered title, and an invisible
 * spacer. The back button's background switches between two arrow-shaped ArrowEdgeDrawables for
 * the normal and pressed states. Each drawable fills a path with a vertical gradient, then strokes
 * the same outline inset by half the stroke width.
 */
package jp.talmetor.aid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.Shape;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The content view of alternative service dialog
 */
class AlternativeServiceDialog {
    /**
     * Replaces the dialog's content view with the title bar and WebView, and schedules the page
     * load; JavaScript is enabled in the WebView and file access is turned off.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void replaceContent(
        Activity activity, Dialog dialog, String mediaCode, String sessionKey
    ) {
        /*
         * Prepare layout
         */
        // Get DisplayMetrics
        WindowManager winMngr;
        Display display;
        DisplayMetrics metrics;
        winMngr = activity.getWindowManager();
        display = winMngr.getDefaultDisplay();

        // The density scales the dp sizes below; at density 2.0 the title bar is 100 px tall and
        // the button 72 px.
        metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Make layout
        final int titleBarHeight = (int)(50 * metrics.density);
        final int buttonHeight = (int)(36 * metrics.density);

        LinearLayout layout;
        layout = new LinearLayout(activity);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        ));
        layout.setOrientation(LinearLayout.VERTICAL);

        // Title bar container
        final LinearLayout titleBar = new LinearLayout(activity);
        titleBar.setBackgroundDrawable(titleBarBG());

        // Back button
        final Button backButton = new Button(activity);
        backButton.setText(MessageStrings.get("Back"));
        backButton.setTextColor(0xFFFFFFFF);
        backButton.setBackgroundDrawable(backButtonBG(metrics));

        LinearLayout.LayoutParams params;
        // The weights 1, 3 and 1 for the button, title and spacer split the bar's width; on a 500
        // px bar that gives 100, 300 and 100 px, so the equal-width spacer keeps the title
        // centered.
        params = new LinearLayout.LayoutParams(
            0,
            buttonHeight,
            1.0f
        );
        params.gravity = Gravity.CENTER_VERTICAL;
        titleBar.addView(backButton, params);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }});

        // Title label
        TextView titleField;
        titleField = new TextView(activity);
        titleField.setText(MessageStrings.get("Featured Apps Today"));
        titleField.setTextColor(0xFFFFFFFF);
        titleField.setGravity(Gravity.CENTER);

        params = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            3.0f
        );
        params.gravity = Gravity.CENTER_VERTICAL;
        titleBar.addView(titleField, params);

        // Invisible spacer
        View spacer;
        spacer = new View(activity);
        // INVISIBLE still takes up layout space, unlike GONE, which the centering of the title
        // depends on.
        spacer.setVisibility(View.INVISIBLE);

        params = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1.0f
        );
        titleBar.addView(spacer, params);

        params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            titleBarHeight
        );
        params.gravity = Gravity.CENTER;
        titleBar.setLayoutParams(params);
        layout.addView(titleBar);

        // WebView
        final WebView webView;
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(false);

        // A height of 0 with weight 1 gives the WebView all the vertical space left below the
        // fixed-height title bar.
        layout.addView(webView, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1.0f
        ));

        // Apply
        dialog.setContentView(layout);

        /*
         * Load content
         */
        // Fill the substitutions
        String altURL_fmt;
        String altURL;
        altURL_fmt = Config.ALT_SERVICE_URL_;
        // A null key is replaced because String.replace throws NullPointerException on a null
        // replacement.
        if(sessionKey == null) sessionKey = "_unknown_";

        // Every literal occurrence of each placeholder is replaced; with the default template,
        // media code "abc" and a null key, the query becomes m=abc&u=_unknown_.
        altURL = altURL_fmt.replace("{%M}", mediaCode).replace("{%U}", sessionKey);

        // The load is queued on the view's message queue, so it runs after this method has
        // returned and the layout is installed.
        webView.post(new Runnable(){
            public void run() {
                webView.loadUrl(altURL);
            }});
    }

    /**
     * A rectangle shaded from dark grey at the top to black at the bottom.
     */
    private static Drawable titleBarBG() {
        int colors[] = { 0xFF303030, 0xFF000000 };

        GradientDrawable grad;
        grad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        grad.setShape(GradientDrawable.RECTANGLE);

        return grad;
    }

    /**
     * StateListDrawable uses the first entry whose states all match, and a negative attribute
     * means that state must be absent. The grey entry covers an enabled, unpressed button and the
     * red entry an enabled, pressed one.
     */
    private static Drawable backButtonBG(DisplayMetrics metrics) {
        StateListDrawable slDraw;
        slDraw = new StateListDrawable();

        ShapeDrawable sd;
        int[] states;

        sd = new ArrowEdgeDrawable(
            0xFF555555, 4.0f*metrics.density,
            new int[]{0xFF303030, 0xFF101010},
            true
        );
        states = new int[]{android.R.attr.state_enabled, -android.R.attr.state_pressed};
        slDraw.addState(states, sd);

        sd = new ArrowEdgeDrawable(
            0xFFFF6666, 4.0f*metrics.density,
            new int[]{0xFFFF0000, 0xFF990000},
            true
        );
        states = new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed};
        slDraw.addState(states, sd);

        return slDraw;
    }

    /*
     * Helper class
     */
    static class ArrowEdgeDrawable extends ShapeDrawable {
        /**
         * The stroke paint is copied from the fill paint before the shader is set, so the outline
         * is a plain color, not the gradient. The gradient runs from y 0 to 500, the height of the
         * path's standard box, and is clamped outside that range.
         */
        public ArrowEdgeDrawable(
            int stroke,
            float strokeWidth,
            int[] colors,
            boolean left
        ) {
            super(makeShape(left));

            Paint fillpaint;
            fillpaint = getPaint();

            strokepaint = new Paint(fillpaint);
            strokepaint.setStyle(Paint.Style.STROKE);
            strokepaint.setStrokeJoin(Paint.Join.ROUND);
            strokepaint.setStrokeWidth(strokeWidth);
            strokepaint.setColor(stroke);

            Shader grad;
            grad = new LinearGradient(
                0.0f, 0.0f,
                0.0f, 500.0f,
                colors,
                null,
                Shader.TileMode.CLAMP
            );

            fillpaint.setShader(grad);
        }

        /**
         * Scales the shape to the clip size and fills it. It then maps the full bounds onto a
         * rectangle inset by half the stroke width and strokes the outline there, so the stroke is
         * not cut off at the edges. For example, with 100x72 bounds and an 8 px stroke, the
         * outline is drawn in (4,4)-(96,68).
         */
        protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
            float strokeWidth = strokepaint.getStrokeWidth();

            shape.resize(
                canvas.getClipBounds().right,
                canvas.getClipBounds().bottom
            );
            shape.draw(canvas, paint);

            // Inset the outline by half the stroke width so it stays inside the bounds
            Matrix m;
            m = new Matrix();
            m.setRectToRect(
                new RectF(
                    0, 0,
                    canvas.getClipBounds().right,
                    canvas.getClipBounds().bottom
                ),
                new RectF(
                    strokeWidth / 2,
                    strokeWidth / 2,
                    canvas.getClipBounds().right - strokeWidth / 2,
                    canvas.getClipBounds().bottom - strokeWidth / 2
                ),
                Matrix.ScaleToFit.FILL
            );

            canvas.concat(m);
            shape.draw(canvas, strokepaint);
        }

        /**
         * Builds a path in a 1200x500 box. With left true, the points are (200,10), (1000,10),
         * (1000,500), (200,500) and (10,250), giving a rectangle with a pointed left end. With
         * left false, x starts at 1200 and dx is -1, which mirrors these points, for example
         * giving the tip at (1190,250).
         */
        private static Shape makeShape(
            boolean left
        ) {
            Path path;
            path = new Path();
            int x= left ? 0 : 1200;
            int dx = left ? 1 : -1;

            path.moveTo(x+dx*200, 10.0f);
            path.lineTo(x+dx*1000, 10.0f);
            path.lineTo(x+dx*1000, 500.0f);
            path.lineTo(x+dx*200, 500.0f);
            path.lineTo(x+dx*10, 250.0f);
            path.close();

            PathShape shape;
            shape = new PathShape(path, 1200.0f, 500.0f);
            return shape;
        }

        /**
         * Outline paint kept apart from the ShapeDrawable's own fill paint, which onDraw receives
         * as its paint argument.
         */
        private final Paint strokepaint;
    }
}
