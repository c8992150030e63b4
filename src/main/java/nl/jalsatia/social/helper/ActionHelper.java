/*
 * Routes a menu action string either to a handler of its own or to FragmentHelper.startActivity
 * with the given type. The branch picker, sharing and "info…" lists are handled entirely here.
 * Appointment, voucher and washcard actions first check the "loginRegistered" flag in the default
 * shared preferences, and show a dialog instead when the check fails. Every other action, and any
 * gated action that passes, opens through FragmentHelper.
 */
package nl.jalsatia.social.helper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import nl.jalsatia.social.R;
import nl.jalsatia.social.base.LoginMessageDialogFragment;
import nl.jalsatia.social.base.MessageDialogFragment;
import nl.jalsatia.social.custom.totalwash.TotalWashConvertDialogFragment;
import nl.jalsatia.social.custom.totalwash.TotalWashLoginDialogFragment;
import nl.jalsatia.social.main.BranchManager;
import nl.jalsatia.social.main.FragmentHelper;

public class ActionHelper {

    public static void performAction(AppCompatActivity activity, String action) {
        performAction(activity, action, null);
    }

    /**
     * show starts true, and each branch that deals with the action itself, or blocks it with a
     * dialog, clears it. A null action passes the "branch" and "share" checks but then throws
     * NullPointerException at action.equals.
     */
    public static void performAction(AppCompatActivity activity, String action, String type){

        boolean show = true;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

        if ("branch".equals(action)) {
            BranchManager.getInstance().showBranchSelectDialog();
            show = false;
        } else if("share".equals(action)){
            shareApp(activity);
            show = false;
        } else if(!action.equals("infolist") && action.startsWith("info")) {
            String infoType = action.substring(4);
            FragmentHelper.startActivityWithType("informationlist", activity, infoType);
            show = false;
        } else if(action.equals("nl.jalsatia.social.custom.carsystems.AppointmentPage1Fragment")) {
            boolean registered = preferences.getBoolean("loginRegistered", false);
            if (!registered) {
                new MessageDialogFragment("Niet geregistreerd", "Graag eerst registreren onder de knop sparen en dan account.")
                        .show(activity.getFragmentManager(), "NOT_REGISTERED");
                show = false;
            }
        }  else if(action.equals("voucherlist") || action.equals("voucheradd")) {
            boolean registered = preferences.getBoolean("loginRegistered", false);
            if (!registered) {
                new LoginMessageDialogFragment().show(activity.getFragmentManager(), "NOT_REGISTERED_SHOW_LOGIN");
                show = false;
            }
        } else if(action.equals("washcard")) {
            boolean registered = preferences.getBoolean("loginRegistered", false);
            if (registered) {
                String username = preferences.getString("username", "");
                try {
                    // Only checks that the username is numeric
                    Integer.parseInt(username);
                } catch (NumberFormatException e) {
                    L.d("Showing fragment");
                    new TotalWashConvertDialogFragment().show(activity.getFragmentManager(), "REQUEST_TOTALWASH_CONVERT");
                    show = false;
                }
            } else {
                new TotalWashLoginDialogFragment().show(activity.getFragmentManager(), "REQUEST_TOTALWASH_LOGIN");
                show = false;
            }
        }
        if(show) {
            FragmentHelper.startActivity(action, activity, type);
        }
    }

    public static void shareApp(AppCompatActivity activity) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String serverNameForSharing = preferences.getString("serverNameForSharing", "appserver.example");
        int companyId = preferences.getInt("companyId", 0);

        String url = "http://"+serverNameForSharing+"/web/gotostore/"+companyId;
        String appName = (String) activity.getApplicationInfo().loadLabel(activity.getPackageManager());
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
        sendIntent.putExtra(Intent.EXTRA_TEXT, activity.getResources().getString(R.string.sharepretext) + " " +
                        appName + " "+
                        activity.getResources().getString(R.string.shareposttext) + " "+
                        url);
        sendIntent.setType("text/plain");
        activity.startActivity(Intent.createChooser(sendIntent, "Delen naar"));
    }

}
