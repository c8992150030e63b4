/*
 * Checks that the order item table keeps one row per item id and reads the fields back. It also
 * covers marking a row deleted, removing deleted rows, and flagging a locally inserted row for the
 * next sync. The database is opened once and closed in finally, so a failed assertion still
 * releases it.
 */
package nl.jalsatia.social.data.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import nl.jalsatia.social.fragments.shop.OrderItem;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OrderItemModelTest {
	@Test
	public void writesCartRowsByItemIdAndReadsThemBack() throws Exception {
		DatabaseManager db = DatabaseManager.getInstanceAndOpen(RuntimeEnvironment.getApplication());
		try {
			OrderItemModel model = db.getOrderItem();
			// Starts from an empty table so rows left by other tests don't change the counts.
			model.clearTable();
			OrderItem item = new OrderItem();
			item.setItemId(304);
			item.setIndex(1);
			item.setAmount(2);
			item.setPrice(7.5);
			item.setName("Autoshampoo");
			model.updateOrInsert(item);
			item.setAmount(3);
			item.setDeleted(true);
			// A second write with the same item id updates the row instead of adding one, so one
			// row remains with amount 3.
			model.updateOrInsert(item);

			List<OrderItem> rows = model.getOrderItems();
			assertEquals(1, rows.size());
			assertEquals(304, rows.get(0).getItemId());
			assertEquals(3, rows.get(0).getAmount());
			assertEquals(7.5, rows.get(0).getPrice(), 0);
			assertEquals("Autoshampoo", rows.get(0).getName());
			assertTrue(rows.get(0).isDeleted());
			// The row marked deleted is what deletedJson reports, one entry here.
			assertEquals(1, model.deletedJson(null).length());

			model.removeDeleted();
			assertEquals(0, model.getOrderItems().size());
			// a row made here is sent with the next sync
			model.insert(new JSONObject().put("itemId", 305).put("amount", 1));
			// An insert from JSON counts as dirty, which is what dirtyJson returns for upload.
			assertEquals(1, model.dirtyJson(null).length());
		} finally {
			db.close();
		}
	}
}
