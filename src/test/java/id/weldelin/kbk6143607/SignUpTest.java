/*
 * Registers users through SignUp and, for a registration type that needs more data, through
 * SignUpEx, under Robolectric against a fresh stub backend. It reuses SignInTest's helpers to wait
 * for dialogs and to sign the new user in afterwards. setUp copies the stub's job and identity
 * lists into ApiClient before any screen is built, and pick chooses entries in the pickers that
 * SignUpEx fields open. Tests check the stored user records, the uploaded photo bytes, and that
 * refused or failed attempts leave the form visible to be sent again.
 */
package id.weldelin.kbk6143607;

import static id.weldelin.kbk6143607.SignInTest.api;
import static id.weldelin.kbk6143607.SignInTest.awaitDialogMessage;
import static id.weldelin.kbk6143607.SignInTest.awaitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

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
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Stubs.startBackend();
        // the configuration as Splash stores it
        JSONObject app = backend.data.getJSONObject("app");
        // Stored in every setUp, before a screen is built, because each test gets a new backend
        // whose lists these are.
        api().setJobList(app.getJSONArray("daftar_pekerjaan").toString());
        api().setIdentityList(app.getJSONArray("daftar_identitas").toString());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Taps the row of that name in the picker the field opens. */
    static void pick(EditText field, String name) {
        // The click opens the picker; the latest dialog is taken as that picker and cast to
        // AlertDialog.
        field.performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items are compared with equals against the name, so only an exact match is picked,
            // and the first match wins.
            if (adapter.getItem(i).equals(name)) {
                // The row comes from the adapter's getView, and the click goes to its itemView
                // child rather than through the ListView.
                adapter.getView(i, null, list).findViewById(R.id.itemView).performClick();
                return;
            }
        }
        // Reached when no row matches, so a missing entry fails the test at once.
        throw new AssertionError("no choice " + name);
    }

    private SignUp fillSignUp(String email, String password) {
        SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();
        signUp.fullNameInput.setText("Rina Wati");
        // The female choice is stored as gender "P", as the first test asserts.
        signUp.femaleRadio.setChecked(true);
        signUp.emailInput.setText(email);
        // The phone number, with its signs and spaces, is stored unchanged.
        signUp.phoneInput.setText("+62 (812) 555-01");
        signUp.passwordInput.setText(password);
        signUp.retypeInput.setText(password);
        return signUp;
    }

    /**
     * Counts users in the stub's data, to show that a refused attempt adds nobody.
     */
    private int userCount() throws Exception {
        return backend.list("users").length();
    }

    @Test
    public void simpleSignUpRegistersAUserWhoCanThenSignIn() throws Exception {
        // a password with regex signs: its identical retype must pass
        SignUp signUp = fillSignUp("rina@mail.example", "p.ss(w0rd+");
        assertEquals(signUp.getString(R.string.button_register), signUp.registerButton.getText().toString());
        // without an answer the filled form comes back with the error, to be sent again
        Stubs.offline();
        signUp.registerButton.performClick();
        Stubs.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(signUp.getString(R.string.warning_connection_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, signUp.container.getVisibility());
        assertEquals(View.GONE, signUp.loadingLayout.getVisibility());
        Stubs.online(backend);
        signUp.registerButton.performClick();

        assertEquals("Registration succeeded: sign in with rina@mail.example", awaitDialogMessage());
        // The form is cleared after a successful registration.
        assertEquals("", signUp.emailInput.getText().toString());
        JSONObject user = backend.find("users", "username", "rina@mail.example");
        assertEquals("Rina Wati", user.getString("nama"));
        assertEquals("P", user.getString("gender"));
        assertEquals("+62 (812) 555-01", user.getString("no_telepon"));

        SignIn signIn = SignInTest.signIn("rina@mail.example", "p.ss(w0rd+");
        assertEquals(IntroPage.class.getName(), awaitStarted(signIn).getComponent().getClassName());
        // The id of the new stub record is the one ApiClient saves on sign-in.
        assertEquals(user.getString("id_user"), api().getUserId());
    }

    @Test
    public void aTakenEmailIsRefusedWithTheServersMessage() throws Exception {
        int before = userCount();
        fillSignUp("Reader@mail.example", "another123").registerButton.performClick();
        assertEquals("The e-mail Reader@mail.example is already registered", awaitDialogMessage());
        assertEquals(before, userCount());
        // User "1" keeps the password "reader123", so the refused attempt changed nothing.
        assertEquals("reader123", backend.user("1").getString("password"));
    }

    /** SignUp for a registration type that needs more data, handing its form on to SignUpEx. */
    private SignUpEx openSignUpEx() {
        // With type id "2", the register button reads button_additional_data, and a click starts
        // SignUpEx instead of sending.
        api().setTypeId("2");
        SignUp signUp = fillSignUp("sari@mail.example", "sari12345");
        assertEquals(signUp.getString(R.string.button_additional_data), signUp.registerButton.getText().toString());
        signUp.registerButton.performClick();
        Intent intent = shadowOf(signUp).getNextStartedActivity();
        assertEquals(SignUpEx.class.getName(), intent.getComponent().getClassName());
        assertTrue(signUp.isFinishing());
        // SignUpEx is built with the very intent SignUp started, which is how the password entered
        // in SignUp reaches the record checked later.
        SignUpEx signUpEx = Robolectric.buildActivity(SignUpEx.class, intent).setup().get();
        pick(signUpEx.educationInput, "S1");
        pick(signUpEx.occupationInput, "Teacher");
        pick(signUpEx.idCardTypeInput, "KTP");
        signUpEx.idCardNumberInput.setText("3171000011112222");
        return signUpEx;
    }

    @Test
    public void signUpWithIdCardSendsTheFormAndTheResizedPhoto() throws Exception {
        SignUpEx signUpEx = openSignUpEx();
        // The storage permission is granted first, so tapping the image starts the pick intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        signUpEx.idCardImage.performClick();
        Intent pickIntent = shadowOf(signUpEx).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pickIntent.getAction());

        Uri photo = Uri.parse("content://media/external/images/media/7");
        // Delivering the picked content URI makes the screen keep a path ending in
        // ApiClient.IMAGE_FILE_NAME.
        shadowOf(signUpEx).receiveResult(pickIntent, Activity.RESULT_OK, new Intent().setData(photo));
        assertTrue(signUpEx.idCardImagePath.endsWith(app.util.ApiClient.IMAGE_FILE_NAME));

        // refused while the e-mail is taken: the server's message and the form again, to be sent once it is free
        JSONObject taken = new JSONObject().put("id_user", "90").put("username", "sari@mail.example");
        backend.list("users").put(taken);
        signUpEx.registerButton.performClick();
        Stubs.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("The e-mail sari@mail.example is already registered", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, signUpEx.mainLayout.getVisibility());
        assertEquals(View.GONE, signUpEx.loadingLayout.getVisibility());
        // Removing that record frees the e-mail, and the same screen is sent again without
        // refilling.
        backend.remove("users", taken);
        signUpEx.registerButton.performClick();
        assertEquals("Registration succeeded: sign in with sari@mail.example", awaitDialogMessage());
        JSONObject user = backend.find("users", "username", "sari@mail.example");
        assertEquals("S1", user.getString("pendidikan"));
        assertEquals("Teacher", user.getString("pekerjaan"));
        assertEquals("KTP", user.getString("jenis_identitas"));
        assertEquals("3171000011112222", user.getString("no_identitas"));
        assertEquals("sari12345", user.getString("password"));
        // The record's foto_identitas holds the key under which the stub kept the uploaded bytes.
        byte[] sent = backend.files.get(user.getString("foto_identitas"));
        // Robolectric's MediaStore hands over a 100x100 picture: sent as the JPEG the app made of it
        assertEquals(100, javax.imageio.ImageIO.read(new ByteArrayInputStream(sent)).getWidth());

        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        assertTrue(signUpEx.isFinishing());
    }

    @Test
    public void signUpWithIdCardWithoutAPhotoShowsTheWarningAndSendsNothing() throws Exception {
        int before = userCount();
        SignUpEx signUpEx = openSignUpEx();
        // Without a photo the warning appears at once, with no wait, because nothing is sent.
        signUpEx.registerButton.performClick();
        assertEquals(signUpEx.getString(R.string.warning_id_card), ShadowToast.getTextOfLatestToast());
        // Idling the main looper lets any posted work run before checking that no user was added.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(before, userCount());
        assertFalse(signUpEx.isFinishing());
        // The education field carries no error: the refusal concerns the photo alone.
        assertNull(signUpEx.educationInput.getError());
    }
}
