/*
 * Builds a vertical column of six full-width buttons for the viewer's "more" panel. Each button
 * hides that panel and then calls one ViewerActivity action chosen by its index: 0 to 4 map to
 * summary, share, sections, bookmark and search, and any other index runs the controller's about
 * action.
 */
package GUI;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import lhmsport.bettingmagazine.R;

import org.melrodex.ui.viewer.ViewerActivity;

/**
 * Le righe del pannello "Altro": ognuna chiude il pannello e fa la sua azione.
 */
public class PlusSelector extends LinearLayout {

	public PlusSelector(Context context) {
		super(context);
		setOrientation(VERTICAL);
		addRow(R.string.plus_indice, 0);
		addRow(R.string.plus_condividi, 1);
		addRow(R.string.plus_sezioni, 2);
		addRow(R.string.plus_preferiti, 3);
		addRow(R.string.plus_cerca, 4);
		addRow(R.string.plus_info, 5);
	}

	private void addRow(int testo, final int azione) {
		Button row = new Button(getContext());
		row.setText(testo);
		row.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewerActivity viewer = ViewerActivity.getInstance();
				viewer.hideTabPlus();
				// The indexes must match the order of the addRow calls in the constructor;
				// reordering those calls without updating these cases would swap the actions.
				switch (azione) {
					case 0:
						viewer.ShowSommario();
						break;
					case 1:
						viewer.sharePage();
						break;
					case 2:
						viewer.ShowSections();
						break;
					case 3:
						viewer.bookmark();
						break;
					case 4:
						viewer.toggleSearch();
						break;
					default:
						viewer.getController().getOrCreateAction(R.id.mainmenu_about).run();
				}
			}
		});
		addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
}
