// Part of the backend stand-in (see Backend): the home screen's data, news, profile, push token and inbox.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

class HomeApi {

    static void register(final Backend b) {
        b.seed("seed-home.json");

        // banners, the most active readers, the catalogue menu and the home sections with their books
        b.route("initialData", true, req -> {
            JSONArray banners = new JSONArray();
            for (JSONObject banner : b.where("banners", null, null)) {
                banners.put(new JSONObject().put("url_banner", b.png("banner-" + banner.getString("id") + ".png"))
                        .put("url_link", banner.getString("url_link")));
            }
            List<JSONObject> users = b.where("users", null, null);
            users.sort((x, y) -> y.optInt("jumlah_baca") - x.optInt("jumlah_baca"));
            JSONArray readers = new JSONArray();
            for (JSONObject user : users.subList(0, Math.min(10, users.size()))) {
                if (user.optInt("jumlah_baca") > 0) {
                    readers.put(new JSONObject().put("id_user", user.getString("id_user")).put("nama", user.getString("nama"))
                            .put("url_foto", b.photo(user)).put("jumlah_baca", String.valueOf(user.optInt("jumlah_baca"))));
                }
            }
            JSONArray sections = new JSONArray();
            for (JSONObject section : b.where("homepage", null, null)) {
                JSONArray rows = new JSONArray();
                JSONArray ids = section.getJSONArray("books");
                for (int i = 0; i < ids.length(); i++) {
                    rows.put(b.bookRow(b.book(ids.getString(i))));
                }
                sections.put(new JSONObject().put("id", section.getString("id"))
                        .put("judul_section", section.getString("judul_section")).put("total", rows.length()).put("rows", rows));
            }
            return Backend.ok().put("banner", new JSONObject().put("total", banners.length()).put("data", banners))
                    .put("top_reader", new JSONObject().put("total", readers.length()).put("data", readers))
                    .put("menu", CatalogApi.menu(b))
                    .put("homepage", new JSONObject().put("total", sections.length()).put("data", sections));
        });

        // rows: id, title, tgl, nama, news (HTML), pic_header
        b.route("news", true, req -> {
            List<JSONObject> rows = b.where("news", null, null);
            for (JSONObject news : rows) {
                news.put("pic_header", b.png("news-" + news.getString("id") + ".png"));
            }
            return Backend.paged(rows, req, false);
        });

        b.route("userProfile", true, req -> {
            String me = req.user.getString("id_user");
            JSONObject data = b.profile(req.user).put("jumlah_pinjam", b.where("loans", "id_user", me).size())
                    .put("jumlah_teman", b.where("friends", "id_user", me).size())
                    .put("jumlah_kutipan", b.where("quotes", "id_user", me).size());
            return Backend.ok().put("data", data);
        });

        b.route("updateFirebaseToken", true, req -> {
            if (req.param("token", "").isEmpty()) {
                return Backend.fail(400, "No token");
            }
            req.user.put("firebase_token", req.param("token"));
            return Backend.ok().put("msg", "Push token saved");
        });

        // rows: id, judul, tgl, isi; newest first
        b.route("mitraInbox", true, req -> {
            List<JSONObject> rows = b.where("inbox", null, null);
            rows.sort((x, y) -> y.optString("tgl").compareTo(x.optString("tgl")));
            return Backend.paged(rows, req, false);
        });
    }
}
