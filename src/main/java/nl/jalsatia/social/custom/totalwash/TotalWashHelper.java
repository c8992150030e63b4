/*
 * Holds one static method taking a fragment and request code; its body is empty.
 */
package nl.jalsatia.social.custom.totalwash;

import android.app.Fragment;

public class TotalWashHelper {

	public static void convertAccountToCardIfNeeded(Fragment fragment, final int requestCode) {
	}

}
