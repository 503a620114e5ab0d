/*
 * Non-cancelable dialog with a message and a progress bar scaled 0 to 100, updated from outside
 * through setProgress. The message resource id may come from the "message" argument, which
 * onCreate reads before onCreateDialog builds the view.
 */
package fr.zenbefen.blueeo.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.zenbefen.R;

/**
 * Fragment qui permet de simuler un loading dialog
 */
public class ProgressDialog extends DialogFragment {

	private View mDialogView;

	private int mMessageID = R.string.title_process_running;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		mDialogView = inflater.inflate(R.layout.dialog_progress, null);

		TextView tv = (TextView) mDialogView.findViewById(R.id.tv_dialog);
		tv.setText(mMessageID);

		ProgressBar pb = (ProgressBar) mDialogView.findViewById(R.id.pb_dialog);
		pb.setMax(100);

		AlertDialog.Builder nAlert = new AlertDialog.Builder(getActivity());
		nAlert.setView(mDialogView);
		nAlert.setCancelable(false);
		nAlert.create();

		Dialog mDlg = nAlert.create();
		// The flags are set on the built dialog as well, so neither back nor an outside touch
		// closes it.
		mDlg.setCancelable(false);
		mDlg.setCanceledOnTouchOutside(false);

		return mDlg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (null != args) {
			mMessageID = args.getInt("message", R.string.title_process_running);
		}
	}

	/**
	 * Needs onCreateDialog to have run so that mDialogView exists. Primary progress is the
	 * weight's share of the percent, and secondary progress is the raw percent. For example,
	 * nPourCent 50 and poids 80 give 40 and 50, with integer division truncating.
	 */
	public void setProgress(int nPourCent, int poids, String message) {
		// Set progress and text
		ProgressBar pb = (ProgressBar) mDialogView.findViewById(R.id.pb_dialog);
		pb.setProgress(poids * nPourCent / 100);
		pb.setSecondaryProgress(nPourCent);
		TextView tv = (TextView) mDialogView.findViewById(R.id.tv_dialog);
		tv.setText(message);
	}
}
