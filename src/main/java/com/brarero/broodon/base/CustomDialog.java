/*
 * Wraps Dialog with the R.style.Dialog theme and adds a Builder that assembles the dialog_custom
 * layout. create() hides each part left unset (title, message, custom view, either button), so one
 * layout serves plain messages, custom content, and one- or two-button confirms. Builder setters
 * only store values. Nothing is built until create(), and each create() call makes a new dialog.
 */
package com.brarero.broodon.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.changniannian.broodon.R;

/**
 * Dialog shown with the R.style.Dialog theme. Callers either fill it themselves or build a
 * two-button confirm with {@link Builder}.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context, R.style.Dialog);
	}

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	/** Closes the dialog (same as dismiss()). */
	public void dismss() {
		dismiss();
	}

	/**
	 * Builds a dialog with a title, a message or a custom view, and up to two buttons. The button
	 * listeners get the dialog and close it themselves.
	 */
	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private View contentView;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = text;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = text;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
			// Inflated with no parent; setContentView attaches it to the dialog's window at the
			// end.
			View layout = LayoutInflater.from(context).inflate(R.layout.dialog_custom, null);

			TextView titleView = (TextView) layout.findViewById(R.id.dialog_title);
			if (title != null) {
				titleView.setText(title);
			} else {
				titleView.setVisibility(View.GONE);
			}

			TextView messageView = (TextView) layout.findViewById(R.id.dialog_message);
			if (message != null) {
				messageView.setText(message);
			} else {
				messageView.setVisibility(View.GONE);
			}

			FrameLayout content = (FrameLayout) layout.findViewById(R.id.dialog_content);
			if (contentView != null) {
				// A view can have only one parent, so one already attached elsewhere, for example
				// by an earlier create(), is detached first.
				if (contentView.getParent() != null) {
					((ViewGroup) contentView.getParent()).removeView(contentView);
				}
				content.addView(contentView);
			} else {
				// With no custom view, the empty frame is hidden so it takes no space.
				content.setVisibility(View.GONE);
			}

			// The listeners receive the dialog together with BUTTON_POSITIVE or BUTTON_NEGATIVE.
			bindButton((Button) layout.findViewById(R.id.positiveButton), positiveButtonText,
					positiveButtonClickListener, dialog, DialogInterface.BUTTON_POSITIVE);
			bindButton((Button) layout.findViewById(R.id.negativeButton), negativeButtonText,
					negativeButtonClickListener, dialog, DialogInterface.BUTTON_NEGATIVE);

			dialog.setContentView(layout);
			return dialog;
		}

		private void bindButton(Button button, String text, final DialogInterface.OnClickListener listener,
				final CustomDialog dialog, final int which) {
			// Null text hides the button, so setting only one button gives a one-button dialog.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						// The listener gets the dialog and must call dismiss itself; a click alone
						// does not close it.
						listener.onClick(dialog, which);
					}
				}
			});
		}
	}
}
