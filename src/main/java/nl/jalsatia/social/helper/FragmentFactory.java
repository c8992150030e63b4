/*
 * Maps an action name, plus an optional type for information lists, to a new android.app.Fragment.
 * Known names are matched exactly, and several aliases share one fragment class. Any other action
 * is treated as a fully qualified class name and instantiated by reflection through its
 * no-argument constructor. A fresh instance is made on each call and nothing is cached. Null is
 * returned when no fragment could be made, so callers must check for it.
 */
package nl.jalsatia.social.helper;

import android.app.Fragment;
import android.os.Bundle;

import nl.jalsatia.social.custom.retailvista.BarcodeFragment;
import nl.jalsatia.social.custom.retailvista.ReceiptFragment;
import nl.jalsatia.social.custom.retailvista.ReceiptListFragment;
import nl.jalsatia.social.custom.top50.Top50ListFragment;
import nl.jalsatia.social.custom.top50.Top50SongFragment;
import nl.jalsatia.social.custom.totalwash.TotalWashCardFragment;
import nl.jalsatia.social.custom.viewtopay.BarcodeScannerFragment;
import nl.jalsatia.social.fragments.BrowserFragment;
import nl.jalsatia.social.fragments.ContactFragment;
import nl.jalsatia.social.fragments.HistoryListFragment;
import nl.jalsatia.social.fragments.InformationFragment;
import nl.jalsatia.social.fragments.InformationListFragment;
import nl.jalsatia.social.fragments.LocalInfoListFragment;
import nl.jalsatia.social.fragments.MessagesFragment;
import nl.jalsatia.social.fragments.OptifileAppointmentFragment;
import nl.jalsatia.social.fragments.QuestionFragment;
import nl.jalsatia.social.fragments.QuestionListFragment;
import nl.jalsatia.social.fragments.TimerFragment;
import nl.jalsatia.social.fragments.catalog.CatalogFragment;
import nl.jalsatia.social.fragments.catalog.CatalogItemFragment;
import nl.jalsatia.social.fragments.catalog.CatalogMapFragment;
import nl.jalsatia.social.fragments.login.AccountFragment;
import nl.jalsatia.social.fragments.login.LoginFragment;
import nl.jalsatia.social.fragments.login.ProfileItemListFragment;
import nl.jalsatia.social.loyalty.LoyaltyFragment;
import nl.jalsatia.social.loyalty.VoucherListFragment;

/**
 * Creates the correct fragment for action/type
 */

public class FragmentFactory {

    /**
     * A null action fails every equals check and reaches Class.forName(null). That throws
     * NullPointerException, which the final catch absorbs, so the result is null.
     */
    public static Fragment createFragmentForAction(String action, String extraType){
        Fragment fragment = null;
        if("account".equals(action)) {
            fragment = new AccountFragment();
        } else if("login".equals(action)){
            fragment = new LoginFragment();
        } else if("messages".equals(action)) {
            fragment = new MessagesFragment();
        } else if("catalog".equals(action)) {
            fragment = new CatalogFragment();
        } else if("contact".equals(action)) {
            fragment = new ContactFragment();
        } else if("catalogitem".equals(action)) {
            fragment = new CatalogItemFragment();
        } else if("information".equals(action)) {
            fragment = new InformationFragment();
        } else if("informationlist".equals(action)) {
            // Only the information list gets arguments, and its type is stored under the key
            // "type".
            Bundle arguments = new Bundle();
            // A missing type defaults to "news", so ("informationlist", null) builds an
            // InformationListFragment with type "news".
            if(extraType == null){
                extraType = "news";
            }
            arguments.putString("type", extraType);
            // Custom implementations
            if("freshfm_contest".equals(extraType)){
                try {
                    fragment = (Fragment) Class.forName("nl.freshfm.ContestListFragment").newInstance();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                // Default
                fragment = new InformationListFragment();
            }
            // Arguments are attached to whichever fragment was chosen above; a contest list that
            // could not be made leaves null, as an unknown action does.
            if(fragment != null){
                fragment.setArguments(arguments);
            }
        } else if("question".equals(action)) {
            fragment = new QuestionFragment();
        } else if("questionlist".equals(action)) {
            fragment = new QuestionListFragment();
        } else if("historylist".equals(action)) {
            fragment = new HistoryListFragment();
        } else if("top50".equals(action)) {
            fragment = new Top50ListFragment();
        } else if("top50song".equals(action)) {
            fragment = new Top50SongFragment();
        } else if("scanner".equals(action)) {
            fragment = new BarcodeScannerFragment();
        } else if("browser".equals(action) || "web".equals(action)) {
            fragment = new BrowserFragment();
        } else if("loyalty".equals(action)) {
            fragment = new LoyaltyFragment();
        } else if("washcard".equals(action)) {
            fragment = new TotalWashCardFragment();
        } else if("timer".equals(action) || "lenstimer".equals(action)) {
            fragment = new TimerFragment();
        } else if("optifile_appointment".equals(action)) {
            fragment = new OptifileAppointmentFragment();
        } else if("barcode".equals(action)) {
            fragment = new BarcodeFragment();
        } else if("receiptList".equalsIgnoreCase(action)) {
            fragment = new ReceiptListFragment();
        } else if("receipt".equals(action)) {
            fragment = new ReceiptFragment();
        } else if("catalogmap".equals(action) || "maps".equals(action)) {
            fragment = new CatalogMapFragment();
        } else if("localinfo".equals(action)) {
            fragment = new LocalInfoListFragment();
        } else if("profileItemList".equals(action)) {
            fragment = new ProfileItemListFragment();
        } else if("voucherlist".equals(action)) {
            fragment = new VoucherListFragment();
        } else {
            // Fall back to a fragment class named by the action
            try {
                // The action must name a class with a public no-argument constructor that extends
                // android.app.Fragment. A missing class, a failed constructor, or a cast failure
                // on a non-fragment class is caught and printed, leaving null.
                fragment = (Fragment) Class.forName(action).newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return fragment;
    }

}
