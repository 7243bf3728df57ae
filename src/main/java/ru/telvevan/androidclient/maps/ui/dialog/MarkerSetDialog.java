package ru.telvevan.androidclient.maps.ui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ru.telvevan.androidclient.maps.presenter.DepthMapRecordingFragment;
import ru.telvevan.androidclient.maps.adapter.IconPickerAdapter;
import ru.telvevan.praktik.R;

/**
 * Объект для диалога создания маркера
 */
public class MarkerSetDialog extends DialogFragment implements DialogInterface.OnKeyListener {

    private static final String TAG = MarkerSetDialog.class.getSimpleName();

    /**
     * Список для отображения иконок маркеров
     */
    private RecyclerView iconList;

    /**
     * Адаптер для списка иконок маркера
     */
    private IconPickerAdapter iconAdapter;

    /**
     * Кнопка сохранения
     */
    public Button saveButton;

    /**
     * Кнопка отмены
     */
    public Button cancelButton;

    /**
     * Поле ввода текста
     */
    public EditText nameEdit;
    public TextView titleView;
    /**
     * Read only once, in bindViews. Changing it after the dialog is created does not affect the
     * field.
     */
    public boolean nameLocked = false;

    /**
     * The text fields default to empty strings. emptyTextMessage defaults to null, and the flags
     * default to false.
     */
    public static class Builder {

        private String nameText = "", nameHint = "",
                positiveButtonText = "",
                negativeButtonText = "",
                title = "", message = "";
        private String emptyTextMessage;
        private int textSelection;
        private int nameInputType;
        private boolean hasLocMarker = false;
        private boolean hasDefaultName = false;
        private boolean isHook;

        /**
         * Создание диалога
         *
         * @return созданный объект диалога
         */
        public MarkerSetDialog build() {
            return MarkerSetDialog.newInstance(
                    nameText,
                    textSelection,
                    nameHint,
                    nameInputType,
                    positiveButtonText,
                    negativeButtonText,
                    title,
                    message,
                    hasLocMarker,
                    hasDefaultName,
                    emptyTextMessage,
                    isHook);
        }

        public Builder setHasDefaultName(boolean val) {
            hasDefaultName = val;
            return this;
        }

        public Builder setHasLocMarker(boolean val) {
            hasLocMarker = val;
            return this;
        }

        public Builder setEmptyTextMessage(String emptyTextMessage) {
            this.emptyTextMessage = emptyTextMessage;
            return this;
        }

        public Builder setHook(boolean hook) {
            isHook = hook;
            return this;
        }

        /**
         * Задать сообщение
         *
         * @param message сообщение
         * @return объект Builder
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Задать текст подсказку
         *
         * @param nameHint текст-подсказка
         * @return используемый Builder
         */
        public Builder setNameHint(String nameHint) {
            this.nameHint = nameHint;
            return this;
        }

        /**
         * Задать тип вводимых данных
         *
         * @param nameInputType тип данных
         * @return используемый Builder
         */
        public Builder setNameInputType(int nameInputType) {
            this.nameInputType = nameInputType;
            return this;
        }

        /**
         * Задать текст для поля
         *
         * @param nameText текст для поля
         * @return используемый Builder
         */
        public Builder setNameText(String nameText) {
            this.nameText = nameText;
            return this;
        }

        /**
         * Задать позицию для курсора
         *
         * @param textSelection позиция курсора
         * @return используемый Builder
         */
        public Builder setTextSelection(int textSelection) {
            this.textSelection = textSelection;
            return this;
        }

        /**
         * Задать текст для кнопки отмены
         *
         * @param negativeButtonText текст на кнопке
         * @return используемый Builder
         */
        public Builder setNegativeButtonText(String negativeButtonText) {
            this.negativeButtonText = negativeButtonText;
            return this;
        }

        /**
         * Задать текст для кнопки сохранения
         *
         * @param positiveButtonText текст на кнопке
         * @return используемый Builder
         */
        public Builder setPositiveButtonText(String positiveButtonText) {
            this.positiveButtonText = positiveButtonText;
            return this;
        }

        /**
         * Задать заголовок диалога
         *
         * @param title заголовок диалога
         * @return используемый Builder
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }
    }

    /**
     * Save is enabled only when a name or a hint is present. A disabled button's background is
     * drawn fully transparent (alpha 0) rather than greyed.
     */
    private void updateSaveButton() {
        boolean valid = isNameValid();
        saveButton.setEnabled(valid);
        saveButton.getBackground().setAlpha(valid ? 255 : 0);
    }

