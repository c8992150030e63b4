/*
 * Maps the "activity" string extra to a new fragment for a portrait host, through a chain of exact
 * string matches with a few aliases. The informationlist case also builds the argument bundle. Any
 * unrecognised value is treated as a fully qualified class name and instantiated by reflection.
 * The chosen fragment is kept in a field and returned from createFragment. A failed lookup leaves
 * the field unchanged, which is null on the first call.
 */
package nl.jalsatia.social.main;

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
import nl.jalsatia.social.fragments.StreetViewFragment;
import nl.jalsatia.social.fragments.TimerFragment;
import nl.jalsatia.social.fragments.catalog.CatalogFragment;
import nl.jalsatia.social.fragments.catalog.CatalogItemFragment;
import nl.jalsatia.social.fragments.catalog.CatalogMapFragment;
import nl.jalsatia.social.fragments.login.AccountFragment;
import nl.jalsatia.social.fragments.login.LoginFragment;
import nl.jalsatia.social.fragments.login.ProfileItemListFragment;
import nl.jalsatia.social.loyalty.LoyaltyFragment;
import nl.jalsatia.social.loyalty.VoucherAddFragment;
import nl.jalsatia.social.loyalty.VoucherFragment;
import nl.jalsatia.social.loyalty.VoucherListFragment;

public class BasePortraitActivity extends SocialFragmentActivity 
{
	/**
	 * Holds the last fragment created. Only createFragment writes it, so a branch that fails to
	 * create one returns whatever was stored before.
	 */
	private Fragment fragment = null;

	@Override
	protected Fragment createFragment() 
	{
		// The extra may be null. Each comparison calls equals on the constant, so a null type
		// passes down the chain without a NullPointerException until the final reflective branch.
		String type = getIntent().getStringExtra("activity");
		if ("account".equals(type))
        {
			fragment = new AccountFragment();
        }
        else if ("login".equals(type))
        {
        	fragment = new LoginFragment();
        }
        else if ("messages".equals(type))
        {
        	fragment = new MessagesFragment();
        }
        else if ("catalog".equals(type))
        {
        	fragment = new CatalogFragment();
        }
        else if ("contact".equals(type))
        {
        	fragment = new ContactFragment();
        }
        else if ("catalogitem".equals(type))
        {
        	fragment = new CatalogItemFragment();
        }
        else if ("information".equals(type))
        {
        	fragment = new InformationFragment();
        }
        else if ("informationlist".equals(type))
        {
        	Bundle arguments = new Bundle();
        	// The list kind defaults to "news" when absent and is passed to the fragment as its
        	// "type" argument.
        	String listType = getIntent().getStringExtra("type");
        	if (listType == null)
        	{
        		listType = "news";
        	}
        	arguments.putString("type", listType);
        	
        	if ("freshfm_contest".equals(listType))
        	{
        		try 
        		{
					// Loaded by name. If the class is missing or cannot be instantiated, the three
					// caught exceptions only print a stack trace and the field keeps its earlier
					// value.
					fragment = (Fragment)Class.forName("nl.freshfm.ContestListFragment").newInstance();
				} 
        		catch (InstantiationException e) {e.printStackTrace();} 
        		catch (IllegalAccessException e) {e.printStackTrace();} 
        		catch (ClassNotFoundException e) {e.printStackTrace();} 
        	}
        	else
        	{
        		fragment = new InformationListFragment();
        	}
        	// Guards the reflective path above; this is the only branch that attaches arguments to
        	// the fragment.
        	if (fragment != null)
        	{
        		fragment.setArguments(arguments);
        	}
        }
        else if ("question".equals(type))
        {
        	fragment = new QuestionFragment();
        }
        else if ("questionlist".equals(type))
        {
        	fragment = new QuestionListFragment();
        }
        else if ("historylist".equals(type))
        {
        	fragment = new HistoryListFragment();
        }
        else if ("top50".equals(type))
        {
        	fragment = new Top50ListFragment();
        }
        else if ("top50song".equals(type))
        {
        	fragment = new Top50SongFragment();
        }
        else if ("scanner".equals(type))
        {
        	fragment = new BarcodeScannerFragment();
        }
        else if ("browser".equals(type) || "web".equals(type))
        {
        	fragment = new BrowserFragment();
        }
        else if ("loyalty".equals(type))
        {
        	fragment = new LoyaltyFragment();
        }
        else if ("washcard".equals(type))
        {
        	fragment = new TotalWashCardFragment();
        }
        else if ("timer".equals(type) || "lenstimer".equals(type))
        {
        	fragment = new TimerFragment();
        }
        else if ("optifile_appointment".equals(type))
        {
        	fragment = new OptifileAppointmentFragment();
        }
		else if ("barcode".equals(type))
        {
			fragment = new BarcodeFragment();
        }
		else if ("receiptList".equalsIgnoreCase(type))
        {
			fragment = new ReceiptListFragment();
        }
		else if ("receipt".equals(type))
        {
			fragment = new ReceiptFragment();
        }
		else if ("catalogmap".equals(type) || "maps".equals(type))
        {
			fragment = new CatalogMapFragment();
        }
		else if ("localinfo".equals(type))
        {
			fragment = new LocalInfoListFragment();
        }
		else if ("profileItemList".equals(type))
		{
			fragment = new ProfileItemListFragment();
		}
		else if ("streetView".equals(type))
		{
			fragment = new StreetViewFragment();
		}
		else if ("voucherlist".equals(type))
		{
			fragment = new VoucherListFragment();
		}
		else if ("voucheradd".equals(type))
		{
			fragment = new VoucherAddFragment();
		}
		else if ("voucher".equals(type))
		{
			fragment = new VoucherFragment();
		}
        else
        {
        	// Fallback: the value is taken as a fully qualified class name and created with its
        	// no-argument constructor. A null type, an unknown class, a missing public no-argument
        	// constructor or a non-Fragment class is caught and printed, leaving the field as it
        	// was.
        	try 
        	{
        		fragment = (Fragment)Class.forName(type).newInstance();
			} catch (Exception e) {e.printStackTrace();}
        }
		
		// Can be null when no branch produced a fragment on the first call.
		return fragment;
	}
}
