/*
 * A dialog for renaming a depth map layer and setting its water level. newInstance, which
 * Builder.build calls, stores the name and the level as strings in the fragment arguments.
 * onCreateDialog inflates the layout, then bindViews fills both fields from those arguments, then
 * setupListeners wires the buttons; setupListeners must come after bindViews because it uses the
 * bound views. Both buttons call the EditLayerListener and then close the dialog, so setListener
 * must be called before the dialog is shown.
 */
package ru.telvevan.androidclient.maps.ui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import ru.telvevan.praktik.R;

public class EditLayerDialog extends DialogFragment {

    private EditLayerListener listener;

    private EditText nameEdit;

    private EditText levelEdit;

    private Button saveButton;

    private Button cancelButton;


    private void setupListeners() {
        saveButton.setOnClickListener(view -> {
            String name = nameEdit.getText().toString();
            String levelString = levelEdit.getText().toString();
            float level;
            try {
                // An empty field counts as level 0, so clearing the field and saving sets the
                // level to 0.
                level = TextUtils.isEmpty(levelString) ? 0 : Float.valueOf(levelString);
            } catch (NumberFormatException e) {
                // So does a field holding only a minus sign or a decimal point.
                level = 0;
            }
            listener.onSave(name, level);
            this.dismiss();
        });

        cancelButton.setOnClickListener(view -> {
            listener.onCancel();
            this.dismiss();
        });
    }

    private void bindViews(View view) {
        saveButton = (Button) view.findViewById(R.id.save_button);
        cancelButton = (Button) view.findViewById(R.id.cancel_button);
        nameEdit = (EditText) view.findViewById(R.id.name_edit_text);
        nameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        levelEdit = (EditText) view.findViewById(R.id.water_level_edit_text);
        // Signed decimal input lets the keyboard offer a minus sign and a decimal point, so
        // negative and fractional levels can be typed.
        levelEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        // Both values come back from the arguments as text: a level of 2.5 was stored as "2.5",
        // and a level of 0 as "0.0".
        nameEdit.setText(getArguments().getString("arg_name"));
        levelEdit.setText(getArguments().getString("arg_water_level"));
        // Moves the cursor to the end of the existing name and focuses that field so the user can
        // type at once.
        nameEdit.setSelection(nameEdit.getText().length());
        nameEdit.requestFocus();
    }

    public static EditLayerDialog newInstance(String oldName, float waterLevel) {
        Bundle args = new Bundle();
        args.putString("arg_name", oldName);
        // The level is stored as text so it can go straight into the field; String.valueOf(-1.0f)
        // gives "-1.0".
        args.putString("arg_water_level", String.valueOf(waterLevel));
        EditLayerDialog editLayerDialog = new EditLayerDialog();
        editLayerDialog.setArguments(args);
        return editLayerDialog;
    }

    public void setListener(EditLayerListener listener) {
        this.listener = listener;
    }

    /**
     * A dialog that the system recreated, for example after a rotation, has lost its listener, so
     * it is closed instead of offering buttons that could not deliver the edit.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (listener == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MarkerDialogStyle);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View inputView = inflater.inflate(R.layout.dialog_edit_layer_info, null);
        builder.setView(inputView);
        bindViews(inputView);
        setupListeners();
        Dialog dialog = builder.create();
        // Clearing these flags lets the EditText inside the custom view take focus and keyboard
        // input, and SOFT_INPUT_STATE_VISIBLE opens the keyboard when the dialog appears.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog;
    }

    /**
     * A setter left uncalled leaves an empty name and a level of 0.
     */
    public static class Builder {

        private float waterLevel;

        private String name = "";


        public EditLayerDialog build() {
            return EditLayerDialog.newInstance(
                    name,
                    waterLevel
            );
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setWaterLevel(float waterLevel) {
            this.waterLevel = waterLevel;
            return this;
        }
    }

    public interface EditLayerListener {

        void onSave(String name, float waterLevel);

        void onCancel();
    }
}
