package org.emdev.ui.actions;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class ActionController<A extends Activity> {

	// Not final, so a subclass can point a retained controller at the new activity.
	protected A managedComponent;
	private final Map<Integer, ActionEx> actions = new HashMap<Integer, ActionEx>();

	public ActionController(A activity) {
		managedComponent = activity;
	}

	public A getManagedComponent() {
		return managedComponent;
	}

	public ActionEx getOrCreateAction(int id) {
		ActionEx action = actions.get(id);
		if (action == null) {
			action = new ActionEx(this, id);
			actions.put(id, action);
		}
		return action;
	}
}
