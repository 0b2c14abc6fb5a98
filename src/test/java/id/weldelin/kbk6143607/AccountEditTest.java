/*
 * Opens AccountEdit the way the account tab does, passing the signed-in user's profile, fetched
 * from the backend, as the "data" extra. It then checks the three tabs: biodata, address and
 * password. Each test edits through a fragment's fields and save button and waits for the success
 * dialog. It then reads the result back from the backend, through the userProfile request or from
 * the stored user. setUp copies the job list from the backend's app data into the API store before
 * any screen opens. Several tests switch the stub offline and back online to check that a failed
 * request hides its loader and can be sent again.
 */
package id.weldelin.kbk6143607;

import static id.weldelin.kbk6143607.SignInTest.api;
import static id.weldelin.kbk6143607.SignInTest.awaitDialogMessage;
import static id.weldelin.kbk6143607.SignInTest.awaitStarted;
import static id.weldelin.kbk6143607.SignUpTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import app.address.edit.AddressEditFragment;
import app.address.edit.BiodataFragment;
import app.address.edit.PasswordFragment;
import app.util.ApiClient;
import backend.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountEditTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Stubs.startBackend();
        // The job list is stored as a JSON string, which lets the later pick of "Entrepreneur"
        // find its entry in the occupation field.
        api().setJobList(backend.data.getJSONObject("app").getJSONArray("daftar_pekerjaan").toString());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private JSONObject userProfile() throws Exception {
        // A one-element array lets the anonymous callback hand back the answer, because captured
        // locals must be effectively final.
        JSONObject[] answer = new JSONObject[1];
        api().get("https://books.example/api/wl/userProfile", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                answer[0] = response;
            }

            @Override
            public void onFailure(JSONObject response) {
                answer[0] = response;
            }
        }, null);
        Stubs.await(() -> answer[0] != null);
        // Polls until either callback fires. getJSONObject throws if the answer has no "data"
        // object.
        return answer[0].getJSONObject("data");
    }

    /** AccountEdit as the account tab opens it: the signed-in user's profile as "data". */
    private AccountEdit openAccountEdit(String idUser) throws Exception {
        // Signs in before fetching, so userProfile answers for this user, and the activity gets
        // the same profile the account tab would pass.
        Stubs.signIn(backend, idUser);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountEdit.class);
        intent.putExtra("data", userProfile().toString());
        return Robolectric.buildActivity(AccountEdit.class, intent).setup().get();
    }

    private static void awaitSuccessDialog() throws InterruptedException {
        Stubs.await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Requires a showing dialog that contains dialogText, so a dialog without that view
            // does not end the wait.
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.dialogText) != null;
        });
    }

    private static String text(EditText field) {
        return field.getText().toString();
    }

    private static String error(EditText field) {
        // Returns null when the field has no error, so assertNull can show that validation left
        // the field alone.
        return field.getError() == null ? null : field.getError().toString();
    }

    @Test
    public void theTabsAreBiodataAddressAndPassword() throws Exception {
        AccountEdit edit = openAccountEdit("1");
        assertEquals(3, edit.tabLayout.getTabCount());
        assertEquals(edit.getString(R.string.biodata), edit.tabLayout.getTabAt(0).getText().toString());
        assertEquals(edit.getString(R.string.address), edit.tabLayout.getTabAt(1).getText().toString());
        assertEquals(edit.getString(R.string.edit_password), edit.tabLayout.getTabAt(2).getText().toString());
        assertEquals(edit.getString(R.string.account_edit), edit.toolbarTitle.getText().toString());
    }

    @Test
    public void biodataShowsTheProfileAndSavesTheChange() throws Exception {
        AccountEdit edit = openAccountEdit("1");
        BiodataFragment biodata = (BiodataFragment) edit.pagerAdapter.getItem(0);
        assertEquals("Ayu Lestari", text(biodata.fullNameInput));
        // Gender "P" checks the female radio; the value is confirmed unchanged after the save.
        assertTrue(biodata.femaleRadio.isChecked());
        assertEquals("081234567890", text(biodata.phoneInput));
        assertEquals("S1", text(biodata.educationInput));
        // The form shows the birthday as day/month/year, while the backend keeps year-month-day.
        // The tgl_lahir check after saving shows the value goes back in the backend's order.
        assertEquals("17/05/1990", text(biodata.birthdayInput));

        biodata.fullNameInput.setText("Ayu Lestari Putri");
        // pick comes from SignUpTest and chooses an entry in the field's picker.
        pick(biodata.educationInput, "S2");
        pick(biodata.occupationInput, "Entrepreneur");
        biodata.saveButton.performClick();
        awaitSuccessDialog();

        JSONObject profile = userProfile();
        assertEquals("Ayu Lestari Putri", profile.getString("nama"));
        assertEquals("S2", profile.getString("pendidikan"));
        assertEquals("Entrepreneur", profile.getString("pekerjaan"));
        assertEquals("1990-05-17", profile.getString("tgl_lahir"));
        assertEquals("P", profile.getString("gender"));
    }

    private AddressEditFragment openAddress(String idUser) throws Exception {
        AccountEdit edit = openAccountEdit(idUser);
        edit.viewPager.setCurrentItem(1);
        AddressEditFragment address = (AddressEditFragment) edit.pagerAdapter.getItem(1);
        // userDetail, then the stored province's, city's and district's lists prefill the form
        Stubs.await(() -> address.villageProgress != null && address.villages.size() > 0 && address.villageProgress.getVisibility() == View.GONE);
        return address;
    }

    @Test
    public void addressIsFilledFromUserDetailAndNewPicksAreSaved() throws Exception {
        AddressEditFragment address = openAddress("1");
        assertEquals("Jalan Melati 5", text(address.addressInput));
        assertEquals("DKI Jakarta", text(address.provinceInput));
        assertEquals("Jakarta Selatan", text(address.cityInput));
        assertEquals("Kebayoran Baru", text(address.districtInput));
        assertEquals("Senayan", text(address.villageInput));

        pick(address.cityInput, "Jakarta Timur");
        // Picking a city reloads its districts, and picking a district reloads its villages. Each
        // wait checks the single expected id, so the next pick is not made from the old list.
        Stubs.await(() -> address.districts.size() == 1 && address.districts.get(0).get("id").equals("317201"));
        pick(address.districtInput, "Matraman");
        Stubs.await(() -> address.villages.size() == 1 && address.villages.get(0).get("id").equals("3172011001"));
        pick(address.villageInput, "Pisangan Baru");
        address.addressInput.setText("Jalan Kenari 9");
        address.saveButton.performClick();
        awaitSuccessDialog();

        JSONObject user = backend.user("1");
        // The province stays 31, while the city, district and village ids follow the new picks.
        assertEquals("31", user.getString("id_provinsi"));
        assertEquals("3172", user.getString("id_kota"));
        assertEquals("317201", user.getString("id_kecamatan"));
        assertEquals("3172011001", user.getString("id_kelurahan"));
        assertEquals("Jalan Kenari 9", user.getString("alamat"));
    }

    @Test
    public void anEmptyAddressOrANewProvinceWithoutItsCityIsNotSaved() throws Exception {
        AddressEditFragment address = openAddress("1");
        address.addressInput.setText("  ");
        address.saveButton.performClick();
        // Spaces alone count as an empty address. Only the address field gets an error, because
        // the prefilled city is still set.
        assertEquals(address.getString(R.string.validate_address), error(address.addressInput));
        assertNull(error(address.cityInput));

        // a new province clears city, district and village: their old picks can't be sent with it
        pick(address.provinceInput, "Jawa Barat");
        assertEquals("", text(address.cityInput) + text(address.districtInput) + text(address.villageInput));
        // cityId is reset to "0", the state in which the save below refuses the city.
        assertEquals("0", address.cityId);
        address.addressInput.setText("Jalan Dago 1");
        address.saveButton.performClick();
        assertEquals(address.getString(R.string.validate_city), error(address.cityInput));
        // City and village both get errors in the same click, so all empty picks are reported at
        // once.
        assertEquals(address.getString(R.string.validate_village), error(address.villageInput));
        // The new province's city list still loads, and the save button stays usable.
        Stubs.await(() -> address.cities.size() == 1 && address.cities.get(0).get("nama").equals("Kota Bandung"));
        assertEquals(View.VISIBLE, address.saveButton.getVisibility());
        assertEquals("31", backend.user("1").getString("id_provinsi"));
        // Nothing was sent: the stored user keeps province 31 and the old address.
        assertEquals("Jalan Melati 5", backend.user("1").getString("alamat"));
    }

    @Test
    public void addressRequestsWithoutAnAnswerCanBeSentAgain() throws Exception {
        Stubs.signIn(backend, "1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountEdit.class).putExtra("data", userProfile().toString());
        // Going offline after the profile is fetched but before the activity opens makes the
        // address tab's first request fail.
        Stubs.offline();
        AccountEdit edit = Robolectric.buildActivity(AccountEdit.class, intent).setup().get();
        edit.viewPager.setCurrentItem(1);
        AddressEditFragment address = (AddressEditFragment) edit.pagerAdapter.getItem(1);
        Stubs.await(() -> address.errorView != null && address.errorView.getParent() != null);
        // On failure, the error view is attached and the loading view detached; getParent tells
        // which one the tab shows.
        assertNull(address.loadingView.getParent());
        Stubs.online(backend);
        address.errorView.findViewById(R.id.btnRetry).performClick();
        Stubs.await(() -> address.villages.size() > 0 && address.villageProgress.getVisibility() == View.GONE);
        // The retry loads the whole prefill chain again, down to the stored village.
        assertEquals("Senayan", text(address.villageInput));

        Stubs.offline();
        address.addressInput.setText("Jalan Kenari 9");
        address.saveButton.performClick();
        Stubs.await(() -> address.saveButton.getVisibility() == View.VISIBLE);
        // A failed save brings the button back and hides saveLoader, so the save can be pressed
        // again.
        assertEquals(View.GONE, address.saveLoader.getVisibility());
        Stubs.online(backend);
        address.saveButton.performClick();
        awaitSuccessDialog();
        assertEquals("Jalan Kenari 9", backend.user("1").getString("alamat"));
    }

    private PasswordFragment openPassword() throws Exception {
        AccountEdit edit = openAccountEdit("1");
        edit.viewPager.setCurrentItem(2);
        // Idling the main looper runs the page switch, so the password fragment's views exist
        // before the test touches them.
        shadowOf(Looper.getMainLooper()).idle();
        return (PasswordFragment) edit.pagerAdapter.getItem(2);
    }

    @Test
    public void aNewPasswordSignsInAndTheOldOneNoLonger() throws Exception {
        PasswordFragment password = openPassword();
        password.passwordInput.setText("fresh2024pw");
        password.retypeInput.setText("fresh2024pw");
        password.saveButton.performClick();
        awaitSuccessDialog();
        // The password field is cleared once the change succeeds.
        assertEquals("", text(password.passwordInput));

        SignInTest.signIn("reader@mail.example", "reader123");
        // The old password is now refused with the sign-in error message.
        assertEquals("Wrong e-mail or password", awaitDialogMessage());
        SignIn signIn = SignInTest.signIn("reader@mail.example", "fresh2024pw");
        // The new password signs in and goes on to IntroPage.
        assertEquals(IntroPage.class.getName(), awaitStarted(signIn).getComponent().getClassName());
    }

    @Test
    public void aRetypeThatDiffersOrAWeakPasswordIsRefusedBeforeAnyRequest() throws Exception {
        PasswordFragment password = openPassword();
        password.passwordInput.setText("fresh2024pw");
        password.retypeInput.setText("fresh2024px");
        password.saveButton.performClick();
        assertEquals(password.getString(R.string.validate_retype_password), error(password.retypeInput));
        // A retype that differs puts the error only on the retype field.
        assertNull(error(password.passwordInput));

        password.passwordInput.setText("freshpw");
        password.retypeInput.setText("freshpw");
        password.saveButton.performClick();
        // A password that fails validation is refused in the fragment, and the save button stays
        // visible.
        assertEquals(password.getString(R.string.validate_password), error(password.passwordInput));
        assertEquals(View.VISIBLE, password.saveButton.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the stored password is unchanged, so neither refusal sent a request.
        assertEquals("reader123", backend.user("1").getString("password"));
    }
}
