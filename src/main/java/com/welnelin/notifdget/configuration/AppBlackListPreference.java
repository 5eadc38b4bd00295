/*
 * Shows a dialog preference that lists installed apps, each with a checkbox, and stores the set of
 * excluded package names as a JSON string. At construction it starts a loader whose result fills
 * the activities list. The dialog's adapter reads that list and the shared blackList set, and
 * clicking a row toggles its package in the set. Icons load on a background pool and come back
 * through a handler; while the list is flinging they wait in pendingBitmaps until the scroll
 * listener applies them. The set is written to preferences only when the dialog closes with Save,
 * and Cancel re-reads the stored value.
 */
package com.welnelin.notifdget.configuration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Process;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.notifdget.App;
import com.welnelin.notifdget.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AppBlackListPreference extends DialogPreference implements LoaderManager.LoaderCallbacks<List<ActivityInfo>> {

    /**
     * Package names currently excluded, edited in memory by row clicks and persisted only on a
     * positive close.
     */
    Set<String> blackList;
    /**
     * Rows supplied by the loader; while this is null the adapter reports zero rows.
     */
    List<ActivityInfo> activities;
    /**
     * True only while the list is in the fling state; showBitmap checks it to decide whether to
     * queue a loaded icon.
     */
    boolean scrolling;
    /**
     * Icons that finished loading during a fling, applied and cleared by ScrollListener once the
     * fling ends; recreated with each dialog view.
     */
    LinkedList<BitmapResult> pendingBitmaps;
    /**
     * The type token lets Gson build a Set<String> despite generic erasure.
     */
    private final static Type blackListType = new TypeToken<Set<String>>() {
    }.getType();

    private static Gson gson = new Gson();
    private AbsListView listView;
    private BlackListAdapter adapter;
    private Activity activity;

    @Override
    public void onLoadFinished(Loader<List<ActivityInfo>> loader, List<ActivityInfo> data) {
        setActivities(loader, data);
    }

    public AppBlackListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public AppBlackListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        log("init");
        setDialogLayoutResource(R.layout.fragment_blacklist);

        setPositiveButtonText(context.getString(R.string.save));
        setNegativeButtonText(context.getString(R.string.cancel));

        // The preference must be inflated with an Activity context; any other Context makes this
        // cast throw ClassCastException.
        activity = (Activity) context;

        LoaderManager manager = activity.getLoaderManager();
        // Loader id 1 with this preference as callbacks: onCreateLoader supplies the loader and
        // onLoadFinished hands its list to setActivities, so the app list can be ready before the
        // dialog opens.
        manager.initLoader(1, null, this);
    }

    protected void showDialog(Bundle state) {
        log("show dialog");
        super.showDialog(state);
    }

    protected View onCreateDialogView() {
        log("onCreateDialogView");
        View dialog = super.onCreateDialogView();

        // A fresh adapter, scroll flag and pending queue for each dialog view, so icons queued for
        // an earlier dialog are dropped.
        adapter = new BlackListAdapter(this);
        scrolling = false;
        pendingBitmaps = new LinkedList<BitmapResult>();

        listView = (AbsListView) dialog.findViewById(android.R.id.list);
        listView.setOnScrollListener(new ScrollListener(this));
        listView.setAdapter(adapter);
        return dialog;
    }

    protected void onClick() {
        log("onClick");
        super.onClick();
    }

    protected void onBindDialogView(View view) {
        log("onBindDialogView");
        super.onBindDialogView(view);
    }

    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        log("onPrepareDialogBuilder");
        super.onPrepareDialogBuilder(builder);

        // Replaces the default title with the dialog_title layout, whose text1 view shows the
        // blacklisted apps label.
        View titleWrapper = LayoutInflater.from(getContext()).inflate(R.layout.dialog_title, null);
        TextView title = ((TextView) titleWrapper.findViewById(android.R.id.text1));
        title.setText(R.string.blacklisted_apps);
        builder.setCustomTitle(titleWrapper);
    }

    protected void onDialogClosed(boolean positiveResult) {
        log("onDialogClosed: " + positiveResult);
        if (positiveResult) {
            // Save writes the edited set as JSON and refreshes the summary so it lists the new
            // labels.
            persistString(blackListJson());
            updateSummary();
        } else {
            // Cancel discards the toggles made in the dialog by re-reading the stored JSON,
            // falling back to an empty set when nothing is stored.
            blackList = parseBlackList(getPersistedString(emptyBlackListJson()));
        }
    }

    protected Object onGetDefaultValue(TypedArray a, int index) {
        log("onGetDefaultValue");
        // The XML default is returned as a raw string; onSetInitialValue does not use it to build
        // the set.
        return a.getString(index);
    }

    protected void onSetInitialValue(boolean restorePersisted, Object defaultValue) {
        log("onSetInitialValue: restorePersisted = " + restorePersisted + ", defaultValue = " + defaultValue);
        // With a stored value the set is parsed from it; otherwise an empty set is created and
        // stored at once, so later reads find valid JSON.
        if (restorePersisted)
            blackList = parseBlackList(getPersistedString(emptyBlackListJson()));
        else {
            blackList = new HashSet<String>();
            persistString(blackListJson());
        }
        updateSummary();
    }

    private void updateSummary() {
        // Labels are resolved through PackageManager. A package that is no longer installed throws
        // NameNotFoundException and is skipped, so with {a, b} where b is gone the summary shows
        // only a's label.
        if (blackList == null || blackList.size() == 0)
            setSummary(R.string.no_blacklisted_apps);
        else {
            List<CharSequence> labels = new LinkedList<CharSequence>();
            PackageManager packageManager = getContext().getPackageManager();
            for (String app : blackList) {
                try {
                    labels.add(packageManager.getApplicationLabel(packageManager.getApplicationInfo(app, PackageManager.GET_META_DATA)));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // Labels are joined with a bare comma, e.g. two apps labelled A and B give "A,B".
            setSummary(TextUtils.join(",", labels));
        }
    }

    /**
     * JSON of an empty set, used as the fallback when no value has been stored.
     */
    private String emptyBlackListJson() {
        return gson.toJson(new HashSet<String>());
    }

    /**
     * Public and static, so the stored preference string can be decoded into the same Set<String>
     * form without an instance.
     */
    public static Set<String> parseBlackList(String jsonString) {
        return gson.fromJson(jsonString, blackListType);
    }

    private String blackListJson() {
        return gson.toJson(blackList);
    }

    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState myState = new SavedState(superState);
        // Carries the unsaved in-memory set across recreation, so toggles made in an open dialog
        // are kept.
        myState.blackListJson = blackListJson();
        return myState;
    }

    protected void onRestoreInstanceState(Parcelable state) {
        // Only a state of exactly the SavedState class is unpacked; anything else goes straight to
        // the superclass.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        blackList = parseBlackList(myState.blackListJson);
    }

    // Logging is disabled.
    private static void log(String s) {
    }

    @Override
    public Loader<List<ActivityInfo>> onCreateLoader(int id, Bundle args) {
        // Built with the hosting activity as its context; the list it yields reaches setActivities
        // through onLoadFinished.
        return new InstalledAppsLoader(activity);
    }

    public void setActivities(Loader<List<ActivityInfo>> objectLoader, List<ActivityInfo> activities) {
        this.activities = activities;
        // The adapter exists only after onCreateDialogView, so a load that finishes before the
        // dialog opens just stores the list for the adapter to read later.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader objectLoader) {

    }

    /**
     * Shared by every dialog: icon loads from getView wait in an unbounded queue and run on
     * threads made by PicassoThreadFactory.
     */
    static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 2, 2, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new PicassoThreadFactory());

    private static class PicassoThreadFactory implements ThreadFactory {
        public Thread newThread(Runnable r) {
            return new PicassoThread(r);
        }
    }

    private static class PicassoThread extends Thread {
        public PicassoThread(Runnable r) {
            super(r);
        }

        @Override
        public void run() {
            // Lowers the worker to background priority before running the queued task, so icon
            // decoding competes less with the UI thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            super.run();
        }
    }

    /**
     * Runs as a plain Runnable on the executor. The constructor runs on the caller's thread,
     * clearing the image and tagging it with info so a later result can check that it still
     * belongs to this row.
     */
    private static class DrawableLoader extends Thread {
        final AppBlackListPreference preference;
        private final Context context;
        /**
         * Weak, so a queued load does not keep a discarded row view alive.
         */
        private final WeakReference<ImageView> imageRef;
        private final ActivityInfo info;

        DrawableLoader(AppBlackListPreference preference, Context context, ImageView image, ActivityInfo info) {
            this.preference = preference;
            this.context = context;
            this.imageRef = new WeakReference<ImageView>(image);
            this.info = info;
            image.setImageBitmap(null);
            image.setTag(info);
        }

        public void run() {
            final Bitmap icon = loadIcon();
            // Hands the bitmap to the handler from App.getHandler, so showBitmap runs on that
            // handler's thread rather than on the pool thread.
            App.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showBitmap(icon);
                }
            }, 0);
        }

        protected Bitmap loadIcon() {
            try {
                PackageManager pm = context.getPackageManager();
                // Throws NameNotFoundException for an uninstalled package, which the catch turns
                // into a null icon.
                pm.getApplicationInfo(info.packageName, PackageManager.GET_META_DATA);
                Drawable drawable = pm.getApplicationIcon(info.packageName);
                // Only bitmap-backed icons are used; any other drawable type yields null and the
                // row shows no image.
                if (drawable instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    // 36 density-independent pixels, e.g. density 2.0 gives a 72 by 72 bitmap.
                    final int size = (int) (context.getResources().getDisplayMetrics().density * 36);
                    return Bitmap.createScaledBitmap(bitmap, size, size, false);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void showBitmap(Bitmap bitmap) {
            if (imageRef != null) {
                ImageView imageView = imageRef.get();
                // The tag check drops the result when the row view has been reused for another
                // app, since getView retags it with the new info.
                if (imageView != null && imageView.getTag() == info) {
                    // During a fling the result is queued instead of being set on the view.
                    if (preference.scrolling) {
                        preference.pendingBitmaps.add(new BitmapResult(info, bitmap, imageView));
                    } else
                        imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * One queued icon with its row view and the info it was loaded for, kept until the fling ends.
     */
    private static class BitmapResult {
        ActivityInfo info;
        Bitmap bitmap;
        ImageView view;

        BitmapResult(ActivityInfo info, Bitmap bitmap, ImageView view) {
            this.info = info;
            this.bitmap = bitmap;
            this.view = view;
        }
    }


    static class ScrollListener implements AbsListView.OnScrollListener {
        final AppBlackListPreference preference;

        ScrollListener(AppBlackListPreference preference) {
            this.preference = preference;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Any state other than fling, including touch scrolling, counts as not scrolling and
            // flushes the queue.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                preference.scrolling = true;
            } else {
                preference.scrolling = false;
                Iterator<BitmapResult> iter = preference.pendingBitmaps.iterator();
                while (iter.hasNext()) {
                    BitmapResult item = iter.next();
                    if (item.view != null) {
                        // A queued icon is applied only if the view still shows the same app;
                        // stale entries are removed either way.
                        if (item.view.getTag() == item.info)
                            item.view.setImageBitmap(item.bitmap);
                    }
                    iter.remove();
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
        }
    }

    private static class BlackListAdapter extends BaseAdapter {
        final AppBlackListPreference preference;
        /**
         * When true, position 0 is a header with no item and id -1, and later positions shift by
         * one, e.g. position 3 reads activities index 2.
         */
        private boolean hasHeader = false;

        BlackListAdapter(AppBlackListPreference preference) {
            this.preference = preference;
        }

        @Override
        public int getCount() {
            if (preference.activities != null)
                return preference.activities.size() + (hasHeader ? 1 : 0);
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if (hasHeader && position == 0)
                return null;
            return preference.activities.get(position - (hasHeader ? 1 : 0));
        }

        @Override
        public long getItemId(int position) {
            if (hasHeader && position == 0)
                return -1;
            // Ids come from the package name's hash, so they stay the same for a package across
            // reloads.
            return preference.activities.get(position - (hasHeader ? 1 : 0)).packageName.hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(preference.getContext()).inflate(R.layout.row_layout, parent, false);
            }
            final ActivityInfo info = preference.activities.get(position - (hasHeader ? 1 : 0));
            // A null set counts every app as excluded; a package absent from the set is allowed.
            boolean allowed = preference.blackList != null && !preference.blackList.contains(info.packageName);

            TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
            text1.setText(info.label);

            final CharSequence text2Text = (allowed ? "Allowed" : "Excluded");
            TextView text2 = (TextView) convertView.findViewById(android.R.id.text2);

            text2.setText(text2Text);

            ImageView image = (ImageView) convertView.findViewById(android.R.id.icon);
            // Each bind queues a new icon load; the loader tags the image with this info, so
            // results for earlier binds of a reused view are ignored.
            executor.execute(new DrawableLoader(preference, preference.getContext(), image, info));

            final CheckBox checkBox = (CheckBox) convertView.findViewById(android.R.id.checkbox);
            // Checked means excluded, the opposite of allowed.
            checkBox.setChecked(!allowed);

            // Toggles the package in the shared set and rebinds all rows; the change is saved only
            // when the dialog closes with Save.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (preference.blackList.contains(info.packageName))
                        preference.blackList.remove(info.packageName);
                    else preference.blackList.add(info.packageName);
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }
    }

    static class SavedState extends BaseSavedState {
        String blackListJson;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel source) {
            super(source);
            // Get the current preference's value
            blackListJson = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Written after the superclass state; the Parcel constructor reads it back in that
            // same order.
            dest.writeString(blackListJson);
        }

        /**
         * Parcelable requires this creator to rebuild SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
