/*
 * Starts app screens by building intents for one of two host activities. A string key sends an
 * "activity" extra to BasePortraitActivity, optionally with a "type" or "id" extra. A fragment
 * class instead sends its class name to GenericFragmentActivity, which recreates the fragment from
 * that name.
 */
package nl.jalsatia.social.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class FragmentHelper {

    public static void startActivity(String activity, Context context) {
        startActivity(activity, context, null);
    }

    /**
     * The two list keys are rewritten to "informationlist" with a type of "news" or "information"
     * and never carry an id. A null, empty or whitespace-only key starts nothing at all. For "web"
     * with no id, the id falls back to the webtabUrl preference, and that preference may itself be
     * null.
     */
    public static void startActivity(String activity, Context context, Object id) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if ("newslist".equals(activity)) {
            startActivityWithType("informationlist", context, "news");
        } else if ("infolist".equals(activity)) {
            startActivityWithType("informationlist", context, "information");
        } else if (activity != null && activity.trim().length() > 0) {
            Intent intent = new Intent(context, BasePortraitActivity.class);
            intent.putExtra("activity", activity);
            if ("web".equals(activity)) {
                if (id == null) {
                    id = prefs.getString("webtabUrl", null);
                }
            }
            // Only String and Integer ids are copied into the "id" extra; any other type, such as
            // a Long, is dropped without notice.
            if (id instanceof String) {
                intent.putExtra("id", (String) id);
            } else if (id instanceof Integer) {
                intent.putExtra("id", (Integer) id);
            }
            context.startActivity(intent);
        }
    }

    public static void startActivityWithType(String activity, Context context, String type) {
        Intent intent = new Intent(context, BasePortraitActivity.class);
        intent.putExtra("activity", activity);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    public static void startActivity(Class<? extends Fragment> clazz, Activity context) {
        startActivity(clazz, context, null);
    }

    /**
     * GenericFragmentActivity builds the fragment with Class.forName(...).newInstance(), so the
     * class needs a public no-argument constructor.
     */
    public static void startActivity(Class<? extends Fragment> clazz, Context context, Object id) {
        Intent intent = new Intent(context, GenericFragmentActivity.class);
        intent.putExtra("class", clazz.getName());
        if (id instanceof String) {
            intent.putExtra("id", (String) id);
        } else if (id instanceof Integer) {
            intent.putExtra("id", (Integer) id);
        }
        context.startActivity(intent);
    }

    public static void startActivityForResult(Class<? extends Fragment> clazz, Activity context, int requestCode) {
        startActivityForResult(clazz, context, requestCode, null);
    }

    /**
     * The result arrives in the calling activity's onActivityResult with this requestCode. When
     * that caller is a GenericFragmentActivity, it passes the result on to its fragment.
     */
    public static void startActivityForResult(Class<? extends Fragment> clazz, Activity context, int requestCode, Object id) {
        Intent intent = new Intent(context, GenericFragmentActivity.class);
        intent.putExtra("class", clazz.getName());
        if (id instanceof String) {
            intent.putExtra("id", (String) id);
        } else if (id instanceof Integer) {
            intent.putExtra("id", (Integer) id);
        }
        context.startActivityForResult(intent, requestCode);
    }
}
