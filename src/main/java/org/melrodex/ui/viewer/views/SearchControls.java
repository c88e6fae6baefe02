/*
 * The search starts one past the controller's current document index and wraps round the PDF of
 * the current block. A hit becomes an edition page by adding the block offset before the move, and
 * a miss shows a toast naming the text searched for.
 */
package org.melrodex.ui.viewer.views;

import GUI.PaperView;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import lhmsport.bettingmagazine.R;

import org.melrodex.ui.viewer.ViewerActivity;
import org.melrodex.ui.viewer.ViewerActivityController;

// A text field and a button: shows the next page of the document whose text holds it; hidden at first.
public class SearchControls extends LinearLayout {

	public SearchControls(final ViewerActivity activity) {
		super(activity);
		setVisibility(View.GONE);
		final EditText text = new EditText(activity);
		text.setSingleLine();
		addView(text, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		Button search = new Button(activity);
		search.setText(R.string.search_button);
		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String cerca = text.getText().toString();
				ViewerActivityController controller = activity.getController();
				// With 4 pages and current index 3 the search starts at 4, which wraps to check 0,
				// 1, 2 and then 3. The current page is checked last, and at index -1 the search
				// starts from 0.
				int i = controller.getDocumentModel().search(cerca, controller.getCurrentIndex() + 1);
				if (i < 0) {
					Toast.makeText(activity, activity.getString(R.string.search_not_found, cerca), Toast.LENGTH_SHORT)
							.show();
				} else {
					// Adding the block offset turns the document index into the edition page that
					// moveToPage expects.
					activity.moveToPage(PaperView.getInstance().getCurrentBlock() * PaperView.BLOCK_SIZE + i);
				}
			}
		});
		addView(search);
	}
}
