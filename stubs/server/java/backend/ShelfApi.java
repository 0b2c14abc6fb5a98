// Part of the backend stand-in (see Backend): borrowing, the profile check before reading, reading
// sessions and the bookshelf.
package backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

class ShelfApi {

    static void register(final Backend b) {
        // a copy leaves the stock until returnPinjam
        b.route("requestPinjam", true, req -> {
            JSONObject book = b.book(req.param("id_konten", ""));
            if (book == null) {
                return Backend.fail(404, "Book not found");
            }
            String me = req.user.getString("id_user");
            JSONObject app = b.data.getJSONObject("app");
            if (loan(b, me, book.getString("id_konten")) != null) {
                return Backend.fail(409, "This book is already on your shelf");
            }
            if (b.where("loans", "id_user", me).size() >= app.getInt("max_konten")) {
                return Backend.fail(403, "You can borrow at most " + app.getInt("max_konten") + " books at a time");
            }
            if (book.getInt("stok") <= 0) {
                return Backend.fail(410, "No copy of \"" + book.getString("judul") + "\" is left to borrow");
            }
            book.put("stok", book.getInt("stok") - 1);
            JSONObject loan = new JSONObject().put("id_pinjam", b.nextId("loan")).put("id_user", me)
                    .put("id_konten", book.getString("id_konten")).put("tgl_pinjam", LocalDate.now().toString())
                    .put("tgl_kembali", LocalDate.now().plusDays(app.getInt("max_hari")).toString());
            b.list("loans").put(loan);
            return Backend.ok().put("msg", "Borrowed until " + loan.getString("tgl_kembali")).put("id_pinjam", loan.getString("id_pinjam"))
                    .put("id_konten", loan.getString("id_konten")).put("tgl_kembali", loan.getString("tgl_kembali"));
        });

        // 200 with the first missing field as key and the user's record as data; 202 when nothing is missing
        b.route("checkProfile", true, req -> {
            String field = AccountApi.missingProfileField(req.user);
            return field == null ? Backend.fail(202, "Your profile is complete")
                    : Backend.ok().put("key", field).put("data", b.profile(req.user));
        });

        // a reading session; without a loan of the book it holds one copy of the stock until it ends
        b.route("requestBaca", true, req -> {
            JSONObject book = b.book(req.param("id_konten", ""));
            if (book == null) {
                return Backend.fail(404, "Book not found");
            }
            String me = req.user.getString("id_user");
            String id = book.getString("id_konten");
            int page = 0;
            for (JSONObject reading : readings(b, me, id)) {
                if (reading.getBoolean("open")) {
                    end(b, reading);
                }
                page = reading.getInt("page_index");
            }
            boolean takes = loan(b, me, id) == null;
            if (takes && book.getInt("stok") <= 0) {
                return Backend.fail(410, "No copy of \"" + book.getString("judul") + "\" is free to read now");
            }
            if (takes) {
                book.put("stok", book.getInt("stok") - 1);
            }
            JSONObject reading = new JSONObject().put("id_baca", b.nextId("reading")).put("id_user", me).put("id_konten", id)
                    .put("open", true).put("takes", takes).put("status", 1).put("page_index", page)
                    .put("tgl", Backend.now()).put("last_seen", Backend.now());
            b.list("readings").put(reading);
            req.user.put("jumlah_baca", req.user.optInt("jumlah_baca") + 1);
            return readingState(b, me, book, page).put("code", 200).put("msg", "OK").put("id_baca", reading.getString("id_baca"));
        });

        // opening a shelved book: valid 1 while the loan runs; an ended loan goes back to the stock and valid is 0
        b.route("cekMasaPinjam", true, req -> {
            JSONObject loan = loan(b, req.user.getString("id_user"), req.param("id_konten", ""));
            if (loan == null) {
                return Backend.ok().put("valid", 0).put("msg", "This book is no longer on your shelf");
            }
            long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(loan.getString("tgl_kembali")));
            if (days < 0) {
                b.remove("loans", loan);
                JSONObject book = b.book(loan.getString("id_konten"));
                book.put("stok", book.getInt("stok") + 1);
                return Backend.ok().put("valid", 0).put("msg", "The loan of \"" + book.getString("judul") + "\" has ended");
            }
            return Backend.ok().put("valid", 1).put("sisa_hari", days);
        });

