/*
 * Builds a dialog from the values stored by the Builder setters, and shows it at once. show()
 * inflates dialog_alert, fills the title, and hides the message row when no message was given. It
 * then adds the caller's view to the content container and wires both buttons through setButton:
 * the left button is positive and the right one negative. The shown dialog is returned so the
 * caller can dismiss it later.
 */
package com.allebex.imanhua.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.allebex.imanhua.R;

/**
 * A dialog with a title, a message or a view of the caller's, and up to two buttons. A button
 * shows only when its listener is set; its listener gets this dialog.
 */
public class DialogAlert extends Dialog {

	public DialogAlert(Context context) {
		super(context, R.style.CustomDialog);
	}

	public static class Builder {

		private Context context;
		private String title;
		private String message;
		private View view;
		/**
		 * These are string resource ids, 0 until the button is set; each is read only when that
		 * button's listener is non-null.
		 */
		private int positiveTextId;
		private int negativeTextId;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;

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

		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			positiveTextId = textId;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			negativeTextId = textId;
			negativeListener = listener;
			return this;
		}

		public DialogAlert show() {
			DialogAlert dialog = new DialogAlert(context);
			View layout = View.inflate(context, R.layout.dialog_alert, null);
			((TextView) layout.findViewById(R.id.dialog_title)).setText(title);
			TextView messageView = (TextView) layout.findViewById(R.id.dialog_message);
			if (message != null) {
				messageView.setText(message);
			} else {
				// GONE rather than empty text, so the unused message row takes no space.
				messageView.setVisibility(View.GONE);
			}
			// The caller's view is added as the content container's last child.
			if (view != null) {
				((ViewGroup) layout.findViewById(R.id.dialog_content_view)).addView(view);
			}
			setButton(dialog, (Button) layout.findViewById(R.id.left_button), positiveTextId,
					positiveListener, DialogInterface.BUTTON_POSITIVE);
			setButton(dialog, (Button) layout.findViewById(R.id.right_button), negativeTextId,
					negativeListener, DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(layout);
			dialog.show();
			return dialog;
		}

		private void setButton(final DialogAlert dialog, Button button, int textId,
				final DialogInterface.OnClickListener listener, final int which) {
			// A null listener hides the button, so setPositiveButton with a null listener also
			// removes that button.
			if (listener == null) {
				button.setVisibility(View.GONE);
				return;
			}
			// textId is used as a resource id, so it must name a string resource.
			button.setText(textId);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// which tells one shared listener whether the positive or the negative button
					// was pressed.
					listener.onClick(dialog, which);
				}
			});
		}
	}
}
