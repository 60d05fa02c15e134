/*
 * Exercises three com.bridara.ui helpers under Robolectric: LongBooleanMap as a sorted map that
 * counts its true values, DecoratedCursorAdapter walking and toggling checked rows by id, and
 * MenuBuilder running item actions and sorting items. The adapter and action tests first build a
 * Host activity, whose layout supplies the list and the selection views they click and read.
 */
package com.bridara.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.bridara.crx.AppTest;
import com.bridara.crx.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The selection map, the adapter's checked walk and the menu order of com.bridara.ui. */
public class ListRulesTest extends AppTest {
	/**
	 * Only inflates patient_list; the adapter test expects that layout to hold the check_all and
	 * selection_text views it looks up on the activity.
	 */
	public static class Host extends ListActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.patient_list);
		}
	}

	@Test
	public void mapKeepsKeysSortedAndCountsTrueValues() {
		LongBooleanMap map = new LongBooleanMap();
		// Puts the 20 even keys from 40 down to 2 in descending order, so the sortedness check
		// means something; the 10 multiples of 4 are true. Adding 7 gives 21 keys and 11 trues,
		// and the sorted keys 2, 4, 6, 7 put 7 at index 3.
		for (long key = 40; key > 0; key -= 2) {
			map.put(key, key % 4 == 0);
		}
		map.put(7, true);
		assertEquals(21, map.getSize());
		assertEquals(11, map.getTrueCount());
		for (int i = 1; i < map.getSize(); i++) {
			assertTrue(map.keyAt(i - 1) < map.keyAt(i));
		}
		assertEquals(7, map.keyAt(3));
		// Putting true again on 8 must not count twice, and false then drops the count to 10;
		// turning 6 true brings it back to 11.
		map.put(8, true);
		map.put(8, false);
		map.put(6, true);
		assertEquals(11, map.getTrueCount());
		assertTrue(map.getValue(6, false));
		// The second argument is what comes back for the absent key 5.
		assertFalse(map.getValue(5, false));
		assertTrue(map.getValue(5, true));
		map.clear();
		assertEquals(0, map.getSize() + map.getTrueCount());
		assertFalse(map.getValue(6, false));
	}

	/**
	 * A value of 0 or below ends the walk, so this relies on ids being positive, as the rows here
	 * are.
	 */
	static List<Long> walk(DecoratedCursorAdapter adapter) {
		List<Long> ids = new ArrayList<>();
		for (long id = adapter.getFirstCheckedId(); id > 0; id = adapter.getNextCheckedId()) {
			ids.add(id);
		}
		return ids;
	}

	@Test
	public void adapterWalksCheckedIdsAlsoWhenAllAreChecked() {
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "Name", "Code" });
		// Rows go in out of id order so the walk order shows: the expected lists follow row
		// positions (3, 7, 5), not check order or numeric order.
		for (long id : new long[] { 3, 1, 7, 5 }) {
			cursor.addRow(new Object[] { id, "N" + id, "C" + id });
		}
		DecoratedCursorAdapter adapter = new DecoratedCursorAdapter(host, R.layout.patient_list_item, cursor,
				new String[] { "Name", "Code" }, new int[] { R.id.name_entry, R.id.code_entry });
		host.setListAdapter(adapter);
		adapter.setSelectionMode(true);
		TextView count = host.findViewById(R.id.selection_text);
		adapter.setItemChecked(7, true);
		adapter.setItemChecked(3, true);
		assertEquals(Arrays.asList(3L, 7L), walk(adapter));

		// The count reads checked / total: with two rows checked, the first click clears all, the
		// second checks all four.
		host.findViewById(R.id.check_all).performClick();
		assertEquals("0 / 4", count.getText().toString());
		host.findViewById(R.id.check_all).performClick();
		assertEquals("4 / 4", count.getText().toString());
		// unticking the row of id 1 in inverted mode excludes it
		adapter.getView(1, null, host.getListView()).findViewById(R.id.check_entry).performClick();
		assertEquals("3 / 4", count.getText().toString());
		assertEquals(Arrays.asList(3L, 7L, 5L), walk(adapter));
		// A second walk gives the same ids, so walking starts over from getFirstCheckedId each
		// time.
		assertEquals(Arrays.asList(3L, 7L, 5L), walk(adapter));
	}

	@Test
	public void adapterBindsACursorGivenAfterANullOne() {
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		DecoratedCursorAdapter adapter = new DecoratedCursorAdapter(host, R.layout.patient_list_item, null,
				new String[] { "Name", "Code" }, new int[] { R.id.name_entry, R.id.code_entry });
		// Code and Name are swapped against the first test, so "Rex" shows only if columns are
		// matched by name in the cursor given later.
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "Code", "Name" });
		cursor.addRow(new Object[] { 1, "C1", "Rex" });
		adapter.changeCursor(cursor);
		View row = adapter.getView(0, null, host.getListView());
		assertEquals("Rex", ((TextView) row.findViewById(R.id.name_entry)).getText().toString());
	}

	@Test
	public void performedItemRunsItsListenerOrIntent() {
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		MenuBuilder menu = new MenuBuilder(host);
		List<MenuItem> clicked = new ArrayList<>();
		// List.add returns true, so this listener reports the click as handled.
		menu.add(0, 1, 0, "listener").setOnMenuItemClickListener(clicked::add);
		menu.add(0, 2, 0, "intent").setIntent(new Intent(host, Host.class));
		menu.add(0, 3, 0, "nothing");
		assertTrue(menu.performIdentifierAction(1, 0));
		assertEquals(Arrays.asList(menu.findItem(1)), clicked);
		assertTrue(menu.performIdentifierAction(2, 0));
		assertEquals(Host.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		// An item with neither listener nor intent is expected to report false.
		assertFalse(menu.performIdentifierAction(3, 0));
	}

	@Test
	public void menuSortsByCategoryPriorityThenOrder() {
		MenuBuilder menu = new MenuBuilder(RuntimeEnvironment.getApplication());
		// Category bits sit above the low 16 order bits; the expected ids put uncategorized items
		// first by order, 4 before 7 as added at equal order 2, then alternative, secondary,
		// container and system.
		menu.add(0, 1, Menu.CATEGORY_SECONDARY | 1, "secondary");
		menu.add(0, 2, 5, "five");
		menu.add(0, 3, Menu.CATEGORY_CONTAINER, "container");
		menu.add(0, 4, 2, "two");
		menu.add(0, 5, Menu.CATEGORY_ALTERNATIVE, "alternative");
		menu.add(0, 6, Menu.CATEGORY_SYSTEM, "system");
		menu.add(0, 7, 2, "two again");
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			ids.add(menu.getItem(i).getItemId());
		}
		assertEquals(Arrays.asList(4, 7, 2, 5, 1, 3, 6), ids);
		// getOrder keeps the category bits as given.
		assertEquals(Menu.CATEGORY_SECONDARY | 1, menu.findItem(1).getOrder());
		try {
			// 6 << 16 is a category beyond those used above; add is expected to throw, and fail()
			// runs only if it does not.
			menu.add(0, 8, 6 << 16, "bad");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