    /**
     * Узнать, заполнено ли поле для имени или задана подсказка
     */
    public boolean isNameValid() {
        // A non-empty hint keeps Save enabled even with an empty name. The empty name is then
        // resolved in the save handler.
        final boolean nameValid = this.nameEdit.getText() != null && !this.nameEdit.getText().toString().isEmpty();
        boolean hintValid = this.nameEdit.getHint() != null && !this.nameEdit.getHint().toString().isEmpty();
        return nameValid || hintValid;
    }

    /**
     * Returns the adapter's selected icon resource. It falls back to 0 when there
     * is no icon list or nothing is selected (-1).
     */
    private int selectedIconRes() {
        return (iconAdapter != null && iconAdapter.getSelectedIconRes() != -1) ? iconAdapter.getSelectedIconRes() : 0;
    }

    /**
     * Save resolves the name in this order: the typed text; then the default map name when
     * hasDefaultName is 1; then "0" with icon 0 for a decimal number input type. Otherwise it shows
     * emptyTextMessage.
     */
    private void setupButtons() {
        saveButton.setOnClickListener(view -> {
            String name = nameEdit.getText().toString();
            if (TextUtils.isEmpty(name)) {
                if (getArguments().getInt("hasDefaultName") == 1) {
                    name = DepthMapRecordingFragment.getDefaultMapName();
                    confirmListener.onResult(name, selectedIconRes());
                } else {
                    if (nameEdit.getInputType() == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)) {
                        confirmListener.onResult("0", 0);
                    } else {
                        Toast.makeText(getActivity(), getArguments().getString(
                                "emptyTextMessage"
                        ), Toast.LENGTH_SHORT).show();
                        // Returning here skips dismiss, so the dialog stays open for the user to
                        // enter a name.
                        return;
                    }
                }
            } else {
                confirmListener.onResult(name, selectedIconRes());
            }
            this.dismiss();
        });

        // Cancel always reports null text and icon 0.
        cancelButton.setOnClickListener(view -> {
            cancelListener.onResult(null, 0);
            this.dismiss();
        });
    }

    private void setupIconList() {
        iconAdapter = new IconPickerAdapter(null);
        // A horizontal grid with one row on tablets and two on phones.
        int spanCount = getResources().getBoolean(R.bool.isTablet) ? 1 : 2;
        iconList.setLayoutManager(new GridLayoutManager(getActivity(), spanCount, GridLayoutManager.HORIZONTAL, false));
        iconList.setAdapter(iconAdapter);
        DividerItemDecoration dividerHor = new DividerItemDecoration(iconList.getContext(), DividerItemDecoration.HORIZONTAL);
        DividerItemDecoration dividerVert = new DividerItemDecoration(iconList.getContext(), DividerItemDecoration.VERTICAL);
        dividerVert.setDrawable(ContextCompat.getDrawable(iconList.getContext(), R.drawable.item_divide_vertical));
        dividerHor.setDrawable(ContextCompat.getDrawable(iconList.getContext(), R.drawable.item_divide_horizontal));
        iconList.addItemDecoration(dividerHor);
        iconList.addItemDecoration(dividerVert);
        // The default icon depends on whether the marker is a hook or a location marker.
        boolean isHook = getArguments().getBoolean("isHook");
        // Выбираем иконку по умолчанию в зависимости от типа маркера
        iconAdapter.selectIconRes(isHook ? R.drawable.ic_fishing_spot_p : R.drawable.ic_main_pin_r);
        // Only an icon actually found in the adapter has its index passed on.
        if (iconAdapter.getSelectedIndex() != -1) {
            iconList.scrollToPosition(iconAdapter.getSelectedIndex());
        }
    }

