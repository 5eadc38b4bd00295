/*
 * Opens the compiled layout XML of another package's widget and turns its view attributes into
 * integer ids. It also reads private `RemoteViews` and `PendingIntent` members by reflection to
 * find which views carry click `PendingIntent`s. `getFirstItemExtras` inspects only the root
 * element. `collectLayoutIds` walks the whole tree and follows included layouts through
 * `getLayoutIds`. Both turn id text into integers with the same prefix stripping and `isNumeric`
 * test. The parsing and reflection methods catch every exception themselves and return what they
 * had built so far, so callers see an empty or partial result instead of an error.
 */
package com.welnelin.notifdget.widgets.utils;

import android.app.PendingIntent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.widget.RemoteViews;

import com.welnelin.notifdget.App;

import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

public class HackingUtils {

    /**
     * Reads the root element of the widget's layout and records its `background` and `id`
     * attributes in a fresh `FirstItemExtras`. The `has*` flags tell a missing attribute apart
     * from a default `0` or `null`.
     */
    public static FirstItemExtras getFirstItemExtras(RemoteViews remoteViews) {
        FirstItemExtras extras = new FirstItemExtras();
        try {
            PackageManager packageManager = App.getInstance().getPackageManager();
            // The layout id is only meaningful inside the widget's own package, so the resources
            // of that package are loaded, not this app's.
            Resources resources = packageManager.getResourcesForApplication(remoteViews.getPackage());
            XmlResourceParser xpp = resources.getLayout(remoteViews.getLayoutId());

            int eventType = xpp.getEventType();
            // Walks parser events until the first real start tag, then stops at the `break` below.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    System.out.println("Start tag " + xpp.getName());
                    String tagName = xpp.getName();
                    // only the first real element of the layout is inspected
                    if (!"xml".equals(tagName) && !"?xml".equals(tagName)) {
                        for (int i = 0; i < xpp.getAttributeCount(); i++) {
                            // Both the bare and the `android:`-prefixed attribute names are
                            // accepted, so either spelling from the parser is matched.
                            if ("background".equals(xpp.getAttributeName(i))
                                || "android:background".equals(xpp.getAttributeName(i))) {
                                log(remoteViews.getPackage() + " has background: " + xpp.getAttributeValue(i));
                                extras.hasBackground = true;
                                extras.background = xpp.getAttributeValue(i);
                            }
                            if ("android:id".equals(xpp.getAttributeName(i))
                                || "id".equals(xpp.getAttributeName(i))) {
                                extras.hasId = true;
                                int id = 0;
                                String idBeforeIntParsing = xpp.getAttributeValue(i);
                                log("Id Value BEFORE: " + idBeforeIntParsing);
                                // The prefixes are stripped in this order, so "@+id/root" passes
                                // the first call unchanged and becomes "root" at the second, while
                                // a raw reference such as "@123" only loses its "@" at the last
                                // call.
                                idBeforeIntParsing = idBeforeIntParsing.replaceFirst("@id/", "");
                                idBeforeIntParsing = idBeforeIntParsing.replaceFirst("@\\+id/", "");
                                idBeforeIntParsing = idBeforeIntParsing.replaceFirst("@/", "");
                                idBeforeIntParsing = idBeforeIntParsing.replaceFirst("@", "");
                                log("Id value AFTER: " + idBeforeIntParsing);

                                // `isNumeric` also accepts "1.5" or "1,5", which `parseInt`
                                // rejects. The resulting `NumberFormatException` is caught below,
                                // leaving `hasId` true and `id` still 0.
                                if (isNumeric(idBeforeIntParsing)) {
                                    // the id already is an integer
                                    id = Integer.parseInt(idBeforeIntParsing);
                                    log("Will use numeric id: " + id);
                                } else {
                                    // `getIdentifier` returns 0 when the name is unknown in that
                                    // package, so `id` can be 0 even though `hasId` is true.
                                    id = resources.getIdentifier(idBeforeIntParsing, "id", remoteViews.getPackage());
                                    log("Will use get identifier id: " + id);
                                }
                                extras.id = id;
                            }
                        }
                        // Only the root element is examined; later elements never reach this
                        // block.
                        break;
                    }
                }
                xpp.next();
                eventType = xpp.getEventType();
            }
            xpp.close();
            return extras;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return extras;
    }

    /**
     * Collects every id in the layout and in its includes, with no `TextView` filter.
     */
    public static List<Integer> getLayoutIds(String widgetPackage, int layoutId) {
        return collectLayoutIds(widgetPackage, layoutId, false);
    }

    /**
     * Returns the ids of all elements in document order, with duplicates kept. The ids of an
     * included layout are appended at the point where its include tag appears. When
     * `onlyTextViews` is true, only `id`s on `TextView` tags at this level are kept.
     */
    public static List<Integer> collectLayoutIds(String widgetPackage, int layoutId, boolean onlyTextViews) {
        List<Integer> ids = new LinkedList<Integer>();
        try {
            PackageManager packageManager = App.getInstance().getPackageManager();
            Resources resources = packageManager.getResourcesForApplication(widgetPackage);
            XmlResourceParser xpp = resources.getLayout(layoutId);

            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    System.out.println("Start tag " + xpp.getName());
                    for (int i = 0; i < xpp.getAttributeCount(); i++) {
                        log("Attribute: " + xpp.getAttributeName(i) + " = " + xpp.getAttributeValue(i));
                        // Only the bare name "id" is matched here, unlike `getFirstItemExtras`,
                        // which also accepts "android:id".
                        if ("id".equals(xpp.getAttributeName(i))) {
                            int id = 0;
                            String idBeforeIntParsing = xpp.getAttributeValue(i);
                            log("Id Value BEFORE: " + idBeforeIntParsing);
                            idBeforeIntParsing = idBeforeIntParsing.replaceFirst("@id/", "");
                            idBeforeIntParsing = idBeforeIntParsing.replaceFirst("@\\+id/", "");
                            idBeforeIntParsing = idBeforeIntParsing.replaceFirst("@/", "");
                            idBeforeIntParsing = idBeforeIntParsing.replaceFirst("@", "");
                            log("Id value AFTER: " + idBeforeIntParsing);

                            if (isNumeric(idBeforeIntParsing)) {
                                // the id already is an integer
                                id = Integer.parseInt(idBeforeIntParsing);
                                log("Will use numeric id: " + id);
                            } else {
                                id = resources.getIdentifier(idBeforeIntParsing, "id", widgetPackage);
                                log("Will use get identifier id: " + id);
                            }
                            // The filter compares the element's tag name, so a subclass or a fully
                            // qualified `TextView` name is not counted as a `TextView`.
                            if ((onlyTextViews && xpp.getName().equals("TextView"))
                                || !onlyTextViews) {
                                log("Addind id: " + id + ". TextOnly: " + onlyTextViews + ", XppName: " + xpp.getName());
                                ids.add(id);
                            }
                        }
                        // A `layout` attribute, as on an include tag, is resolved as a layout
                        // resource after the same prefix stripping, with "@layout/" removed first.
                        if ("layout".equals(xpp.getAttributeName(i))) {
                            int id = 0;
                            String idBeforeIntParsing = xpp.getAttributeValue(i);
                            log("InnerLayout Value BEFORE: " + idBeforeIntParsing);
                            idBeforeIntParsing = idBeforeIntParsing.replaceFirst("@layout/", "");
                            idBeforeIntParsing = idBeforeIntParsing.replaceFirst("@/", "");
                            idBeforeIntParsing = idBeforeIntParsing.replaceFirst("@id/", "");
                            idBeforeIntParsing = idBeforeIntParsing.replaceFirst("@\\+id/", "");
                            idBeforeIntParsing = idBeforeIntParsing.replaceFirst("@", "");
                            log("InnerLayout Value AFTER: " + idBeforeIntParsing);
                            if (isNumeric(idBeforeIntParsing)) {
                                // the id already is an integer
                                id = Integer.parseInt(idBeforeIntParsing);
                                log("Will use numeric id: " + id);
                            } else {
                                id = resources.getIdentifier(idBeforeIntParsing, "layout", widgetPackage);
                                log("Will use get identifier id: " + id);
                            }
                            log("Package is : " + widgetPackage);
                            // The nested walk goes through `getLayoutIds`, so it always runs with
                            // `onlyTextViews` false. If the name did not resolve, `id` is 0, the
                            // nested `getLayout` fails inside its own try, and an empty list is
                            // added.
                            List<Integer> idsForInnerLayout = getLayoutIds(widgetPackage, id);
                            ids.addAll(idsForInnerLayout);
                        }
                    }
                }
                xpp.next();
                eventType = xpp.getEventType();
            }
            xpp.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ids;
    }

    /**
     * Accepts an optional minus sign, then digits, then optionally one "." or "," followed by
     * digits: "-12" and "12,5" pass, "" and "abc" fail, and `null` returns false.
     */
    public static boolean isNumeric(String str) {
        return str == null ? false : str.matches("-?\\d+([\\.,]\\d+)?");
    }

    private static void log(String toLog) {
    }

    public static boolean isPendingIntentActivity(PendingIntent pendingIntent) {
        boolean isActivity = false;
        try {
            // Looks up `isActivity` among the methods declared on the runtime class of the
            // `PendingIntent` and calls it. If the lookup or the call fails, a stack trace is
            // printed and false is returned.
            Method isActivityMethod = pendingIntent.getClass().getDeclaredMethod("isActivity");
            isActivityMethod.setAccessible(true);
            isActivity = (Boolean) isActivityMethod.invoke(pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isActivity;
    }

    public static List<PendingIntentClickId> getPendingIntentClickIds(RemoteViews remoteViews) {
        List<PendingIntentClickId> ids = new LinkedList<PendingIntentClickId>();
        try {
            // `mActions` is a private list on the runtime `RemoteViews` class. If it is absent or
            // `null`, the exception is caught and an empty list is returned.
            Field mActions = remoteViews.getClass().getDeclaredField("mActions");
            mActions.setAccessible(true);
            List actions = (List) mActions.get(remoteViews);
            for (Object o : actions) {
                log("Reflection object: " +o.getClass().getName());
                // Matches on the exact runtime class name, so only click actions of that class are
                // collected, in list order.
                if (o.getClass().getName().equals(
                    "android.widget.RemoteViews$SetOnClickPendingIntent")) {
                    // `viewId` is declared on the `Action` base class, and `getDeclaredField` does
                    // not see inherited fields, so it is fetched from `Action` directly.
                    Class<?> actionClass = Class.forName("android.widget.RemoteViews$Action");
                    Field viewId = actionClass.getDeclaredField("viewId");
                    viewId.setAccessible(true);
                    int id = viewId.getInt(o);

                    // `pendingIntent` is declared on the click action's own class, so its runtime
                    // class is used here.
                    Field pendingIntentField = o.getClass().getDeclaredField("pendingIntent");
                    pendingIntentField.setAccessible(true);
                    PendingIntent pendingIntent = (PendingIntent) pendingIntentField.get(o);
                    ids.add(new PendingIntentClickId(id, pendingIntent));
                    log("Got an id: " + id + ", PI: " + pendingIntent);
                }
            }
            log("Reflection acceess: " + actions.getClass());
        } catch (Exception e) {
            // Nothing is shown, because `log` has an empty body; the items added before the
            // failure are kept.
            log("Exception accessing field. " + e);
        }
        return ids;
    }

    /**
     * Follows the same reflection path as `getPendingIntentClickIds`, but returns only the view
     * ids.
     */
    public static List<Integer> getClickViewIds(RemoteViews remoteViews) {
        List<Integer> ids = new LinkedList<Integer>();
        try {
            Field mActions = remoteViews.getClass().getDeclaredField("mActions");
            mActions.setAccessible(true);
            List actions = (List) mActions.get(remoteViews);
            for (Object o : actions) {
                log("Reflection object: " +o.getClass().getName());
                if (o.getClass().getName().equals(
                    "android.widget.RemoteViews$SetOnClickPendingIntent")) {
                    Class<?> actionClass = Class.forName("android.widget.RemoteViews$Action");
                    Field viewId = actionClass.getDeclaredField("viewId");
                    viewId.setAccessible(true);
                    int id = viewId.getInt(o);
                    ids.add(id);
                    log("Got an id: " + id);
                }
            }
            log("Reflection acceess: " + actions.getClass());
        } catch (Exception e) {
            log("Exception accessing field. " + e);
        }
        return ids;
    }

    /**
     * Root-element data filled by `getFirstItemExtras`; `background` holds the raw attribute text.
     */
    public static class FirstItemExtras {

        public boolean hasId;

        public boolean hasBackground;

        public int id;

        public String background;

    }

    /**
     * Pairs a clicked view's id with the `PendingIntent` that `RemoteViews` holds for it.
     */
    public static class PendingIntentClickId {

        public int viewId;

        public PendingIntent pendingIntent;

        public PendingIntentClickId(int viewId, PendingIntent pendingIntent) {
            this.viewId = viewId;
            this.pendingIntent = pendingIntent;
        }
    }
}
