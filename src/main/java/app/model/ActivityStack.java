/*
 * Keeps an in-memory, insertion-ordered list of the activities that have been registered, each
 * reduced to its component name. addActivity appends a snapshot of a live activity. removeActivity
 * finds the oldest entry whose flattened component matches the given activity, takes it out and
 * returns it. Both methods log the list size after each change.
 */
package app.model;

import android.app.Activity;
import android.content.ComponentName;

import app.util.AppLog;

import java.util.Iterator;
import java.util.LinkedList;

public class ActivityStack {
	public static final String logTag = AppLog.formatTag("RunningActivityManager");
	/**
	 * Entries stay in the order they were added, and duplicates are allowed: adding the same
	 * component twice gives two entries.
	 */
	public final LinkedList<RunningActivity> activities = new LinkedList<>();

	//<editor-fold defaultstate="collapsed" desc="start static class RunningActivity">
	public static class RunningActivity {
		/**
		 * Captured once in the constructor; the entry keeps no reference to the activity itself.
		 */
		public final ComponentName component;

		public RunningActivity(Activity activity) {
			component = activity.getComponentName();
			activity.isTaskRoot();
		}

		public String getClassName() {
			if (component == null) {
				AppLog.logError(ActivityStack.getLogTag(), "ComponentName is NULL");
				return "";
			} else {
				return component.getClassName();
			}
		}

		/**
		 * Two entries match when their components flatten to the same string. The result is false
		 * when this component or the argument is null.
		 */
		public boolean isSameComponent(RunningActivity activity) {
			return component != null
					&& activity != null
					&& activity.component.flattenToString().equals(component.flattenToString());
		}
	}
	//</editor-fold>

	public void addActivity(Activity activity) {
		AppLog.logInfo(logTag, "##### addRunningList #####");

		// Null or finishing activities are only logged, so an activity already on its way out
		// never enters the list.
		if (activity == null || activity.isFinishing()) {
			AppLog.logError(logTag, "Activity is NULL or Finishing");
		} else {
			RunningActivity runningActivity = new RunningActivity(activity);
			activities.add(runningActivity);
			AppLog.logInfo(logTag, "add=>" + runningActivity.getClassName());
			AppLog.logInfo(logTag, "RunningList size=>" + activities.size());
		}
	}

	//<editor-fold defaultstate="collapsed" desc="start method removeStack">
	public RunningActivity removeActivity(Activity activity) {
		AppLog.logInfo(logTag, "##### removeStack #####");

		// The argument is wrapped only so isSameComponent can be reused for the comparison.
		RunningActivity target = new RunningActivity(activity);
		Iterator<RunningActivity> iterator = activities.iterator();
		// Scans from the oldest entry and removes only the first match. The removal goes through
		// the iterator so the loop can delete while iterating, and later duplicates stay in the
		// list.
		while (iterator.hasNext()) {
			RunningActivity entry = iterator.next();
			if (entry.isSameComponent(target)) {
				AppLog.logInfo(logTag, "remove=>" + target.getClassName());
				iterator.remove();

				AppLog.logInfo(logTag, "RunningList size=>" + activities.size());
				return entry;
			}
		}
		// Null when no entry has the same component.
		return null;
	}

	public static String getLogTag() {
		return logTag;
	}
	//</editor-fold>
}
