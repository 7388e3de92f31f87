package hider.calculator.photovault;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

/**
 * The face-down action choice: close the app, open another app or open a website. The "position"
 * argument is the saved choice, shown selected; a tap passes the new one to the activity.
 */
public class FaceDownActionDialog extends DialogFragment {

    public interface FaceDownActionListener {
        void onActionSelected(int position);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The labels also head the settings row, where the chosen app or URL follows their ": ".
        CharSequence[] items = {getString(R.string.action_close_app), getString(R.string.action_another_app).replace(":", "").trim(),
                getString(R.string.action_website).replace(":", "").trim()};
        int position = getArguments() != null ? getArguments().getInt("position", 0) : 0;
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }
        builder.setTitle("Face Down Action");
        builder.setSingleChoiceItems(items, position, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((FaceDownActionListener) getActivity()).onActionSelected(which);
            }
        });
        return builder.create();
    }
}
