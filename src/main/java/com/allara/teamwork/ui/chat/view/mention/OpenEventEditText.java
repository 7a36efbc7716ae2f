/*
 * EditText that lets outside code intercept selection changes and keys seen before the input
 * method. Each hook has a single listener. If the listener is unset or returns false, the normal
 * EditText handling runs; if it returns true, the default is skipped entirely.
 */
package com.allara.teamwork.ui.chat.view.mention;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class OpenEventEditText extends EditText {

    public interface KeyPreImeListener {
        /**
         * @param keyCode 按键值
         * @param event   KeyEvent对象
         * @return 是否已经处理
         */
        boolean onKeyPreIme2(int keyCode, KeyEvent event);
    }

    public interface SelectionChangeListener {
        /**
         * @param selStart 尝试移动的光标位置
         * @param selEnd   尝试移动的光标位置
         * @return true表示事件已经被处理，请勿执行系统默认行为
         */
        boolean onSelectionChanged2(int selStart, int selEnd);
    }

    private KeyPreImeListener keyPreImeListener;
    private SelectionChangeListener selectionChangeListener;

    public void setOnSelectionChangeListener(SelectionChangeListener l) {
        this.selectionChangeListener = l;
    }

    public void setOnKeyPreImeListener(KeyPreImeListener l) {
        this.keyPreImeListener = l;
    }

    public OpenEventEditText(final Context context, final AttributeSet attrs,
                          final int defStyle) {
        super(context, attrs, defStyle);
    }

    public OpenEventEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public OpenEventEditText(final Context context) {
        super(context);
    }

    /**
     * The four-argument constructor exists only from API 21, hence the annotation.
     */
    @TargetApi(21)
    public OpenEventEditText(Context context, AttributeSet attrs, int defStyleAttr,
                             int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onSelectionChanged(final int selStart, final int selEnd) {
        // When the listener returns true, super is not called, so the base-class handling is
        // skipped for that selection change.
        if (selectionChangeListener == null ||
                !selectionChangeListener.onSelectionChanged2(selStart, selEnd)) {
            super.onSelectionChanged(selStart, selEnd);
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Returning true reports the key as consumed, so a key the listener handles, such as Back,
        // is not passed on to the default handling.
        if (keyPreImeListener == null ||
                !keyPreImeListener.onKeyPreIme2(keyCode, event)) {
            return super.onKeyPreIme(keyCode, event);
        }
        return true;
    }
}
