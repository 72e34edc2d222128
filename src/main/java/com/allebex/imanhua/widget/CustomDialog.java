/*
 * Builds a menu dialog from a title, a string list and one button, inflating vw_custom_dialog and
 * passing list clicks and the button click to the caller's listeners. The Builder setters only
 * store values, and create() reads them all at once, so every setter must be called before
 * create().
 */
package com.allebex.imanhua.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.allebex.imanhua.R;

/**
 * A menu dialog: a title, a list of items and one button. Neither an item click nor the button
 * closes it by itself; the listeners do.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		// The CustomDialog style resource sets the look of the window.
		super(context, R.style.CustomDialog);
	}

	public static class Builder {

		private Context context;
		private String title;
		private String[] items;
		private AdapterView.OnItemClickListener itemListener;
		private String positiveText;
		private DialogInterface.OnClickListener positiveListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setItems(String[] items, AdapterView.OnItemClickListener listener) {
			this.items = items;
			itemListener = listener;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public CustomDialog create() {
			// The dialog is made before the views and kept final so that the button's click
			// handler can hand this same instance to the listener.
			final CustomDialog dialog = new CustomDialog(context);
			View layout = View.inflate(context, R.layout.vw_custom_dialog, null);
			((TextView) layout.findViewById(R.id.dialog_title)).setText(title);
			ListView list = (ListView) layout.findViewById(R.id.listviewPanel);
			// Each row inflates item_dialog_list and puts its string into the dialogItem text
			// view, so a clicked position is the index into items.
			list.setAdapter(new ArrayAdapter<String>(context, R.layout.item_dialog_list,
					R.id.dialogItem, items));
			list.setOnItemClickListener(itemListener);
			Button button = (Button) layout.findViewById(R.id.left_button);
			button.setText(positiveText);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener gets the dialog itself and BUTTON_POSITIVE, so it can dismiss
					// the dialog.
					positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				}
			});
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
