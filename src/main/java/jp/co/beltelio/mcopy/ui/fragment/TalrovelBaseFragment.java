/*
 * Base fragment that logs every lifecycle callback under one shared tag, each message prefixed
 * with the name the subclass supplies. In onCreate it retains its instance across activity
 * recreation. From onStart to onStop it registers itself as an observer of the process-wide
 * lifecycle, so any observer methods receive process events only while the fragment is started.
 * isActivityUnavailable lets callers check the host before using it.
 */
package jp.co.beltelio.mcopy.ui.fragment;

import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.ProcessLifecycleOwner;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import static app.util.AppLog.formatTag;
import static app.util.AppLog.logDebug;
import static app.util.AppLog.logError;

abstract public class TalrovelBaseFragment extends Fragment implements LifecycleObserver{

    public static final String TAG = formatTag("TalrovelBaseFragment");

    /**
     * Subclasses return the prefix used in every lifecycle log line.
     */
    public abstract String getLogName();

    /**
     * True when there is no host activity or the host is finishing, so the activity should not be
     * touched.
     */
    public boolean isActivityUnavailable() {
        final Activity activity = getActivity();
        return activity == null || activity.isFinishing();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logDebug(TAG, getLogName() + "-onActivityCreated");
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On API 23 and above the Context overload logs the attach, so this guard keeps each
        // attach from being logged twice.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            logDebug(TAG, getLogName() + "-onAttach");
            if(activity != null){
                logDebug(TAG, "Attach Activity =>" + activity);
            } else{
                logError(TAG, "Attach Activity NULL");
            }
        }
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        logDebug(TAG, getLogName() + "-onAttach");
        // A context that is not an Activity is logged as an error with the same message as a null
        // one.
        if(context instanceof Activity){
            logDebug(TAG, "Attach Activity =>" + context);
        } else{
            logError(TAG, "Attach Activity NULL");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the instance retained, the same fragment object survives activity recreation, so
        // fields outlive the views and activity they were set up with.
        setRetainInstance(true);
        logDebug(TAG, getLogName() + "-onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logDebug(TAG, getLogName() + "-onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        logDebug(TAG, getLogName() + "-onDestroyView");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        logDebug(TAG, getLogName() + "-onDetach");
    }

    @Override
    public void onPause() {
        super.onPause();
        logDebug(TAG, getLogName() + "-onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        logDebug(TAG, getLogName() + "-onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Added on every start and removed on every stop, so the process lifecycle holds no
        // reference to a stopped fragment.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        logDebug(TAG, getLogName() + "-onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
        logDebug(TAG, getLogName() + "-onStop");
    }
}
