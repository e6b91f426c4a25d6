/*
 * Contract for building the dialog shown for a controller and dialog type.
 */
package jp.talmetor.aid;

import android.app.Dialog;

interface AdDialogFactory {
    Dialog createDialog(AdController controller, AdController.DialogType dialogType);
}
