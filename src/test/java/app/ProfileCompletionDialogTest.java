/*
 * Runs the profile sheet that Read opens on a book's detail screen against a stub backend, for
 * user 2. Each helper call seeds fields into the user's stored profile, taps Read and picks up the
 * fragment that tap added. The tests check which field the sheet asks for, its validation errors,
 * and what the backend holds after confirming.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import backend.Backend;


import id.weldelin.kbk6143607.BorrowReadTest;
import id.weldelin.kbk6143607.ContentDetail;
import id.weldelin.kbk6143607.R;
import id.weldelin.kbk6143607.Stubs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileCompletionDialogTest {
    private Backend backend;
    private ContentDetail activity;

    @Before
    public void setUp() throws Exception {
        // A fresh backend for every test, stopped in tearDown, so profile edits never carry
        // between tests.
        backend = Stubs.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The sheet that Read opens for user 2, whose profile first gets the given fields. */
    private ProfileCompletionDialog sheet(String... fields) throws Exception {
        JSONObject user = backend.user("2");
        // fields come in name and value pairs.
        for (int i = 0; i < fields.length; i += 2) {
            user.put(fields[i], fields[i + 1]);
        }
        if (activity == null) {
            // The screen opens once per test, and later calls tap Read again on it, so a second
            // sheet sees what the first one saved.
            activity = BorrowReadTest.detail(backend, "2", "102");
        }
        // Counting fragments before the tap lets the helper take the newly added one by index,
        // even while an earlier sheet is still listed.
        int before = activity.getSupportFragmentManager().getFragments().size();
        activity.readButton.performClick();
        Stubs.await(() -> activity.getSupportFragmentManager().getFragments().size() > before);
        ProfileCompletionDialog sheet = (ProfileCompletionDialog) activity.getSupportFragmentManager().getFragments().get(before);
        Stubs.await(() -> sheet.messageView != null);
        return sheet;
    }

    @Test
    public void aSavedPhoneIsNoLongerAskedForAndTheNextFieldIs() throws Exception {
        ProfileCompletionDialog phone = sheet();
        phone.confirmButton.performClick();
        // Confirming an empty field shows the phone error and sends nothing.
        assertEquals(activity.getString(R.string.validate_phone), phone.inputField.getError().toString());
        phone.inputField.setText("0812 555 0101");
        phone.confirmButton.performClick();
        Stubs.await(() -> !phone.isAdded());
        assertEquals("0812 555 0101", backend.user("2").getString("no_telepon"));
        // With the phone saved, the next sheet asks for education.
        assertEquals(activity.getString(R.string.education), sheet().messageView.getText().toString());
    }

    @Test
    public void aCityIsPickedFromTheProvincesCities() throws Exception {
        ProfileCompletionDialog city = sheet("no_telepon", "0812", "pendidikan", "S1", "pekerjaan", "Teacher",
                "tgl_lahir", "1999-01-02", "id_provinsi", "31");
        assertEquals(activity.getString(R.string.city), city.messageView.getText().toString());
        Stubs.await(() -> city.inputField.hasOnClickListeners());
        city.inputField.performClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The stub lists two cities for province 31; picking the second fills its name and, on
        // confirm, saves its id 3172.
        assertEquals(2, choices.getAdapter().getCount());
        choices.getAdapter().getView(1, null, choices).findViewById(R.id.itemView).performClick();
        assertEquals("Jakarta Timur", city.inputField.getText().toString());
        city.confirmButton.performClick();
        Stubs.await(() -> !city.isAdded());
        assertEquals("3172", backend.user("2").getString("id_kota"));
    }

    @Test
    public void anEmptyAddressShowsItsMessageAndSendsNothing() throws Exception {
        ProfileCompletionDialog address = sheet("no_telepon", "0812", "pendidikan", "S1", "pekerjaan", "Teacher", "tgl_lahir", "1999-01-02",
                "id_provinsi", "31", "id_kota", "3171", "id_kecamatan", "317101", "id_kelurahan", "3171011001");
        assertEquals(activity.getString(R.string.address), address.messageView.getText().toString());
        address.confirmButton.performClick();
        assertEquals(activity.getString(R.string.validate_address), address.inputField.getError().toString());
        assertTrue(address.isAdded());
        // The stored address is still empty, so the backend received nothing.
        assertEquals("", backend.user("2").getString("alamat"));
    }
}
