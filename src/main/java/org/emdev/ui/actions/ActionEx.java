/*
 * A numbered action of a controller that carries named parameters. run finds, by reflection on the
 * class of the activity the controller manages at that moment, the public method bound to this id,
 * and calls it with the action. A class-level ActionTarget mapping is checked before ActionMethod
 * annotations on methods. Every failure, including finding no method, is logged and never thrown.
 */
package org.emdev.ui.actions;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ActionEx {

	private final ActionController<?> controller;
	private final int id;
	private final Map<String, Object> values = new HashMap<String, Object>();

	ActionEx(ActionController<?> controller, int id) {
		this.controller = controller;
		this.id = id;
	}

	public Object getParameter(String name) {
		return values.get(name);
	}

	/**
	 * Returns this so calls can be chained. Putting a name again overwrites its value.
	 */
	public ActionEx putValue(String name, Object value) {
		values.put(name, value);
		return this;
	}

	public void run() {
		Activity target = controller.getManagedComponent();
		try {
			// The target is read on each run, so an action follows the activity the controller now
			// manages.
			findMethod(target.getClass()).invoke(target, this);
		} catch (Exception e) {
			// Exceptions thrown inside the called method arrive wrapped in
			// InvocationTargetException and end up logged here too.
			Log.e("ActionEx", "Action " + id + " failed", e);
		}
	}

	private Method findMethod(Class<?> cls) throws NoSuchMethodException {
		ActionTarget t = cls.getAnnotation(ActionTarget.class);
		if (t != null) {
			for (ActionMethodDef def : t.actions()) {
				if (def.id() == id) {
					// getMethod finds only a public method, inherited ones included, that takes a
					// single ActionEx. Otherwise it throws NoSuchMethodException.
					return cls.getMethod(def.method(), ActionEx.class);
				}
			}
		}
		// getMethods lists public methods including inherited ones, in no set order. The first
		// annotated method that lists the id wins.
		for (Method m : cls.getMethods()) {
			ActionMethod am = m.getAnnotation(ActionMethod.class);
			if (am != null) {
				for (int i : am.ids()) {
					if (i == id) {
						return m;
					}
				}
			}
		}
		throw new NoSuchMethodException("No method for action " + id + " in " + cls.getName());
	}
}
