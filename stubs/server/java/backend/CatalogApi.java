// Part of the backend stand-in (see Backend): the catalogue, search, book detail, share link, favourites
// and book requests.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

class CatalogApi {

    static void register(final Backend b) {
        b.seed("seed-catalog.json");

        b.route("menu", true, req -> Backend.ok().put("data_departemen", menu(b).getJSONArray("data_departemen")));

        b.route("listContentCategory", true, req -> Backend.paged(rows(b, "id_kategori", req.param("id_kategori", "")), req, true));

        b.route("listContentSubCategory", true, req ->
                Backend.paged(rows(b, "id_sub_kategori", req.param("id_sub_kategori", "")), req, true));

        b.route("listHomepageDetail", true, req -> {
            JSONObject section = b.find("homepage", "id", req.param("id_homepage", ""));
            if (section == null) {
                return Backend.fail(404, "No such section");
            }
            List<JSONObject> rows = new ArrayList<>();
            for (int i = 0; i < section.getJSONArray("books").length(); i++) {
                rows.add(b.bookRow(b.book(section.getJSONArray("books").getString(i))));
            }
            return Backend.paged(rows, req, true);
        });

        // titles and authors that contain the keyword
        b.route("searching", true, req -> {
            String keyword = req.param("keyword", "").trim().toLowerCase(Locale.ROOT);
            if (keyword.isEmpty()) {
                return Backend.fail(400, "Type a keyword");
            }
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject book : b.where("books", null, null)) {
                if ((book.getString("judul") + " " + book.getString("penulis")).toLowerCase(Locale.ROOT).contains(keyword)) {
                    rows.add(b.bookRow(book));
                }
            }
            return Backend.paged(rows, req, true).put("keyword", keyword);
        });

