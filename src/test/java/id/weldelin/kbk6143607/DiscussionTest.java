/*
 * Tests group discussions about book 101 in the Reader between users 1 and 3, using ReaderTest
 * helpers to open the reader, use its drawer, find rows and click dialog buttons. Calls made as
 * user 3 are wrapped in Stubs.signIn switches, and each helper signs user 1 back in before the app
 * acts, so the app runs as the user the test means. Pushes reach the app only when a test calls
 * Stubs.deliverPushes, and takePushes reads what a user was sent; discussion clears the backend's
 * outbox so later checks see only new pushes.
 */
package id.weldelin.kbk6143607;

import static id.weldelin.kbk6143607.ReaderTest.app;
import static id.weldelin.kbk6143607.ReaderTest.call;
import static id.weldelin.kbk6143607.ReaderTest.click;
import static id.weldelin.kbk6143607.ReaderTest.dialog;
import static id.weldelin.kbk6143607.ReaderTest.drawer;
import static id.weldelin.kbk6143607.ReaderTest.fromDetail;
import static id.weldelin.kbk6143607.ReaderTest.open;
import static id.weldelin.kbk6143607.ReaderTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.util.ApiClient;
import backend.Backend;
import id.weldelin.kbk6143607.utils.ChatService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DiscussionTest {
    Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = ReaderTest.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    static JSONObject postJson(String endpoint, JSONObject body) throws Exception {
        // Posts the body as the app's ApiClient encodes it and returns the parsed answer.
        return ReaderTest.post(endpoint, ApiClient.getInstance(app).toRequestBody(body));
    }

    /** User 1 invites user 3 to a discussion of book 101; the session's id. */
    static String invite(String message) throws Exception {
        // Only user 3 is invited; the answer's session field is the new discussion's id.
        return postJson("sendDiscussionInvitation", new JSONObject().put("id_konten", "101").put("message", message)
                .put("data", new JSONArray().put(new JSONObject().put("id_user", "3")))).getString("session");
    }

    /** User 3 writes to the discussion; user 1's phone gets the push. */
    void partnerSays(JSONObject discussion, String text) throws Exception {
        Stubs.signIn(backend, "3");
        postJson("sendDiscussionMessage", new JSONObject().put("id_session", discussion.getString("id_session")).put("message", text));
        // Switching back to user 1 before delivering makes the push reach user 1's app.
        Stubs.signIn(backend, "1");
        Stubs.deliverPushes(backend, "1");
    }

    /** User 3 reads the book too; user 1's reader lists the readers found. */
    Reader findReaders() throws Exception {
        Stubs.signIn(backend, "3");
        // User 3 starting a reading of book 101 is what makes them a reader user 1 can find.
        call("requestBaca", "id_konten", "101");
        Stubs.signIn(backend, "1");
        Reader reader = open(fromDetail("101"));
        drawer(reader, R.id.nav_find_user);
        assertEquals(View.VISIBLE, reader.findReaderLayout.getVisibility());
        Stubs.await(() -> {
            // Each check advances the main looper by 500 ms, so delayed tasks of the reader search
            // run before the chooser is looked at.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return reader.readerChooserLayout.getVisibility() == View.VISIBLE;
        });
        return reader;
    }

    /** A discussion of book 101 that user 1 opened and user 3 joined; no pushes left. */
    JSONObject discussion() throws Exception {
        String session = invite("Chapter one?");
        Stubs.signIn(backend, "3");
        // User 3 accepts, so the discussion has both members.
        call("acceptDiscussionInvitation", "id_session", session);
        Stubs.signIn(backend, "1");
        // Clearing the outbox drops the invitation and acceptance pushes.
        backend.outbox.clear();
        return backend.find("discussions", "id_session", session);
    }

    /** User 1's reader with the discussion picked from the drawer's list. */
    Reader rejoin() throws Exception {
        Reader reader = open(fromDetail("101"));
        drawer(reader, R.id.nav_chat_group);
        Stubs.await(() -> reader.discussionList.size() == 1);
        // The row is clicked through its container view.
        row(reader.discussionListView, 0).findViewById(R.id.container).performClick();
        return reader;
    }

    @Test
    public void invitesThePickedReadersToANewDiscussion() throws Exception {
        Reader reader = findReaders();
        assertEquals("Citra Dewi", reader.readersList.get(0).get("nama"));
        // Picks the first reader found.
        row(reader.finderRecyclerView, 0).findViewById(R.id.actionView).performClick();
        reader.inviteButton.performClick();
        Dialog invitation = dialog();
        ((EditText) invitation.findViewById(R.id.message)).setText("Shall we talk about chapter one?");
        click(invitation, R.id.btnSend);
        // Sending the invitation opens the discussion view.
        Stubs.await(() -> reader.discussionLayout.getVisibility() == View.VISIBLE);

        JSONObject discussion = backend.find("discussions", "id_session", reader.discussionSessionId);
        assertEquals("[\"3\"]", discussion.getJSONArray("invited").toString());
        assertEquals(reader.getString(R.string.discussion_start), reader.chatMessages.get(0).get("message"));
        assertEquals("Shall we talk about chapter one?", backend.takePushes("3").get(0).getString("message"));
        // Opening the discussion starts a service for its session.
        assertEquals(reader.discussionSessionId, shadowOf(reader).getNextStartedService().getStringExtra("id_session"));
    }

    @Test
    public void anInvitationNeedsAPickedReaderAndAMessage() throws Exception {
        Reader reader = findReaders();
        // With no reader picked, the invite is refused with a toast.
        reader.inviteButton.performClick();
        assertEquals(reader.getString(R.string.warning_invitation_discussion), ShadowToast.getTextOfLatestToast());

        reader.selectAllCheckBox.setChecked(true);
        reader.inviteButton.performClick();
        Dialog invitation = dialog();
        ((EditText) invitation.findViewById(R.id.message)).setText("  \n ");
        // A message of only spaces and a newline counts as empty: the dialog stays open with an
        // error, and nothing reaches the backend.
        click(invitation, R.id.btnSend);
        assertTrue(invitation.isShowing());
        assertEquals(reader.getString(R.string.validate_invitation_message), ((EditText) invitation.findViewById(R.id.message)).getError().toString());
        assertEquals(0, backend.list("discussions").length());
    }

    @Test
    public void theInvitedReaderAcceptsAndJoins() throws Exception {
        String session = invite("Join me");
        Stubs.signIn(backend, "3");
        Reader reader = open(fromDetail("101"));
        // The delivered invitation push opens the invitation dialog with the inviter's name and
        // message.
        Stubs.deliverPushes(backend, "3");
        Dialog invitation = dialog();
        assertEquals("Ayu Lestari", ((TextView) invitation.findViewById(R.id.fullname)).getText().toString());
        assertEquals("Join me", ((TextView) invitation.findViewById(R.id.message)).getText().toString());
        click(invitation, R.id.btnAccept);
        Stubs.await(() -> reader.discussionLayout.getVisibility() == View.VISIBLE);
        assertEquals(session, reader.discussionSessionId);
        assertEquals(reader.getString(R.string.you_join_discussion), reader.chatMessages.get(0).get("message"));
        // Members are stored in join order, the inviter first.
        assertEquals("[\"1\",\"3\"]", backend.find("discussions", "id_session", session).getJSONArray("members").toString());
        // The inviter is told of the acceptance by a push.
        assertEquals("BROADCAST_ACCEPT_DISCUSSION", backend.takePushes("1").get(0).getString("type"));
    }

    @Test
    public void rejoinsADiscussionFromTheListWithItsUnreadMessages() throws Exception {
        JSONObject discussion = discussion();
        partnerSays(discussion, "Hello Ayu");
        Reader reader = open(fromDetail("101"));
        // The partner's unseen message shows as an unread count both on the reader and on the
        // discussion's row.
        assertEquals("1", reader.unreadMessageView.getText().toString());
        drawer(reader, R.id.nav_chat_group);
        Stubs.await(() -> reader.discussionList.size() == 1);
        View item = row(reader.discussionListView, 0);
        assertEquals("1", ((TextView) item.findViewById(R.id.unreadTotal)).getText().toString());
        item.findViewById(R.id.container).performClick();
        assertEquals(View.VISIBLE, reader.discussionLayout.getVisibility());
        assertEquals("Hello Ayu", reader.chatMessages.get(0).get("message"));
        assertEquals("1", reader.chatMessages.get(0).get("message_type"));
        assertEquals(discussion.getString("id_session"), shadowOf(reader).getNextStartedService().getStringExtra("id_session"));
    }

    @Test
    public void sendsThroughChatServiceAndShowsIncomingMessages() throws Exception {
        JSONObject discussion = discussion();
        Reader reader = rejoin();
        reader.chatMessageInput.setText("I liked the lantern");
        reader.chatSendButton.performClick();
        // A sent message shows in the chat at once, before the service sends it.
        assertEquals("I liked the lantern", reader.chatMessages.get(0).get("message"));
        Intent started = shadowOf(reader).getNextStartedService();
        // ChatService is built from the intent the reader started and run by hand, as Robolectric
        // does not run started services on its own.
        ServiceController<ChatService> service = Robolectric.buildService(ChatService.class, started).create().startCommand(0, 1);
        Stubs.await(() -> discussion.optJSONArray("messages").length() == 1);
        assertEquals("I liked the lantern", discussion.getJSONArray("messages").getJSONObject(0).getString("message"));
        // The pending queue for the session emptying means the send has finished.
        Stubs.await(() -> ApiClient.getInstance(app).getPendingMessages(new String[]{discussion.optString("id_session"), "1"}).isEmpty());
        // started again, the service polls on one thread, and a restart gets the session back
        Thread first = service.get().pollingThread;
        // Starting the service again answers START_REDELIVER_INTENT and ends the first polling
        // thread, so only one thread polls at a time.
        assertEquals(Service.START_REDELIVER_INTENT, service.get().onStartCommand(started, 0, 2));
        Stubs.await(() -> !first.isAlive());
        // the message went out once, though the service polled on
        assertEquals(1, discussion.getJSONArray("messages").length());
        service.destroy();

        partnerSays(discussion, "Me too");
        Stubs.await(() -> reader.chatMessages.size() == 2);
        assertEquals("Me too", reader.chatMessages.get(1).get("message"));
        // With the discussion open the reply counts as read, so no unread messages remain.
        assertEquals(0, ApiClient.getInstance(app).countUnreadMessages(new String[]{"0", "101", "1"}));
    }

    @Test
    public void leavesTheDiscussionAndTheOthersAreTold() throws Exception {
        JSONObject discussion = discussion();
        Reader reader = rejoin();
        reader.exitGroupButton.performClick();
        // Leaving asks for confirmation first.
        click(dialog(), R.id.btnOK);
        Stubs.await(() -> reader.discussionLayout.getVisibility() == View.GONE);
        // Only user 3 remains a member, and user 3 is told by push.
        assertEquals("[\"3\"]", discussion.getJSONArray("members").toString());
        assertEquals("Ayu Lestari left the discussion", backend.takePushes("3").get(0).getString("message"));
        // discussionListLoaded is reset, so the drawer's list will be loaded again.
        assertFalse(reader.discussionListLoaded);
    }
}
