package com.ixdelin.mobile.module.live.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.ixdelin.mobile.module.live.R;

/**
 * The room's chat input: a full-width dialog at the bottom of the screen holding the text field,
 * the emoji button and panel, the send button and the danmaku switch. The layout is set here, so
 * its views can be looked up before the first show; the room wires them.
 */
public class ChatInputDialog extends Dialog {

    public ChatInputDialog(Context context) {
        super(context, R.style.mlive_widget_chat_dialog);
        // Must come before setContentView. Android rejects window features requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mlive_dialog_chat_input);
        setCanceledOnTouchOutside(true);

        Window window = getWindow();
        if (window != null) {
            // Drops the padding the window background adds, so the input row reaches both screen
            // edges.
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setGravity(Gravity.BOTTOM);
            // Set after setContentView, so the width and height are not replaced by the layout's
            // defaults.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            // The keyboard pushes the input row up instead of covering it.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }
}
