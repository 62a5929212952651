package net.mivofen.common.jsinterface;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JavascriptInterface;
import android.widget.EditText;

import net.mivofen.common.OOMainActivity;
import net.mivofen.common.OOWebView;

import org.json.JSONObject;

/**
 * Lets a page ask for a text: InputDialog.show(title, callback) opens a dialog with a text field,
 * and OK calls the page's function named callback with the typed text.
 */
public class InputDialog {
	@JavascriptInterface
	public void show(final String title, final String callback) {
		final OOMainActivity activity = OOMainActivity.getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final EditText input = new EditText(activity);
				new AlertDialog.Builder(activity)
					.setTitle(title)
					.setView(input)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String text = JSONObject.quote(input.getText().toString());
							OOWebView.getInstance().getView().loadUrl("javascript:" + callback + "(" + text + ")");
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
			}
		});
	}
}