    /**
     * hasLocMarker is stored as an int (1 or 0). Without it the icon list is hidden and
     * iconAdapter stays null.
     */
    private void bindViews(View view) {
        iconList = (RecyclerView) view.findViewById(R.id.recycler_icons);
        // Если список иконок нужно добавить в диалог
        if (getArguments().getInt("hasLocMarker") == 1) {
            setupIconList();
        } else {
            iconList.setVisibility(View.GONE);
        }
        titleView = (TextView) view.findViewById(R.id.title_dialog);
        titleView.setText(getArguments().getString("title"));
        saveButton = (Button) view.findViewById(R.id.save_button);
        saveButton.setText(getArguments().getString("positiveButtonText"));
        cancelButton = (Button) view.findViewById(R.id.cancel_button);
        cancelButton.setText(getArguments().getString("negativeButtonText"));
        nameEdit = (EditText) view.findViewById(R.id.name_edit_text);
        nameEdit.setInputType(getArguments().getInt("nameInputType"));
        nameEdit.setHint(getArguments().getString("nameHint"));
        // The text is set before the watcher is attached, so the initial text fires no change
        // event. That is why updateSaveButton is called explicitly at the end.
        nameEdit.setText(getArguments().getString("nameText"));
        // Устанавливаем курсор в текстовом поле в конец
        nameEdit.setSelection(nameEdit.getText().length());
        nameEdit.requestFocus();
        // A locked name can still be confirmed but not edited.
        nameEdit.setEnabled(!nameLocked);
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d(TAG, "Text: " + s);
                updateSaveButton();
            }
        });
        updateSaveButton();
    }

    /**
     * Метод-конструктор
     */
    public static MarkerSetDialog newInstance(String oldName,
                                              int textSelecetion,
                                              String hint,
                                              int inputType,
                                              String positiveButtonText,
                                              String negativeButtonText,
                                              String title,
                                              String message,
                                              boolean hasLocMarker,
                                              boolean hasDefaultName,
                                              String emptyTextMessage,
                                              boolean isHook) {
        // Аргументы
        Bundle args = new Bundle();
        // Имя маркера
        args.putString("nameText", oldName);
        // Подсказка
        args.putString("nameHint", hint);
        // Текст кнопки сохранения ("сохранить")
        args.putString("positiveButtonText", positiveButtonText);
        // Текст кнопки выхода ("отмена")
        args.putString("negativeButtonText", negativeButtonText);
        // Заголовок диалога
        args.putString("title", title);
        // Сообщение диалога
        args.putString("message", message);
        // Сообщение о том, что поле пустое
        args.putString("emptyTextMessage", emptyTextMessage);
        // Позиция для курсора
        args.putInt("textSelecetion", textSelecetion);
        args.putInt("nameInputType", inputType);
        // Показывать ли список иконок
        args.putInt("hasLocMarker", hasLocMarker ? 1 : 0);
        // Название по умолчанию
        args.putInt("hasDefaultName", hasDefaultName ? 1 : 0);
        // isHook is stored as a boolean, while the other flags are ints (1 or 0). Reads must use
        // the matching getter, or they return the default.
        args.putBoolean("isHook", isHook);
        // Диалог с переданными аргументами
        MarkerSetDialog markerSetDialog = new MarkerSetDialog();
        // Everything the dialog shows comes from this bundle, so it survives recreation. The
        // listeners are plain fields and are not kept in it.
        markerSetDialog.setArguments(args);
        return markerSetDialog;
    }

    // Обработчик отмены
    private DialogHelper.ResultCallback cancelListener;

    /**
     * Must be set before the cancel button or volume-down is used.
     */
    public void setCancelListener(DialogHelper.ResultCallback cancelListener) {
        this.cancelListener = cancelListener;
    }

    // Обработчик подтверждения (сохранения)
    private DialogHelper.ResultCallback confirmListener;

    /**
     * Must be set before Save is tapped or volume-up is pressed.
     */
    public void setConfirmListener(DialogHelper.ResultCallback confirmListener) {
        this.confirmListener = confirmListener;
    }

    /**
     * A dialog that the system recreated, for example after a rotation, has lost its listeners, so
     * it is closed instead of offering buttons that could not deliver the result.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (confirmListener == null || cancelListener == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MarkerDialogStyle);
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View inputView = inflater.inflate(R.layout.dialog_marker_set, null);
        builder.setView(inputView);

        // Views must be bound before setupButtons, because it attaches handlers to the buttons
        // found here.
        bindViews(inputView);
        setupButtons();

        builder.setOnKeyListener(this);
        Dialog dialog = builder.create();
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog;
    }

    /**
     * Volume down acts as Cancel and volume up as Save. Both keys are consumed, so the volume does
     * not change while the dialog is open. All other keys pass through.
     */
    @Override
    public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
        // Only the press acts. The release of a volume key is consumed without acting again.
        if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
            return i == KeyEvent.KEYCODE_VOLUME_DOWN || i == KeyEvent.KEYCODE_VOLUME_UP;
        if (i == KeyEvent.KEYCODE_VOLUME_DOWN) {
            cancelButton.performClick();
            return true;
        } else if (i == KeyEvent.KEYCODE_VOLUME_UP) {
            saveButton.performClick();
            return true;
        }
        return false;
    }
}
