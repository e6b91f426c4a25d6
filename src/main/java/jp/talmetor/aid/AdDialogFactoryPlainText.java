/*
 * Builds the ad dialog for an AdController. It takes the controller's loaded content, or the
 * alternative content when nothing with text is loaded, sizes the title and description from the
 * display metrics, and assembles a view tree inside a base dialog made by the superclass helpers.
 * The dialog type picks the button area: ON_DEMAND gets close and detail buttons side by side, and
 * any other type gets the detail button on its own row above quit and cancel buttons. Each button
 * click is passed to the controller together with the dialog and the clicked view.
 */
package jp.talmetor.aid;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.talmetor.aid.AdContent.TextName;
import jp.talmetor.aid.AdController.DialogType;

/**
 * Ad Dialog generator showing a plain text description.
 */
class AdDialogFactoryPlainText extends    AbstractAdDialogFactoryImpl {

    /**
     *  generate a Dialog for the given dialog type.
     *
     */
    @Override
    public Dialog createDialog(final AdController controller, final DialogType dialogType) {
        // The dialog is created before any listener because the click handlers below capture it as
        // a final local and pass it back to the controller.
        Activity activity = controller.getActivity();
        final Dialog dialog = createDialogBase(activity);

        // Retrieve a content of this Ad.
        AdContent adContent = controller.getLoadedContent();
        // Content is replaced both when nothing is loaded and when the loaded content holds zero
        // text entries.
        if ((adContent == null) || (adContent.getTextCount() <= 0)) {
            adContent = AdController.getAlternativeContent(); // No loaded content. (use alternative content instead)
        }

        LinearLayout outerLayout = makeOuterLayout(activity);

        // temporary value for making dialog.
        DisplayMetrics metrics = displayMetricsForActivity(activity);
        if (DEBUG > 0) Log.v("v", "metrics: " + metrics);
        // The usable area is the screen minus 20dp of width and 30dp of height. For example, a
        // 1080x1920 portrait screen at density 3 gives dispWidth 1080-60=1020 and dispHeight
        // 1920-90=1830.
        int dispWidth     = metrics.widthPixels  - (int)(20 * metrics.density);
        int dispHeight    = metrics.heightPixels - (int)(30 * metrics.density);
        int dispActWidth  = 0;   // actual width to display the dialog
        int margin0  = (int)(10 * metrics.density);
        int margin1  = (int)(4  * metrics.density);
        float fontSize0 = (18 * metrics.density);
        float lineSpace = 1.25f;
        int   lineMax   = 0;    // Maximum lines of Ad-description
        // Both branches compute lineMax the same way, and only the width fraction differs.
        // Portrait with the numbers above gives a width of 1020*95/100=969 and fontSize0 54, so
        // lineMax is (int)(915/67.5)=13. A 1920x1080 landscape screen gives 1860*4/5=1488 and
        // (int)(495/67.5)=7.
        if (dispHeight < dispWidth) {  // Horizontal position.
            dispActWidth  = dispWidth        * 4 / 5;
            lineMax       = (int)(dispHeight * 0.5f / (fontSize0 * lineSpace));
        } else {                      // Vertical position.
            dispActWidth  = dispWidth * 95 / 100;
            lineMax       = (int)(dispHeight * 0.5f / (fontSize0 * lineSpace));
        }

        // The ON_EXIT layout has an extra button row and allows two fewer description lines, so 13
        // becomes 11 in the portrait example. A very short screen can make this value zero or
        // negative.
        if (dialogType == DialogType.ON_EXIT) {
            lineMax -= 2;
        }

        // --------------------------------------------------------------------
        // colors for background.
        Resources rsrc = activity.getResources();
        // The colors are ARGB ints. 0 is fully transparent, the border is partly opaque white, and
        // the button mat is a faint white tint over the dark background.
        int color_clear  = 0;
        int color_white  = 0xffffffff; 
        int color_border = 0xaaffffff; 
        int color_button_mat = 0x44ffffff; 

        // colors for background.
        int[] color_dlog = new int[] { 0xFF3D3D3D, 0xFF101010 }; // dark gray gradient

        // Start to create actual dialog.
        LinearLayout layout1 = new LinearLayout(activity);
        layout1.setOrientation(LinearLayout.VERTICAL);
        Drawable bgDrawable = borderedBackgroundShape(color_dlog, color_border);
        layout1.setBackgroundDrawable(bgDrawable);
        // The dialog body has a fixed pixel width of dispActWidth, while its height follows its
        // children.
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(dispActWidth, kWRAP_CONTENT);
        layout1.setLayoutParams(params1);
        layout1.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);


