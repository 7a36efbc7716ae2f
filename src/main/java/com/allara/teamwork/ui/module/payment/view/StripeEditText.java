package com.allara.teamwork.ui.module.payment.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

/**
 * Card form field that reports a backspace pressed on an empty field, and hands its error
 * message to a listener (null when the field is valid).
 */
public class StripeEditText extends AppCompatEditText {

    public interface BackspaceListener {
        void onBackspace();
    }

    public interface ErrorListener {
        void showError(@Nullable String error);
    }

    private BackspaceListener backspaceListener;
    private ErrorListener errorListener;
    private String errorMessage;
    private boolean shouldShowError;

    public StripeEditText(Context context) {
        super(context);
        listenForDeleteEmpty();
    }

    public StripeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        listenForDeleteEmpty();
    }

    public StripeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        listenForDeleteEmpty();
    }

    public void setBackspaceListener(BackspaceListener backspaceListener) {
        this.backspaceListener = backspaceListener;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean getShouldShowError() {
        return shouldShowError;
    }

    public void setShouldShowError(boolean shouldShowError) {
        this.shouldShowError = shouldShowError;
        if (errorListener != null) {
            errorListener.showError(shouldShowError ? errorMessage : null);
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        if (connection == null) {
            return null;
        }
        return new InputConnectionWrapper(connection, true) {
            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // Soft keyboards may delete through the connection instead of sending a key event.
                if (getText() != null && getText().length() == 0 && backspaceListener != null) {
                    backspaceListener.onBackspace();
                }
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        };
    }

    private void listenForDeleteEmpty() {
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                        && getText() != null && getText().length() == 0 && backspaceListener != null) {
                    backspaceListener.onBackspace();
                }
                return false;
            }
        });
    }
}
