/*
 * Drives bookmarks end to end under Robolectric: saving the map camera from Settings, listing and
 * choosing it in BookmarkActivity, and the result passing back through Settings to its caller. The
 * other tests seed the "itemDataList" pref as Gson JSON with store. They edit through the row menu
 * dialog and reorder or delete through the list's ItemTouchHelper callback. After each step they
 * read the list back with stored, so every check covers what was persisted, not only what is
 * shown. The last test calls ItemListAdapter.moveItem directly on a plain list.
 */
package jp.gr.java_conf.siranet.sunshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Bookmarks, from Settings' add and list buttons. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

    private static ItemData item(String name, double lat, double lng) {
        // Zoom, tilt and bearing are fixed here; only the name and position differ between items.
        return new ItemData(name, new CameraPosition(new LatLng(lat, lng), 12f, 30f, 45f));
    }

    private static ArrayList<ItemData> stored() {
        // The anonymous TypeToken subclass keeps the generic ArrayList<ItemData> type, which Gson
        // needs to build ItemData elements from the stored JSON.
        return new Gson().fromJson(SettingsScreens.prefs().getString("itemDataList", ""), new TypeToken<ArrayList<ItemData>>() {
        }.getType());
    }

    private static List<String> storedNames() {
        List<String> names = new ArrayList<>();
        for (ItemData item : stored()) {
            names.add(item.getName());
        }
        return names;
    }

    private static void store(ItemData... items) {
        // Replaces the whole stored list before any screen opens, so the screens start from
        // exactly these items in this order; commit writes synchronously.
        SettingsScreens.prefs().edit().putString("itemDataList", new Gson().toJson(new ArrayList<>(Arrays.asList(items)))).commit();
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so rows
        // are read only after the list has had a chance to bind, which is why idle is called after
        // changes.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void addedBookmarkIsListedAndTappingItReturnsItThroughSettings() {
        MainActivity main = SettingsScreens.startMain();
        // The looper is drained with idle before the camera is read back, and that read-back
        // position, not the literal, is what the bookmark's zoom, tilt and bearing must match.
        main.googleMap.moveCameraByGesture(CameraUpdateFactory.newCameraPosition(
                new CameraPosition(new LatLng(43.0621, 141.3544), 14f, 20f, 90f)));
        SettingsScreens.idle();
        CameraPosition camera = main.googleMap.getCameraPosition();
        SettingActivity settings = SettingsScreens.openSettings(main).get();
        View bookmarkButton = settings.findViewById(R.id.bookmarkButton);
        assertFalse(bookmarkButton.isEnabled());

        // The expected name is formatted from this timestamp, so it must agree with the add time
        // to the precision these flags show.
        long before = System.currentTimeMillis();
        settings.findViewById(R.id.bookmarkAddButton).performClick();
        assertTrue(bookmarkButton.isEnabled());
        ArrayList<ItemData> items = stored();
        assertEquals(1, items.size());
        ItemData item = items.get(0);
        assertEquals(43.0621, item.getLatLng().latitude, 1e-9);
        assertEquals(141.3544, item.getLatLng().longitude, 1e-9);
        assertEquals(camera.zoom, item.getZoom(), 0f);
        assertEquals(camera.tilt, item.getTilt(), 0f);
        assertEquals(camera.bearing, item.getBearing(), 0f);
        assertEquals(DateUtils.formatDateTime(settings, before, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL), item.getName());

        ActivityController<BookmarkActivity> controller = SettingsScreens.click(settings, R.id.bookmarkButton, BookmarkActivity.class);
        BookmarkActivity bookmarks = controller.get();
        RecyclerView list = bookmarks.findViewById(R.id.bookmarkList);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(item.getName(), ((TextView) row(list, 0).findViewById(R.id.nameText)).getText().toString());
        // Coordinates are shown with six decimals, so 43.0621 appears as 43.062100.
        assertEquals("(43.062100, 141.354400)", ((TextView) row(list, 0).findViewById(R.id.coordinatesText)).getText().toString());

        // Tapping the row's wrapper finishes BookmarkActivity with RESULT_OK and the chosen
        // ItemData in the "itemData" extra.
        row(list, 0).findViewById(R.id.item_wrapper).performClick();
        ShadowActivity shadowBookmarks = shadowOf(bookmarks);
        assertTrue(bookmarks.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowBookmarks.getResultCode());
        ItemData chosen = shadowBookmarks.getResultIntent().getParcelableExtra("itemData");
        assertEquals(item.getLatLng().latitude, chosen.getLatLng().latitude, 1e-9);

        // Settings passes the chosen bookmark on to its caller and closes.
        shadowOf(settings).receiveResult(controller.getIntent(), Activity.RESULT_OK, shadowBookmarks.getResultIntent());
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // A zoom of 14 came from the gesture, which shows that the whole camera, not only the
        // position, passes through Settings.
        ItemData passed = shadowOf(settings).getResultIntent().getParcelableExtra("itemData");
        assertEquals(141.3544, passed.getLatLng().longitude, 1e-9);
        assertEquals(14f, passed.getZoom(), 0f);
    }

    @Test
    public void editDialogRenamesAndMovesAndSavesAnEmptyFieldAsZero() {
        // B sits at position 1, so the edit must leave A at position 0 untouched.
        store(item("A", 35.5, 139.5), item("B", 10, 20));
        SettingActivity settings = SettingsScreens.openSettings(SettingsScreens.startMain()).get();
        BookmarkActivity bookmarks = SettingsScreens.click(settings, R.id.bookmarkButton, BookmarkActivity.class).get();
        RecyclerView list = bookmarks.findViewById(R.id.bookmarkList);

        // The menu button of row 1 opens the edit dialog filled from that item; the coordinates
        // are shown as Double text, so 10 becomes "10.0".
        row(list, 1).findViewById(R.id.item_menu_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        EditText name = dialog.findViewById(R.id.mapNameEdit);
        EditText lat = dialog.findViewById(R.id.latEdit);
        EditText lng = dialog.findViewById(R.id.lngEdit);
        assertEquals("B", name.getText().toString());
        assertEquals("10.0", lat.getText().toString());
        assertEquals("20.0", lng.getText().toString());
        // A lone minus sign is no number: nothing changes and the dialog stays open.
        name.setText("Home");
        lat.setText("-");
        dialog.findViewById(R.id.changeLocationButton).performClick();
        assertTrue(dialog.isShowing());
        // Even the valid new name was not applied, in neither the row nor the stored list.
        assertEquals("B", ((TextView) row(list, 1).findViewById(R.id.nameText)).getText().toString());
        assertEquals(10.0, stored().get(1).getLatLng().latitude, 0.0);

        // An empty latitude is accepted and saved as 0.0 while the longitude is parsed, so this
        // second click closes the dialog.
        lat.setText("");
        lng.setText("12.5");
        dialog.findViewById(R.id.changeLocationButton).performClick();
        // Draining the looper lets the list rebind before its rows are read.
        SettingsScreens.idle();

        assertFalse(dialog.isShowing());
        ItemData edited = stored().get(1);
        assertEquals("Home", edited.getName());
        assertEquals(0.0, edited.getLatLng().latitude, 0.0);
        assertEquals(12.5, edited.getLatLng().longitude, 0.0);
        assertEquals("A", stored().get(0).getName());
        assertEquals("Home", ((TextView) row(list, 1).findViewById(R.id.nameText)).getText().toString());
        // 0 and 12.5 are shown as six-decimal text.
        assertEquals("(0.000000, 12.500000)", ((TextView) row(list, 1).findViewById(R.id.coordinatesText)).getText().toString());
    }

    @Test
    public void dragReordersSwipeDeletesUndoRestoresAndAnEmptyListDisablesTheButton() {
        store(item("A", 1, 1), item("B", 2, 2), item("C", 3, 3));
        SettingActivity settings = SettingsScreens.openSettings(SettingsScreens.startMain()).get();
        ActivityController<BookmarkActivity> controller = SettingsScreens.click(settings, R.id.bookmarkButton, BookmarkActivity.class);
        BookmarkActivity bookmarks = controller.get();
        RecyclerView list = bookmarks.findViewById(R.id.bookmarkList);
        ItemTouchHelper helper = null;
        // ItemTouchHelper adds itself to the RecyclerView as an item decoration when attached, so
        // it is found by scanning the decorations; the last match wins.
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                helper = (ItemTouchHelper) list.getItemDecorationAt(i);
            }
        }
        assertNotNull(helper);
        // The callback is read from ItemTouchHelper's private mCallback field, so onMove and
        // onSwiped can be called directly without simulating gestures.
        ItemTouchHelper.Callback callback = ReflectionHelpers.getField(helper, "mCallback");

        // Drag A down onto C.
        assertTrue(callback.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(2)));
        // Moving from 0 to 2 shifts B and C up one place, turning A,B,C into B,C,A, and the stored
        // list already shows it.
        assertEquals(Arrays.asList("B", "C", "A"), storedNames());

        // Swipe C away, then undo from the Snackbar.
        callback.onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        // The swiped item at position 1 is C, and it leaves the stored list at once.
        assertEquals(Arrays.asList("B", "A"), storedNames());
        SettingsScreens.idle();
        // The Snackbar action is found in the window's decor view by Material's snackbar_action
        // id, and its label must be the recover_item string.
        View undo = bookmarks.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(bookmarks.getString(R.string.recover_item), ((TextView) undo).getText().toString());
        undo.performClick();
        // Undo puts C back at its old position 1, not at the end.
        assertEquals(Arrays.asList("B", "C", "A"), storedNames());
        SettingsScreens.idle();
        assertEquals("C", ((TextView) row(list, 1).findViewById(R.id.nameText)).getText().toString());

        // Each swipe at position 0, followed by idle, takes the next item that moved up, so three
        // swipes empty the list; RIGHT is handled like LEFT.
        for (int i = 0; i < 3; i++) {
            callback.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.RIGHT);
            SettingsScreens.idle();
        }
        assertEquals(0, stored().size());

        // Back in Settings the list button follows the now empty list.
        bookmarks.onBackPressed();
        // Settings gets a cancelled result with no intent, as back produces, and must still reread
        // the list and disable the button.
        shadowOf(settings).receiveResult(controller.getIntent(), Activity.RESULT_CANCELED, null);
        assertFalse(settings.findViewById(R.id.bookmarkButton).isEnabled());
    }

    @Test
    public void moveItemShiftsTheItemsBetweenInBothDirections() {
        ArrayList<ItemData> items = new ArrayList<>(Arrays.asList(item("A", 0, 0), item("B", 0, 0), item("C", 0, 0), item("D", 0, 0)));
        // The assertions read items, so they rely on moveItem changing the list the adapter was
        // given.
        ItemListAdapter adapter = new ItemListAdapter(items) {
        };
        // On ABCD, moving 0 to 2 takes out A and shifts B and C up, giving BCAD; then moving 3 to
        // 1 moves D before C, giving BDCA; moving 2 to 2 changes nothing.
        adapter.moveItem(0, 2);
        assertEquals("BCAD", names(items));
        adapter.moveItem(3, 1);
        assertEquals("BDCA", names(items));
        adapter.moveItem(2, 2);
        assertEquals("BDCA", names(items));
    }

    private static String names(List<ItemData> items) {
        // Joining the names in order lets a whole order be compared as one string, such as "BCAD".
        StringBuilder sb = new StringBuilder();
        for (ItemData item : items) {
            sb.append(item.getName());
        }
        return sb.toString();
    }
}