        // One listener serves both the close button of ON_DEMAND and the cancel button of ON_EXIT,
        // so both report a close to the controller.
        final OnClickListener dialogCloseAction = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    controller.dialogCloseButtonWasClicked(dialog, v);
                }
            };

        // Title TextView.
        TextView titleView = new TextView(activity);
        titleView.setGravity(Gravity.CENTER);
        titleView.setBackgroundColor(color_clear);
        titleView.setTextColor(color_white);

        LinearLayout.LayoutParams titleViewParams =
            new LinearLayout.LayoutParams(kMATCH_PARENT, kWRAP_CONTENT);
        titleViewParams.setMargins(margin1, margin1, margin1, margin1);
        titleView.setLayoutParams(titleViewParams);

        // A null title becomes the empty string so that length() and breakText below never receive
        // null.
        String titleStr = adContent.getTextNamed(TextName.DIALOG_TITLE);
        if (titleStr == null) {
            titleStr = "";
        }
        // The title starts at 1.2 times the base size, for example 54*1.2=64.8px.
        float fontTitle = fontSize0*1.2f;
        {
            // shrink the title font when the title doesn't fit in one line
            int titleLen = titleStr.length();
            Paint p = new Paint();
            p.setTextSize(fontTitle);
            // breakText counts how many characters fit in the body width minus the title's left
            // and right margins. If fewer than the whole title fit, the font shrinks by 4px just
            // once, for example from 64.8 to 60.8. The title may still be too long, and
            // setMaxLines(1) keeps it to a single line.
            int nChars = p.breakText(titleStr, true, (dispActWidth - margin1*2), null);
            if (nChars < titleLen) {
                fontTitle -= 4.0f;
            }
        }
        titleView.setText(titleStr);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontTitle);
        // The vertical padding is half the base font size, which is 27px at density 3.
        titleView.setPadding(0, (int)(fontSize0/2), 0, (int)(fontSize0/2));
        titleView.setMaxLines(1);

        // White line under Title TextView.
        View lineUnderTitle = new View(activity);
        lineUnderTitle.setBackgroundColor(color_border);
        LinearLayout.LayoutParams lineUnderTitleParams =
            new LinearLayout.LayoutParams(kMATCH_PARENT, (int)metrics.density);
        lineUnderTitle.setLayoutParams(lineUnderTitleParams);


        // Layout for Description TextView.
        FrameLayout regionLayout = new FrameLayout(activity);

        LinearLayout.LayoutParams regionLayoutParams =
            new LinearLayout.LayoutParams(kWRAP_CONTENT, kWRAP_CONTENT);
        regionLayoutParams.setMargins(margin1, margin1, margin1, margin1);
        regionLayout.setLayoutParams(regionLayoutParams);

        // Description TextView.
        TextView descView = new TextView(activity);
        FrameLayout.LayoutParams descViewParams =
            new FrameLayout.LayoutParams(kWRAP_CONTENT, kWRAP_CONTENT);
        descViewParams.setMargins(margin0, margin0, margin0, margin0);
        descView.setLayoutParams(descViewParams);
        descView.setBackgroundColor(color_clear);
        descView.setTextColor(color_white);
        // The description is capped at the lineMax computed from the screen, so the text cannot
        // push the buttons past about half the usable height.
        descView.setText(adContent.getTextNamed(TextName.DESCRIPTION));
        descView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize0);
        descView.setLineSpacing(0, lineSpace);
        descView.setMaxLines(lineMax);

        // View Details Button.
        final Button showDetailButton = new Button(activity);
        LinearLayout.LayoutParams showDetailButtonParams = 
            new LinearLayout.LayoutParams(kMATCH_PARENT, kWRAP_CONTENT);
        // With a weight of 0.5 the button shares its ON_DEMAND row evenly with the close button.
        // In ON_EXIT it has no weight and fills its own row.
        if (dialogType == DialogType.ON_DEMAND) {
            showDetailButtonParams.weight = 0.5f;
        }
        showDetailButtonParams.setMargins(0, margin1, 0, 0);
        showDetailButton.setLayoutParams(showDetailButtonParams);
        showDetailButton.setMaxLines(1);
        showDetailButton.setText(adContent.getTextNamed(TextName.BUTTON_TEXT));
        showDetailButton.setBackgroundDrawable(rsrc.getDrawable(android.R.drawable.btn_default));

        // The cover info is shared between the detail click handler, which records the button in
        // it, and the result listener, which receives the same instance together with the
        // description frame.
        final CoverInfo coverInfo = new CoverInfo();

        final ClickAgentResultListenerImpl clickentListener = new ClickAgentResultListenerImpl();
        clickentListener.coverInfo = coverInfo;
        clickentListener.buttonParent = regionLayout;

        // The order is to remember the button, cover the description frame, register the listener,
        // and then disable the button. The listener is therefore in place before the controller
        // receives the click, and the disabled button cannot start a second request.
        showDetailButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    coverInfo.dlButton = showDetailButton;  // store this button for later use
                    makeCoverForFrame(regionLayout, coverInfo);
                    controller.setClickAgentResultListener(clickentListener);
                    showDetailButton.setEnabled(false);

                    controller.dialogDetailButtonWasClicked(dialog, v);
                }
            });

        // Close Button.
        Button closeButton = null;
        if (dialogType == DialogType.ON_DEMAND) {
            closeButton = new Button(activity);
            LinearLayout.LayoutParams closeButtonParams = 
                new LinearLayout.LayoutParams(kMATCH_PARENT, kWRAP_CONTENT);
            closeButtonParams.weight = 0.5f;
            closeButtonParams.setMargins(0, margin1, 0, 0);
            closeButton.setLayoutParams(closeButtonParams);
            closeButton.setMaxLines(1);
            // The close button's caption comes from the superclass helper, which chooses it from
            // the controller and the dialog type.
            closeButton.setText(getTitleOfCloseButton(controller, dialogType));
            closeButton.setBackgroundDrawable(rsrc.getDrawable(android.R.drawable.btn_default));
            closeButton.setOnClickListener(dialogCloseAction);
        }

        LinearLayout yesOrNoLayout = null;
        if (dialogType == DialogType.ON_DEMAND) {
            yesOrNoLayout = new LinearLayout(activity);
            LinearLayout.LayoutParams yesOrNoLayoutParams = 
                new LinearLayout.LayoutParams(kMATCH_PARENT, kWRAP_CONTENT);
            // These margins and the ones in the ON_EXIT bars are raw pixels and are not scaled by
            // density, unlike the dp-based margins above.
            yesOrNoLayoutParams.setMargins(2, 0, 2, 2);
            yesOrNoLayout.setLayoutParams(yesOrNoLayoutParams);
            yesOrNoLayout.setBackgroundColor(color_button_mat);
        }

        //     showDetailOuter = showDetailButton  with tinted Background and Margin.
        LinearLayout showDetailOuter = null;
        // The ON_EXIT views below are created only for that type, and the assembly step uses them
        // whenever the type is not ON_DEMAND.
        if (dialogType == DialogType.ON_EXIT) {
            showDetailOuter = new LinearLayout(activity);
            LinearLayout.LayoutParams showDetailOuterParams = 
                new LinearLayout.LayoutParams(kMATCH_PARENT, kWRAP_CONTENT);
            showDetailOuterParams.setMargins(2, 0, 2, 0);  // margin only right/left
            showDetailOuter.setLayoutParams(showDetailOuterParams);
            showDetailOuter.setBackgroundColor(color_button_mat);
        }

        // Quit & Cancel Button.
        LinearLayout cancelAndQuitBar = null;
        if (dialogType == DialogType.ON_EXIT) {
            cancelAndQuitBar = new LinearLayout(activity);
            LinearLayout.LayoutParams cancelAndQuitBarParams = 
                new LinearLayout.LayoutParams(kMATCH_PARENT, kWRAP_CONTENT);
            cancelAndQuitBarParams.setMargins(2, 0, 2, 2);
            cancelAndQuitBar.setLayoutParams(cancelAndQuitBarParams);
            cancelAndQuitBar.setBackgroundColor(color_button_mat);
        }

        Button cancelQuitButton = null;
        Button continueQuitButton = null;
        if (dialogType == DialogType.ON_EXIT) {
            continueQuitButton = new Button(activity);
            LinearLayout.LayoutParams continueQuitButtonParams = 
                new LinearLayout.LayoutParams(kMATCH_PARENT, kWRAP_CONTENT);
            continueQuitButtonParams.weight = 0.5f;
            continueQuitButton.setLayoutParams(continueQuitButtonParams);
            continueQuitButton.setBackgroundDrawable(rsrc.getDrawable(android.R.drawable.btn_default));
            // Quit ends up on the left of the bar and cancel on the right, because that is the
            // order in which they are added below.
            continueQuitButton.setText(getTitleOfQuitButton(controller, dialogType));
            continueQuitButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        controller.dialogQuitButtonWasClicked(dialog, v);
                    }
                });

            cancelQuitButton = new Button(activity);
            LinearLayout.LayoutParams cancelQuitButtonParams = 
                new LinearLayout.LayoutParams(kMATCH_PARENT, kWRAP_CONTENT);
            cancelQuitButtonParams.weight = 0.5f;
            cancelQuitButton.setLayoutParams(cancelQuitButtonParams);
            cancelQuitButton.setBackgroundDrawable(rsrc.getDrawable(android.R.drawable.btn_default));
            cancelQuitButton.setText(getTitleOfCancelButton(controller, dialogType));
            // Cancel reuses the shared close listener, so cancelling an exit dialog reaches the
            // controller the same way the ON_DEMAND close button does.
            cancelQuitButton.setOnClickListener(dialogCloseAction);
        }

        // Put every views together.
        if (dialogType == DialogType.ON_DEMAND) {
            // The outer layout is set as the content view first and the children are attached to
            // it afterwards. The indentation mirrors the nesting: title, separator and description
            // frame, then a single row holding close followed by the detail button.
            dialog.setContentView(outerLayout);
            outerLayout.addView(layout1);
                layout1.addView(titleView);
                layout1.addView(lineUnderTitle);
                layout1.addView(regionLayout);
                    regionLayout.addView(descView);
                layout1.addView(yesOrNoLayout);
                    yesOrNoLayout.addView(closeButton);
                    yesOrNoLayout.addView(showDetailButton);
        } else {
            // The non-ON_DEMAND tree adds the detail button in its own tinted row, followed by the
            // bar holding quit and cancel.
            dialog.setContentView(outerLayout);
            outerLayout.addView(layout1);
                layout1.addView(titleView);
                layout1.addView(lineUnderTitle);
                layout1.addView(regionLayout);
                    regionLayout.addView(descView);
                layout1.addView(showDetailOuter);
                    showDetailOuter.addView(showDetailButton);
                layout1.addView(cancelAndQuitBar);
                    cancelAndQuitBar.addView(continueQuitButton);
                    cancelAndQuitBar.addView(cancelQuitButton);
        }

        // The dialog is returned without being shown, so the caller decides when to display it.
        return dialog;
    } // -- end of createDialog()
} // -- end of AdDialogFactoryPlainText class
