// Stand-in for Android-PickerView 2.x (an options picker dialog), which no registry serves here:
// written from our callers (not from the library). A single-column picker in an AlertDialog.
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog that lists options in a wheel ({@link NumberPicker}) starting at the selected one; its
 * confirm button (or {@link #select(int)}) reports the choice as onOptionsSelect(index, 0, 0),
 * remembers it and closes. Cyclic wraps the wheel; cancelable lets back and outside taps close it.
 */
public class OptionsPickerView {

    /** Receives the chosen indexes; only the first column is used here (the others are 0). */
    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int option2, int options3);
    }

    private final Context context;
    private final List<String> labels = new ArrayList<>();
    private int selected;
    private boolean cyclic;
    private boolean cancelable = true;
    private OnOptionsSelectListener listener;
    private AlertDialog dialog;
    private NumberPicker wheel;

    public OptionsPickerView(Context context) {
        this.context = context;
    }

    /** The options, shown with String.valueOf. */
    public void setPicker(List<?> options) {
        labels.clear();
        for (Object o : options) {
            labels.add(String.valueOf(o));
        }
        setSelectOptions(selected);
    }

    /** The option the wheel starts at (out of range goes to the nearest end). */
    public void setSelectOptions(int option1) {
        selected = Math.max(0, Math.min(option1, labels.size() - 1));
        if (wheel != null && !labels.isEmpty()) {
            wheel.setValue(selected);
        }
    }

    public int getSelectedOption() {
        return selected;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        if (wheel != null) {
            wheel.setWrapSelectorWheel(cyclic);
        }
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        if (dialog != null) {
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelable);
        }
    }

    public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
        this.listener = listener;
    }

    public void show() {
        if (isShowing() || labels.isEmpty()) {
            return;
        }
        wheel = new NumberPicker(context);
        wheel.setMinValue(0);
        wheel.setMaxValue(labels.size() - 1);
        wheel.setDisplayedValues(labels.toArray(new String[0]));
        wheel.setValue(selected);
        wheel.setWrapSelectorWheel(cyclic);
        wheel.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        dialog = new AlertDialog.Builder(context)
                .setView(wheel)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        select(wheel.getValue());
                    }
                })
                .create();
        setCancelable(cancelable);
        dialog.show();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /** Chooses option {@code index} as the confirm button does: remembers it, closes, reports it. */
    public void select(int index) {
        setSelectOptions(index);
        dismiss();
        if (listener != null) {
            listener.onOptionsSelect(selected, 0, 0);
        }
    }
}
