package com.pribezo.nafakasacco.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.pribezo.nafakasacco.R;

/**
 * A small alert dialog: a coloured marker telling the type (red error, green success, orange
 * warning), a title, a content text, an optional cancel button and a confirm button.
 * Every setter may be called before or while the dialog is shown and returns the dialog, so the
 * calls can be chained. A button with no listener closes the dialog; a button with a listener
 * leaves closing to the listener.
 */
public class SweetAlertDialog extends Dialog {

    public static final int ERROR_TYPE = 1;
    public static final int SUCCESS_TYPE = 2;
    public static final int WARNING_TYPE = 3;

    /** Marker colours: red for an error, green for a success, orange for a warning. */
    private static final int ERROR_COLOR = 0xFFE53935;
    private static final int SUCCESS_COLOR = 0xFF43A047;
    private static final int WARNING_COLOR = 0xFFFB8C00;

    private int mAlertType;
    private String mTitleText;
    private String mContentText;
    private String mCancelText = "Cancel";
    private String mConfirmText = "OK";
    private boolean mShowCancel = false;
    private OnSweetClickListener mCancelClickListener;
    private OnSweetClickListener mConfirmClickListener;

    private View mTypeMarker;
    private TextView mTitleTextView;
    private TextView mContentTextView;
    private Button mCancelButton;
    private Button mConfirmButton;

    /** Called with the dialog when its cancel or confirm button is tapped. */
    public interface OnSweetClickListener {
        void onClick(SweetAlertDialog sDialog);
    }

    public SweetAlertDialog(Context context, int alertType) {
        super(context);
        mAlertType = alertType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sweet_alert_dialog);

        mTypeMarker = findViewById(R.id.sweetTypeMarker);
        mTitleTextView = (TextView) findViewById(R.id.sweetTitleTV);
        mContentTextView = (TextView) findViewById(R.id.sweetContentTV);
        mCancelButton = (Button) findViewById(R.id.sweetCancelBT);
        mConfirmButton = (Button) findViewById(R.id.sweetConfirmBT);

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCancelClickListener != null) {
                    mCancelClickListener.onClick(SweetAlertDialog.this);
                } else {
                    dismiss();
                }
            }
        });
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mConfirmClickListener != null) {
                    mConfirmClickListener.onClick(SweetAlertDialog.this);
                } else {
                    dismiss();
                }
            }
        });

        // Apply whatever was set before the views existed.
        changeAlertType(mAlertType);
        setTitleText(mTitleText);
        setContentText(mContentText);
        setCancelText(mCancelText);
        setConfirmText(mConfirmText);
        showCancelButton(mShowCancel);
    }

    /** Sets the type (ERROR_TYPE, SUCCESS_TYPE or WARNING_TYPE); the marker colour follows. */
    public void changeAlertType(int alertType) {
        mAlertType = alertType;
        if (mTypeMarker != null) {
            GradientDrawable marker = new GradientDrawable();
            marker.setShape(GradientDrawable.OVAL);
            marker.setColor(colorFor(alertType));
            mTypeMarker.setBackground(marker);
        }
    }

    public SweetAlertDialog setTitleText(String text) {
        mTitleText = text;
        if (mTitleTextView != null) {
            mTitleTextView.setText(text);
            mTitleTextView.setVisibility(isEmpty(text) ? View.GONE : View.VISIBLE);
        }
        return this;
    }

    public SweetAlertDialog setContentText(String text) {
        mContentText = text;
        if (mContentTextView != null) {
            mContentTextView.setText(text);
            mContentTextView.setVisibility(isEmpty(text) ? View.GONE : View.VISIBLE);
        }
        return this;
    }

    public SweetAlertDialog setCancelText(String text) {
        mCancelText = text;
        if (mCancelButton != null && text != null) {
            mCancelButton.setText(text);
        }
        return this;
    }

    public SweetAlertDialog setConfirmText(String text) {
        mConfirmText = text;
        if (mConfirmButton != null && text != null) {
            mConfirmButton.setText(text);
        }
        return this;
    }

    public SweetAlertDialog showCancelButton(boolean show) {
        mShowCancel = show;
        if (mCancelButton != null) {
            mCancelButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        return this;
    }

    public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
        mCancelClickListener = listener;
        return this;
    }

    public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        mConfirmClickListener = listener;
        return this;
    }

    private static int colorFor(int alertType) {
        switch (alertType) {
            case SUCCESS_TYPE:
                return SUCCESS_COLOR;
            case WARNING_TYPE:
                return WARNING_COLOR;
            case ERROR_TYPE:
            default:
                return ERROR_COLOR;
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
