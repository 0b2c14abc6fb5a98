// Part of the backend stand-in (see Backend): discussions of a book among its readers, reading partners
// added by QR code, their books, the user's copied passages and reading history.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class DiscussionApi {

    static void register(final Backend b) {
        // the other users who are reading the book or hold a loan of it
        b.route("findReaders", true, req -> {
            String me = req.user.getString("id_user");
            String id = req.param("id_konten", "");
            JSONArray rows = new JSONArray();
            for (JSONObject user : b.where("users", null, null)) {
                String other = user.getString("id_user");
                boolean reading = ShelfApi.loan(b, other, id) != null;
                for (JSONObject session : ShelfApi.readings(b, other, id)) {
                    reading |= session.getBoolean("open");
                }
                if (reading && !other.equals(me)) {
                    rows.put(new JSONObject().put("id_user", other).put("id_friend", other).put("nama", user.getString("nama"))
                            .put("url", b.photo(user)).put("qr", user.getString("qr")).put("gender", user.getString("gender"))
                            .put("aplikasi", b.data.getJSONObject("mitra").getString("nama_mitra")).put("selected", "0"));
                }
            }
            return Backend.ok().put("count", rows.length()).put("data", rows);
        });

        // JSON {id_konten, message, data: [rows of findReaders]}: a new discussion, the invitation pushed to each reader
        b.route("sendDiscussionInvitation", true, req -> {
            JSONObject book = b.book(req.param("id_konten", ""));
            JSONArray invited = req.json == null ? null : req.json.optJSONArray("data");
            if (book == null || invited == null || invited.length() == 0 || req.param("message", "").trim().isEmpty()) {
                return Backend.fail(400, "A book, a message and at least one reader are needed");
            }
            String me = req.user.getString("id_user");
            JSONObject discussion = new JSONObject().put("id_session", b.nextId("discussion")).put("id_konten", book.getString("id_konten"))
                    .put("nama", book.getString("judul")).put("members", new JSONArray().put(me))
                    .put("invited", new JSONArray()).put("messages", new JSONArray());
            for (int i = 0; i < invited.length(); i++) {
                JSONObject user = b.user(invited.getJSONObject(i).optString("id_user", invited.getJSONObject(i).optString("id_friend")));
                if (user == null || user == req.user) {
                    return Backend.fail(400, "Unknown reader in the invitation");
                }
                discussion.getJSONArray("invited").put(user.getString("id_user"));
            }
            b.list("discussions").put(discussion);
            for (String id : strings(discussion.getJSONArray("invited"))) {
                b.push(id, new JSONObject().put("type", "BROADCAST_NEW_DISCUSSION").put("id_session", discussion.getString("id_session"))
                        .put("sender", req.user.getString("nama")).put("fullname", req.user.getString("nama"))
                        .put("sender_image", b.photo(req.user)).put("title", book.getString("judul"))
                        .put("message", req.param("message").trim()).put("id_content", book.getString("id_konten")));
            }
            return Backend.ok().put("session", discussion.getString("id_session"));
        });

        b.route("acceptDiscussionInvitation", true, req -> {
            JSONObject discussion = b.find("discussions", "id_session", req.param("id_session", ""));
            String me = req.user.getString("id_user");
            if (discussion == null || !strings(discussion.getJSONArray("invited")).contains(me)) {
                return Backend.fail(404, "No invitation to this discussion");
            }
            move(discussion.getJSONArray("invited"), null, me);
            tell(b, discussion, me, new JSONObject().put("type", "BROADCAST_ACCEPT_DISCUSSION")
                    .put("message", req.user.getString("nama") + " joined the discussion"));
            move(null, discussion.getJSONArray("members"), me);
            return Backend.ok().put("msg", "You joined the discussion");
        });

        // rows: id_session, nama, image_url, member
        b.route("discussionList", true, req -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject discussion : b.where("discussions", "id_konten", req.param("id_konten", ""))) {
                if (strings(discussion.getJSONArray("members")).contains(req.user.getString("id_user"))) {
                    rows.add(new JSONObject().put("id_session", discussion.getString("id_session")).put("nama", discussion.getString("nama"))
                            .put("image_url", b.png("cover-" + discussion.getString("id_konten") + ".png"))
                            .put("member", String.valueOf(discussion.getJSONArray("members").length())));
                }
            }
            return Backend.paged(rows, req, false);
        });

        // JSON {id, id_session, sender_id, sender_name, id_content, message: {text}}: kept and pushed to the other members
        b.route("sendDiscussionMessage", true, req -> {
            JSONObject discussion = member(b, req);
            if (discussion == null) {
                return Backend.fail(403, "You are not in this discussion");
            }
            String raw = req.param("message", "");
            String text = raw.startsWith("{") ? new JSONObject(raw).optString("text") : raw;
            if (text.trim().isEmpty()) {
                return Backend.fail(400, "Empty message");
            }
            String name = req.param("sender_name", req.user.getString("nama"));
            discussion.getJSONArray("messages").put(new JSONObject().put("id", req.param("id", "")).put("sender_id", req.user.getString("id_user"))
                    .put("sender_name", name).put("message", text).put("tgl", Backend.now()));
            tell(b, discussion, req.user.getString("id_user"), new JSONObject().put("type", "BROADCAST_INCOMING_MSG")
                    .put("sender_id", req.user.getString("id_user")).put("sender_name", name).put("message", text)
                    .put("id_content", discussion.getString("id_konten")));
            return Backend.ok().put("id", req.param("id", ""));
        });

        b.route("exitDiscussion", true, req -> {
            JSONObject discussion = member(b, req);
            if (discussion == null) {
                return Backend.fail(403, "You are not in this discussion");
            }
            move(discussion.getJSONArray("members"), null, req.user.getString("id_user"));
            tell(b, discussion, req.user.getString("id_user"), new JSONObject().put("type", "BROADCAST_EXIT_DISCUSSION")
                    .put("message", req.param("name", req.user.getString("nama")) + " left the discussion"));
            return Backend.ok().put("msg", "You left the discussion");
        });

        // qr: the scanned code of another user; partners both ways
        b.route("addFriendList", true, req -> {
            JSONObject friend = b.find("users", "qr", req.param("qr", "").trim());
            String me = req.user.getString("id_user");
            if (friend == null || friend == req.user) {
                return Backend.fail(404, "This QR code belongs to no other reader");
            }
            if (friends(b, me, friend.getString("id_user"))) {
                return Backend.fail(409, friend.getString("nama") + " is already your reading partner");
            }
            b.list("friends").put(new JSONObject().put("id_user", me).put("id_friend", friend.getString("id_user")))
                    .put(new JSONObject().put("id_user", friend.getString("id_user")).put("id_friend", me));
            b.push(friend.getString("id_user"), new JSONObject().put("type", "BROADCAST_ADD_QR").put("qr", req.user.getString("qr")));
            return Backend.ok().put("msg", friend.getString("nama") + " is now your reading partner");
        });

        // the partner's profile and the books on their shelf and in their reading history
        b.route("friendBooks", true, req -> {
            JSONObject friend = b.user(req.param("id_friend", ""));
            if (friend == null || !friends(b, req.user.getString("id_user"), friend.getString("id_user"))) {
                return Backend.fail(403, "Not your reading partner");
            }
            Map<String, JSONObject> books = new LinkedHashMap<>();
            for (String list : new String[]{"loans", "readings"}) {
                for (JSONObject item : b.where(list, "id_user", friend.getString("id_user"))) {
                    books.put(item.getString("id_konten"), b.bookRow(b.book(item.getString("id_konten"))));
                }
            }
            return Backend.paged(new ArrayList<>(books.values()), req, false).put("profile", new JSONObject()
                    .put("nama", friend.getString("nama")).put("username", friend.getString("username")).put("photo", b.photo(friend)));
        });

        // per book: the book's fields and quotes [{text, page, tgl}]
        b.route("getCopyTextInfo", true, req -> {
            Map<String, JSONObject> books = new LinkedHashMap<>();
            for (JSONObject quote : b.where("quotes", "id_user", req.user.getString("id_user"))) {
                JSONObject row = books.get(quote.getString("id_konten"));
                if (row == null) {
                    books.put(quote.getString("id_konten"), row = b.bookRow(b.book(quote.getString("id_konten"))).put("quotes", new JSONArray()));
                }
                row.getJSONArray("quotes").put(new JSONObject().put("text", quote.getString("text"))
                        .put("page", quote.getString("page")).put("tgl", quote.getString("tgl")));
            }
            return Backend.paged(new ArrayList<>(books.values()), req, true);
        });

        // the books the user opened, latest first
        b.route("listLastRead", true, req -> {
            Map<String, JSONObject> books = new LinkedHashMap<>();
            List<JSONObject> readings = b.where("readings", "id_user", req.user.getString("id_user"));
            for (int i = readings.size() - 1; i >= 0; i--) {
                String id = readings.get(i).getString("id_konten");
                if (!books.containsKey(id)) {
                    books.put(id, b.bookRow(b.book(id)).put("tgl_baca", readings.get(i).getString("tgl")));
                }
            }
            return Backend.paged(new ArrayList<>(books.values()), req, true);
        });
    }

    static boolean friends(Backend b, String idUser, String idFriend) throws JSONException {
        for (JSONObject friendship : b.where("friends", "id_user", idUser)) {
            if (friendship.getString("id_friend").equals(idFriend)) {
                return true;
            }
        }
        return false;
    }

    /** The discussion named by id_session when the user is a member, or null. */
    static JSONObject member(Backend b, Backend.Req req) throws JSONException {
        JSONObject discussion = b.find("discussions", "id_session", req.param("id_session", ""));
        return discussion != null && strings(discussion.getJSONArray("members")).contains(req.user.getString("id_user")) ? discussion : null;
    }

    /** Pushes the message, with the discussion's id_session, to every member but one. */
    static void tell(Backend b, JSONObject discussion, String except, JSONObject message) throws JSONException {
        message.put("id_session", discussion.getString("id_session"));
        for (String id : strings(discussion.getJSONArray("members"))) {
            if (!id.equals(except)) {
                b.push(id, new JSONObject(message.toString()));
            }
        }
    }

    static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    /** Takes the id out of one array and/or adds it to another. */
    static void move(JSONArray from, JSONArray to, String id) throws JSONException {
        for (int i = from == null ? -1 : from.length() - 1; i >= 0; i--) {
            if (from.getString(i).equals(id)) {
                from.remove(i);
            }
        }
        if (to != null) {
            to.put(id);
        }
    }
}
