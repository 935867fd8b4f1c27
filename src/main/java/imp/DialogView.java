/*
 * Wraps a Dialog that shows the dialog_view layout full-screen with a close icon and one settable
 * text line. show() posts a message to a Handler rather than calling Dialog.show() directly, so
 * the dialog appears on the thread that built this object. hide() and setContent() act on the
 * views immediately.
 */
package imp;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveren.Secret.R;

public class DialogView {
	private Dialog dialog;
	private LinearLayout popView;
	private TextView last_news;
	public DialogView(Activity mActivity) {
		dialog = new Dialog(mActivity, R.style.mask_dialog);
		popView = (LinearLayout) LayoutInflater.from(mActivity).inflate(
				R.layout.dialog_view, null);
		ImageView viewClose = (ImageView) popView.findViewById(R.id.win_close);
		viewClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hide();
			}
		});
		dialog.setContentView(popView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		dialog.setFeatureDrawableAlpha(0, 0);
		
		last_news = (TextView)popView.findViewById(R.id.last_news);

	}

	public void show() {
		Message msg = new Message();
		msg.what = 0;
		h.sendMessage(msg);
	}

	public void hide() {
		dialog.dismiss();
	}
	
	public void setContent(CharSequence obj)
	{
		last_news.setText(obj);
	}
	
	
	/**
	 * Built with no Looper argument, so it binds to the thread that constructs DialogView, which
	 * must therefore have a Looper; what 0 is the only message handled.
	 */
	private Handler h = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				dialog.show();
				break;
			default:
				break;
			}
		}
	};
}