        // sentences of the text of the books on the user's shelf that contain the keyword, with their page
        // (0-based, a page per text block) and the Reader's "data" and "result" for opening the book there
        b.route("searchingKalimat", true, req -> {
            String keyword = req.param("keyword", "").trim().toLowerCase(Locale.ROOT);
            if (keyword.isEmpty()) {
                return Backend.fail(400, "Type a keyword");
            }
            String me = req.user.getString("id_user");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject loan : b.where("loans", "id_user", me)) {
                JSONObject book = b.book(loan.getString("id_konten"));
                JSONArray pages = book.getJSONArray("teks");
                for (int page = 0; page < pages.length(); page++) {
                    for (String sentence : pages.getString(page).split("(?<=[.!?])\\s+")) {
                        if (sentence.toLowerCase(Locale.ROOT).contains(keyword)) {
                            rows.add(new JSONObject().put("id_konten", book.getString("id_konten")).put("judul", book.getString("judul"))
                                    .put("kalimat", sentence).put("page_idx", page).put("data", readerData(b, book))
                                    .put("result", ShelfApi.readingState(b, me, book, page)));
                        }
                    }
                }
            }
            return Backend.paged(rows, req, true).put("keyword", keyword);
        });

        b.route("detailKonten", true, req -> {
            JSONObject book = b.book(req.param("id_konten", ""));
            if (book == null) {
                return Backend.fail(404, "Book not found");
            }
            String me = req.user.getString("id_user");
            JSONObject data = readerData(b, book).put("sinopsis", book.getString("sinopsis"))
                    .put("favorite", favorite(b, me, book.getString("id_konten")) == null ? "0" : "1");
            JSONArray related = new JSONArray();
            for (JSONObject other : b.where("books", "id_kategori", book.getString("id_kategori"))) {
                if (other != book) {
                    related.put(b.bookRow(other));
                }
            }
            JSONArray donors = new JSONArray();
            JSONArray given = book.getJSONArray("donatur");
            for (int i = 0; i < given.length(); i++) {
                JSONObject donor = given.getJSONObject(i);
                JSONObject user = donor.has("id_user") ? b.user(donor.getString("id_user")) : null;
                donors.put(new JSONObject().put("nama", donor.getString("nama")).put("qty", String.valueOf(donor.getInt("qty")))
                        .put("photo", user == null ? "0" : "1").put("url_photo", user == null ? "" : b.photo(user)));
            }
            return Backend.ok().put("data", data).put("related_book", related).put("donatur", donors);
        });

        // params = "id_konten=<id>"; the token opens the landing page of the shared book
        b.route("createLink", true, req -> {
            JSONObject book = b.book(req.param("params", "").replaceFirst("^id_konten=", ""));
            if (book == null) {
                return Backend.fail(404, "Book not found");
            }
            String token = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            b.list("links").put(new JSONObject().put("token", token).put("id_konten", book.getString("id_konten"))
                    .put("id_user", req.user.getString("id_user")).put("tgl", Backend.now()));
            return Backend.ok().put("token", token);
        });

        // turns the user's favourite on or off
        b.route("submitFavorite", true, req -> {
            String me = req.user.getString("id_user");
            String id = req.param("id_konten", "");
            if (b.book(id) == null) {
                return Backend.fail(404, "Book not found");
            }
            JSONObject favorite = favorite(b, me, id);
            if (favorite != null) {
                b.remove("favorites", favorite);
            } else {
                b.list("favorites").put(new JSONObject().put("id_user", me).put("id_konten", id));
            }
            return Backend.ok().put("favorite", favorite == null ? "1" : "0");
        });

        // a book the library lacks; when the donation catalogue has it, the user is told by push
        b.route("submitBookRequest", true, req -> {
            String title = req.param("judul", "").trim();
            if (title.isEmpty()) {
                return Backend.fail(400, "The title is required");
            }
            JSONObject request = new JSONObject().put("id_user", req.user.getString("id_user")).put("tgl", Backend.now());
            for (String key : new String[]{"judul", "penulis", "penerbit", "tahun", "isbn"}) {
                request.put(key, req.param(key, "").trim());
            }
            b.list("book_requests").put(request);
            for (JSONObject offer : b.where("donation_books", null, null)) {
                if (offer.getString("judul").equalsIgnoreCase(title)) {
                    b.push(req.user.getString("id_user"), new JSONObject().put("type", "BROADCAST_DONATION_CONTENT")
                            .put("title", offer.getString("judul")).put("message", "The book you asked for can be donated")
                            .put("action_uri", "weldelin://donation_detail?id=" + offer.getString("id_konten")));
                }
            }
            return Backend.ok().put("msg", "Thank you, your request for \"" + title + "\" was received");
        });
    }

    /** data_departemen, each with data_kategori, each with data_sub_kategori. */
    static JSONObject menu(Backend b) throws JSONException {
        JSONArray departments = new JSONArray();
        for (JSONObject department : b.where("departments", null, null)) {
            JSONArray categories = new JSONArray();
            for (JSONObject category : b.where("categories", "id_departemen", department.getString("id_departemen"))) {
                categories.put(new JSONObject(category.toString()).put("data_sub_kategori",
                        new JSONArray(b.where("sub_categories", "id_kategori", category.getString("id_kategori")))));
            }
            departments.put(new JSONObject(department.toString()).put("data_kategori", categories));
        }
        return new JSONObject().put("data_departemen", departments);
    }

    static List<JSONObject> rows(Backend b, String field, String value) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject book : b.where("books", field, value)) {
            rows.add(b.bookRow(book));
        }
        return rows;
    }

    static JSONObject favorite(Backend b, String idUser, String idKonten) throws JSONException {
        for (JSONObject favorite : b.where("favorites", "id_user", idUser)) {
            if (favorite.getString("id_konten").equals(idKonten)) {
                return favorite;
            }
        }
        return null;
    }

    /** The book as the Reader's "data" extra holds it (ids, file name, roman pages, citation styles). */
    static JSONObject readerData(Backend b, JSONObject book) throws JSONException {
        String[] name = book.getString("penulis").split(" ");
        String last = name[name.length - 1];
        String first = String.join(" ", java.util.Arrays.copyOf(name, name.length - 1));
        String inverted = first.isEmpty() ? last : last + ", " + first;
        String title = "<i>" + book.getString("judul") + "</i>";
        String publisher = book.getString("penerbit");
        String year = book.getString("tahun_terbit");
        return b.bookRow(book).put("id", book.getString("id_konten")).put("halaman_romawi", book.getInt("halaman_romawi"))
                .put("nama_android_file", "book-" + book.getString("id_konten") + ".pdf")
                .put("mla_style", inverted + ". " + title + ". " + publisher + ", " + year + ".")
                .put("chicago_style", inverted + ". " + year + ". " + title + ". " + publisher + ".")
                .put("turabian_style", inverted + ". " + title + ". " + publisher + ", " + year + ".")
                .put("apa_style", last + ", " + name[0].charAt(0) + ". (" + year + "). " + title + ". " + publisher + ".")
                .put("harvard_style", inverted + " (" + year + ") " + title + ". " + publisher + ".")
                .put("ieee_style", name[0].charAt(0) + ". " + last + ", " + title + ". " + publisher + ", " + year + ".");
    }
}
