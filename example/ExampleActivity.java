/*
 * Hosts an AdController for the activity's whole life: it is created and starts preloading in
 * onCreate, the single button opens an on-demand ad dialog, the back key opens an exit dialog, and
 * preloading stops in onDestroy.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import jp.talmetor.aid.AdController;
import jp.talmetor.aid.AdController.DialogType;

/**
 * A host app's Activity: preloads ads while it lives, shows one on "Show ad" and one on back.
 */
public class ExampleActivity extends Activity {
    AdController adController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button showAd = new Button(this);
        showAd.setText("Show ad");
        showAd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                adController.showDialog(DialogType.ON_DEMAND);
            }
        });
        setContentView(showAd);

        // The click listener reads this field only when the button is clicked, so creating the
        // controller after the listener is set still works.
        adController = new AdController("example-app", this);
        adController.startPreloading();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            adController.showDialog(DialogType.ON_EXIT);
            // Returning true consumes the key, so the default back handling never runs; the exit
            // dialog's quit button is what finishes the activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        adController.stopPreloading();
        super.onDestroy();
    }
}