        // the user's loans, in the keys BookshelfAdapter reads
        b.route("storeUserKonten", true, req -> {
            String me = req.user.getString("id_user");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject loan : b.where("loans", "id_user", me)) {
                JSONObject book = b.book(loan.getString("id_konten"));
                JSONObject data = CatalogApi.readerData(b, book);
                JSONObject annotation = ReaderApi.annotation(b, me, book.getString("id_konten"));
                JSONObject row = new JSONObject().put("id", book.getString("id_konten")).put("judul_buku", book.getString("judul"))
                        .put("nama_penulis", book.getString("penulis")).put("nama_penerbit", book.getString("penerbit"))
                        .put("cover", data.getString("cover_file")).put("filename", data.getString("nama_android_file"))
                        .put("url_anotasi", annotation == null ? "" : b.fileUrl(annotation.getString("file")))
                        .put("anotasi", annotation == null ? "0" : annotation.getString("file"))
                        .put("copyTextInfo", ReaderApi.copiesLeft(b, me, book))
                        .put("sisa_hari", ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(loan.getString("tgl_kembali"))));
                for (String key : new String[]{"id_pinjam", "tgl_pinjam", "tgl_kembali"}) {
                    row.put(key, loan.getString(key));
                }
                for (String key : new String[]{"isbn", "tahun_terbit", "halaman_romawi", "mla_style", "chicago_style",
                        "turabian_style", "apa_style", "harvard_style", "ieee_style"}) {
                    row.put(key, data.get(key));
                }
                for (String key : new String[]{"copyDaftarPustaka", "bacakan", "bahasa"}) {
                    row.put(key, book.get(key));
                }
                rows.add(row);
            }
            return Backend.paged(rows, req, false);
        });

        // the copy goes back to the stock; readers who marked the book as favourite hear when it is free again
        b.route("returnPinjam", true, req -> {
            JSONObject loan = b.find("loans", "id_pinjam", req.param("id_pinjam", ""));
            if (loan == null || !loan.getString("id_user").equals(req.user.getString("id_user"))) {
                return Backend.fail(404, "No such loan on your shelf");
            }
            b.remove("loans", loan);
            JSONObject book = b.book(loan.getString("id_konten"));
            book.put("stok", book.getInt("stok") + 1);
            if (book.getInt("stok") == 1) {
                for (JSONObject favorite : b.where("favorites", "id_konten", book.getString("id_konten"))) {
                    b.push(favorite.getString("id_user"), new JSONObject().put("type", "BROADCAST_CONTENT_DETAIL")
                            .put("title", book.getString("judul")).put("message", "A copy is free to borrow again")
                            .put("action_uri", "weldelin://content_detail?id=" + book.getString("id_konten")));
                }
            }
            return Backend.ok().put("msg", "\"" + book.getString("judul") + "\" was returned");
        });
    }

    /** The Reader's "result" for the user's book opened at page: annotation file, copy quotas, read-aloud, language. */
    static JSONObject readingState(Backend b, String me, JSONObject book, int page) throws JSONException {
        JSONObject annotation = ReaderApi.annotation(b, me, book.getString("id_konten"));
        return new JSONObject().put("page_index", page)
                .put("file_anotasi", annotation == null ? "" : b.fileUrl(annotation.getString("file")))
                .put("nama_anotasi", annotation == null ? "0" : annotation.getString("file"))
                .put("copyDaftarPustaka", book.getInt("copyDaftarPustaka")).put("copyTextInfo", ReaderApi.copiesLeft(b, me, book))
                .put("bacakan", book.getInt("bacakan")).put("bahasa", book.getString("bahasa"));
    }

    static JSONObject loan(Backend b, String idUser, String idKonten) throws JSONException {
        for (JSONObject loan : b.where("loans", "id_user", idUser)) {
            if (loan.getString("id_konten").equals(idKonten)) {
                return loan;
            }
        }
        return null;
    }

    /** The user's reading sessions of the book, oldest first. */
    static List<JSONObject> readings(Backend b, String idUser, String idKonten) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject reading : b.where("readings", "id_user", idUser)) {
            if (reading.getString("id_konten").equals(idKonten)) {
                found.add(reading);
            }
        }
        return found;
    }

    /** Ends a reading session; a copy it held goes back to the stock. */
    static void end(Backend b, JSONObject reading) throws JSONException {
        reading.put("open", false).put("status", 0);
        if (reading.getBoolean("takes")) {
            JSONObject book = b.book(reading.getString("id_konten"));
            book.put("stok", book.getInt("stok") + 1);
        }
    }
}
