/*
 * Builds the app's modal dialogs on AlertDialog and the ProgressDialog fragment. showErrorDialog
 * sends every ErrorType through showAlert, and both listeners of the password prompt lead to
 * validatePasswords. State that lasts between calls is kept only in SharedPreferences: the private
 * "VERSIONS" file holds firmware change flags, and the default preferences hold "BALISES" and
 * "lastupdatetime".
 */
package fr.zenbefen.blueeo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.fragments.SearchFragment;
import fr.zenbefen.blueeo.services.process.Process;
import fr.zenbefen.blueeo.services.process.Process.ErrorType;
import fr.zenbefen.blueeo.services.process.flash.eoplus.FlashProcess;
import fr.zenbefen.blueeo.view.ProgressDialog;

public class DialogUtils {

    /**
     * Uses the progress layout only for its text view, so the alert shows the `message` resource
     * and one OK button. The button's empty listener relies on the dialog closing on its own.
     */
    public static void showAlert(Activity activity, int message) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_progress, null);
        TextView tv = (TextView)layout.findViewById(R.id.tv_dialog);
        tv.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setView(layout)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.create().show();
    }

    /**
     * The message resource goes into the fragment arguments under "message", which the framework
     * keeps when it recreates the fragment. The returned instance is what callers keep so they can
     * dismiss it later.
     */
    public static ProgressDialog showProgress(FragmentManager fragmentManager, int messageResource){
        ProgressDialog progress = new ProgressDialog();
        Bundle args = new Bundle();
        args.putInt("message", messageResource);
        progress.setArguments(args);
        progress.show(fragmentManager, "PROGRESS");
        return progress;
    }


    /**
     * pPromptResult gets the text only once both fields match, either from OK or from an editor
     * action on the second field. OK is given a null listener and is rewired in onShow, because
     * the builder's own button handling closes the dialog on every click. That would make a retry
     * after a mismatch impossible. getButton only returns the button once the dialog is shown.
     */
    public static void showPromptPassword(final Activity pActivity,  int title, final PromptResult pPromptResult) {
        LayoutInflater inflater = pActivity.getLayoutInflater();
        final View alertView = inflater.inflate(R.layout.dialog_prompt_passwd, null);
        final AlertDialog.Builder alert = new AlertDialog.Builder(pActivity);
        alert.setTitle(title).setView(alertView).setPositiveButton(R.string.btn_ok, null).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog dialog = alert.create();
        final EditText editText = (EditText) alertView.findViewById(R.id.et_passwd2);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the editor's default handling of the action in place.
                validatePasswords(alertView, dialog, pPromptResult, pActivity);
                return false;
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface di) {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        validatePasswords(alertView, dialog, pPromptResult, pActivity);
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * On a match, the first field's text goes to the callback and then the dialog closes. On a
     * mismatch, err_pass_nomatch is shown, both fields are cleared and focus goes back to the
     * first field while the dialog stays open. Two empty fields count as a match, so an empty
     * string can be delivered.
     */
    private static void validatePasswords(View alertView, AlertDialog dialog, PromptResult pPromptResult, Context context) {
        TextView tv_alert = (TextView) alertView.findViewById(R.id.tv_alert);
        EditText et_passwd1 = (EditText) alertView.findViewById(R.id.et_passwd1);
        EditText et_passwd2 = (EditText) alertView.findViewById(R.id.et_passwd2);
        if (et_passwd1.getText().toString().equals(et_passwd2.getText().toString())) {
            pPromptResult.onResult(et_passwd1.getText().toString());
            dialog.dismiss();
        } else {
            Resources resources = context.getResources();
            tv_alert.setText(resources.getString(R.string.err_pass_nomatch));
            et_passwd1.setText("");
            et_passwd2.setText("");
            et_passwd1.requestFocus();
        }
    }


    /**
     * Shows at most one firmware update notice per call and returns whether a dialog was shown.
     * "BALISES" decides which flag is read: if it is true, only the BALISE flag is read, and
     * otherwise only the FEUR12 flag, so a pending change for the other type stays flagged. The
     * ".changed" flag is cleared before the dialog appears, so each change is announced once.
     */
    public static boolean showUpdateNotificationdialog(final Activity activity){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);

        boolean accessBal = sharedPref.getBoolean("BALISES", false);
        String content="";
        SharedPreferences versionsPreferences = activity.getApplicationContext().getSharedPreferences("VERSIONS", Context.MODE_PRIVATE);
        String key = PojoCarte.TYPE.BALISE.name() + ".changed";
        String versionKey = PojoCarte.TYPE.BALISE.name() + ".version";

        if( accessBal && versionsPreferences.getBoolean(key, Boolean.FALSE)){
            //balise
            String version = versionsPreferences.getString(versionKey, "" );
            content = String.format(activity.getResources().getString(R.string.update_content_bal), version);

            //clear
            versionsPreferences.edit().putBoolean(PojoCarte.TYPE.BALISE.name() + ".changed", false).commit();
            Log.v("SharedPreferences", "RESET " + versionKey + " " + versionsPreferences.getString(versionKey, ""));

        } else if( !accessBal && versionsPreferences.getBoolean(PojoCarte.TYPE.FEUR12.name() + ".changed", Boolean.FALSE)){
            //feux
            versionKey = PojoCarte.TYPE.FEUR12.name() + ".version";
            String version = versionsPreferences.getString(versionKey, "" );
            content = String.format(activity.getResources().getString(R.string.update_content_feu), version);

            //clear
            versionsPreferences.edit().putBoolean(PojoCarte.TYPE.FEUR12.name() + ".changed", false).commit();
            Log.v("SharedPreferences", "RESET " + versionKey + " " + versionsPreferences.getString(versionKey, ""));
        }

        // content stays empty when neither branch applies, and then the method returns false
        // without touching the UI.
        if(content!=null && content.length()>0) {

            LayoutInflater inflater = activity.getLayoutInflater();
            View layout = inflater.inflate(R.layout.dialog_firmwares, null);

            TextView tv = (TextView) layout.findViewById(R.id.tv_firmwareVersion);
            tv.setText(content);

            PackageInfo pInfo = null;
            try {
                // Builds the running app's version as versionName-versionCode, for example
                // "2.1-17". tv_warn is shown when a stored "blueeo.version" differs from it,
                // ignoring case. A failure here is only logged, and the notice is still shown.
                pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                int versionCode = pInfo.versionCode;
                String versionNow = pInfo.versionName + "-" + versionCode;
                String version = versionsPreferences.getString("blueeo.version", "");
                Log.v("SharedPreferences", "GET blueeo.version " + versionsPreferences.getString("blueeo.version", ""));

                if (version != "" && !versionNow.equalsIgnoreCase(version)) {
                    layout.findViewById(R.id.tv_warn).setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                Log.e(DialogUtils.class.getName(), "Erreur durant la vérification de version ",  e);
            }


            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(layout);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

            return true;
        }
        return false;
    }

    /**
     * Formats the value 30.0 into both the alert text and the explanation text. OK with cb_maj
     * ticked stores the current time as "lastupdatetime". Leaving the box unticked stores nothing.
     */
    public static void warn(final Activity pActivity) {
        LayoutInflater inflater = pActivity.getLayoutInflater();
        final View rootView = inflater.inflate(R.layout.dialog_maj, null);
        final Resources resources = pActivity.getResources();
        ((TextView) rootView.findViewById(R.id.tv_alert)).setText(String.format(resources.getString(R.string.err_update_delay), Double.valueOf(30.0)));
        ((TextView) rootView.findViewById(R.id.tv_maj)).setText(String.format(resources.getString(R.string.tv_maj), Double.valueOf(30.0)));
        AlertDialog.Builder builder = new AlertDialog.Builder(pActivity);
        builder.setMessage(R.string.err_update_delay_title).setView(rootView).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (((CheckBox) rootView.findViewById(R.id.cb_maj)).isChecked()) {
                    PreferenceManager.getDefaultSharedPreferences(pActivity.getApplicationContext()).edit().putLong("lastupdatetime", System.currentTimeMillis()).commit();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Gets the matched password from showPromptPassword. It is called from click and editor
     * listeners, so it runs on the UI thread.
     */
    public interface PromptResult {
        void onResult(String result);
    }

    /**
     * process matters only for FileSize, where a FlashProcess gets the corrupted-firmware text
     * instead of the file-size one. GattError and DeviceWrongMtu share err_device_mtu, and any
     * other type falls back to err_echec.
     */
    public static void showErrorDialog(Activity activity, ErrorType errorType, Process process){
        switch (errorType) {
            case GattError:
                showAlert(activity, R.string.err_device_mtu);
                break;
            case SecurityFail:
                showAlert(activity, R.string.err_security_fail);
                break;
            case FileSize:
                if (process instanceof FlashProcess) {
                    showAlert(activity, R.string.err_corrupted_frm);
                } else {
                    showAlert(activity, R.string.err_filesize);
                }
                break;
            case NotAlowedFrm:
                showAlert(activity, R.string.err_version_major);
                break;
            case NotAllowedAction:
                showAlert(activity, R.string.err_licence);
                break;
            case AudioNoMatch:
                showAlert(activity, R.string.err_audiononatch);
                break;
            case Timeout:
                showAlert(activity, R.string.err_Timeout);
                break;
            case NoConnexion:
                showAlert(activity, R.string.err_noconnection);
                break;
            case HardSwitchChanged:
                showAlert(activity, R.string.err_eo36_switch);
                break;
            case DeviceNotSupported:
                showAlert(activity, R.string.err_device_not_supported);
                break;
            case DeviceWrongMtu:
                showAlert(activity, R.string.err_device_mtu);
                break;
            case FatSize:
                showAlert(activity, R.string.lb_Fat_size_too_small);
                break;
            default:
                showAlert(activity, R.string.err_echec);
                break;
        }
    }

    /**
     * Asks the user to confirm before connecting to pCarte, and OK passes the card to
     * pListener.onConnectCard.
     */
    public static void showRefresh(FragmentActivity activity, final PojoCarte pCarte, Utilisateur utilisateur, final SearchFragment.onConnectCardListener pListener) {
        Resources resources = activity.getResources();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_title_flash)
                .setMessage(R.string.dialog_flash_ok)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        pListener.onConnectCard(pCarte);
                    }
                });

        // Only users at level 5 or above get Cancel. For everyone else OK is the only way out,
        // since the builder and the dialog both refuse cancelling and touches outside.
        if (utilisateur.getLevel() >= 5) {
            builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
        }

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


}
