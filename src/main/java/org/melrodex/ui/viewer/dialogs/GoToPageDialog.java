/*
 * A row with a number field that takes the spare width and a Go button. The last page is read from
 * the current edition at the moment of each click, so the allowed range follows whichever edition
 * is shown then.
 */
package org.melrodex.ui.viewer.dialogs;

import GUI.PaperView;

import android.app.Dialog;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import lhmsport.bettingmagazine.R;

import org.melrodex.ui.viewer.ViewerActivity;
import org.melrodex.ui.viewer.ViewerActivityController;

// Asks for a page of the edition (1-based) and moves there; a page out of range is refused.
public class GoToPageDialog extends Dialog {

	public GoToPageDialog(ViewerActivityController controller) {
		super(controller.getManagedComponent());
		final ViewerActivity activity = controller.getManagedComponent();
		setTitle(R.string.goto_title);
		LinearLayout layout = new LinearLayout(activity);
		final EditText number = new EditText(activity);
		number.setInputType(InputType.TYPE_CLASS_NUMBER);
		layout.addView(number, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		Button go = new Button(activity);
		go.setText(R.string.goto_button);
		go.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int lastPage = PaperView.getInstance().getCurrentEdition().getLastPage();
				int n;
				try {
					// The field accepts only digits, so parsing fails only for an empty field or a
					// number too large for an int.
					n = Integer.parseInt(number.getText().toString());
				} catch (NumberFormatException e) {
					// empty or too long
					n = 0;
				}
				// With a last page of 32, input 0 or 33 shows the toast with 32, and input 5 moves
				// to index 4. The dialog stays open after a refusal.
				if (n < 1 || n > lastPage) {
					activity.showToastText(Toast.LENGTH_SHORT, R.string.goto_invalid, lastPage);
				} else {
					// The dialog closes before the move, so the page change happens with the
					// dialog already gone.
					dismiss();
					activity.moveToPage(n - 1);
				}
			}
		});
		layout.addView(go);
		setContentView(layout);
	}
}
