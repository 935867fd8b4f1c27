/*
 * Builds a styled two-button dialog. The Builder collects title, message, button labels and
 * listeners, and create inflates dialog_normal_layout into a CustomDialog with the Dialog style
 * and wires the buttons. Nothing appears until the caller shows the returned dialog. A button
 * click only calls its listener, which must dismiss the dialog itself.
 */
package imp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalveren.Secret.R;

/**
 * 自定义样式的提示框：标题、内容、确定和取消两个按钮。
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * The int overloads treat the argument as a string resource id and resolve it at once
		 * through the context, so an unknown id throws here rather than at create.
		 */
		public Builder setMessage(int message) {
			this.message = context.getString(message);
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setTitle(int title) {
			this.title = context.getString(title);
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setPositiveButton(int positiveButtonText,
				DialogInterface.OnClickListener listener) {
			// Resolves the label resource, then stores it the same way as the String overload.
			return setPositiveButton(context.getString(positiveButtonText), listener);
		}

		public Builder setNegativeButton(String negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText,
				DialogInterface.OnClickListener listener) {
			return setNegativeButton(context.getString(negativeButtonText), listener);
		}

		/**
		 * Builder state is read only here, so setters called after create do not change the
		 * returned dialog. Calling create twice gives two separate dialogs.
		 */
		public CustomDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
			View layout = inflater.inflate(R.layout.dialog_normal_layout, null);
			// The content view fills the window's width and wraps its height.
			dialog.setContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			((TextView) layout.findViewById(R.id.title)).setText(title);
			((TextView) layout.findViewById(R.id.message)).setText(message);

			//确定按钮，没有监听就隐藏
			Button positiveButton = (Button) layout.findViewById(R.id.positiveButton);
			// A button with no listener is hidden even if a label was set, so a dialog built with
			// only setNegativeButton shows one button.
			if (positiveButtonClickListener != null) {
				positiveButton.setText(positiveButtonText);
				positiveButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Passes the dialog itself and BUTTON_POSITIVE, so the listener can
						// dismiss it, as UpdateActivity's listeners do.
						positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				});
			} else {
				positiveButton.setVisibility(View.GONE);
			}

			//取消按钮
			Button negativeButton = (Button) layout.findViewById(R.id.negativeButton);
			if (negativeButtonClickListener != null) {
				negativeButton.setText(negativeButtonText);
				negativeButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
					}
				});
			} else {
				negativeButton.setVisibility(View.GONE);
			}

			return dialog;
		}
	}
}
