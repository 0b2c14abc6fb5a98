// Part of the backend stand-in (see Backend): the reader's endpoints: the book's PDF, reading partners,
// shared and saved annotations, the copy quota and the reading session's status and end.
package backend;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class ReaderApi {

    static void register(final Backend b) {
        // requestKonten/<id>: the book as a PDF, for a reader who holds a loan or an open reading session of it
        b.routePrefix("requestKonten", true, req -> {
            JSONObject book = b.book(req.rest);
            String me = req.user.getString("id_user");
            if (book == null) {
                return new Backend.Raw("Book not found".getBytes(StandardCharsets.UTF_8), "text/plain", 404);
            }
            boolean reading = false;
            for (JSONObject session : ShelfApi.readings(b, me, req.rest)) {
                reading |= session.getBoolean("open");
            }
            if (!reading && ShelfApi.loan(b, me, req.rest) == null) {
                return new Backend.Raw("Borrow or open the book first".getBytes(StandardCharsets.UTF_8), "text/plain", 403);
            }
            return new Backend.Raw(pdf(book), "application/pdf");
        });

        // rows: id_friend, nama, username, url, qr, gender, aplikasi; qr: the user's own code, for the QR dialog
        b.route("friendList", true, req -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject friendship : b.where("friends", "id_user", req.user.getString("id_user"))) {
                JSONObject friend = b.user(friendship.getString("id_friend"));
                rows.add(new JSONObject().put("id_friend", friend.getString("id_user")).put("nama", friend.getString("nama"))
                        .put("username", friend.getString("username")).put("url", b.photo(friend)).put("qr", friend.getString("qr"))
                        .put("gender", friend.getString("gender")).put("aplikasi", b.data.getJSONObject("mitra").getString("nama_mitra")));
            }
            return Backend.paged(rows, req, false).put("qr", req.user.getString("qr"));
        });

        // multipart id_content, annot (file), id_friend, filename: stored and pushed to the partner
        b.route("userSendAnnot", true, req -> {
            JSONObject friend = b.user(req.param("id_friend", ""));
            if (!req.files.containsKey("annot")) {
                return Backend.fail(400, "No annotation file");
            }
            if (friend == null || !DiscussionApi.friends(b, req.user.getString("id_user"), friend.getString("id_user"))) {
                return Backend.fail(403, "Only reading partners can receive annotations");
            }
            String filename = req.param("filename", req.fileNames.get("annot"));
            String stored = "annot-" + b.nextId("annot") + "-" + filename.replaceAll("[^A-Za-z0-9._-]", "_");
            b.files.put(stored, req.files.get("annot"));
            b.push(friend.getString("id_user"), new JSONObject().put("type", "BROADCAST_NEW_ANNOTATION").put("url", b.fileUrl(stored))
                    .put("filename", filename).put("id_content", req.param("id_content", "")));
            return Backend.ok().put("msg", "Annotation sent to " + friend.getString("nama"));
        });

        // type check: the copies left (sisa); type input (page, text): the passage is kept and one copy used
        b.route("copyTextInfo", true, req -> {
            JSONObject book = b.book(req.param("id_konten", ""));
            if (book == null) {
                return Backend.fail(404, "Book not found");
            }
            String me = req.user.getString("id_user");
            int left = copiesLeft(b, me, book);
            if (left <= 0) {
                return Backend.fail(403, "You have used up the copy quota of this book");
            }
            if ("input".equals(req.param("type"))) {
                if (req.param("text", "").trim().isEmpty()) {
                    return Backend.fail(400, "No text to copy");
                }
                b.list("quotes").put(new JSONObject().put("id_user", me).put("id_konten", book.getString("id_konten"))
                        .put("text", req.param("text")).put("page", req.param("page", "")).put("tgl", Backend.now()));
                return Backend.ok().put("msg", "Text copied").put("sisa", String.valueOf(left - 1));
            }
            return "check".equals(req.param("type")) ? Backend.ok().put("sisa", String.valueOf(left)) : Backend.fail(400, "Unknown type");
        });

        // status 1: the reader is still there; 0: idle
        b.route("updateReadStatus", true, req -> {
            JSONObject reading = reading(b, req);
            if (reading == null || !reading.getBoolean("open")) {
                return Backend.fail(404, "No open reading session");
            }
            reading.put("status", req.intParam("status", 0)).put("last_seen", Backend.now());
            return Backend.ok();
        });

        // the session ends at page_index, where the next one starts
        b.route("bookReturn", true, req -> {
            JSONObject reading = reading(b, req);
            if (reading == null || !reading.getBoolean("open")) {
                return Backend.fail(404, "No open reading session");
            }
            reading.put("page_index", req.intParam("page_index", reading.getInt("page_index")));
            ShelfApi.end(b, reading);
            return Backend.ok().put("msg", "Closed at page " + (reading.getInt("page_index") + 1));
        });

        b.route("bookReturnError", true, req -> {
            JSONObject reading = reading(b, req);
            if (reading == null || !reading.getBoolean("open")) {
                return Backend.fail(404, "No open reading session");
            }
            ShelfApi.end(b, reading);
            return Backend.ok().put("msg", "Reading session ended");
        });

        // multipart id_konten, file_anotasi (XFDF): handed back by the next requestBaca and storeUserKonten
        b.route("saveAnotasiUpload", true, req -> {
            String me = req.user.getString("id_user");
            String id = req.param("id_konten", "");
            if (b.book(id) == null || !req.files.containsKey("file_anotasi")) {
                return Backend.fail(400, "A book and an annotation file are needed");
            }
            String file = "anotasi-" + me + "-" + id + ".xfdf";
            b.files.put(file, req.files.get("file_anotasi"));
            if (annotation(b, me, id) == null) {
                b.list("annotations").put(new JSONObject().put("id_user", me).put("id_konten", id).put("file", file));
            }
            return Backend.ok().put("msg", "Annotations saved").put("file_anotasi", b.fileUrl(file)).put("nama_anotasi", file);
        });

        b.route("userAnotasiDelete", true, req -> {
            JSONObject annotation = annotation(b, req.user.getString("id_user"), req.param("id_konten", ""));
            if (annotation != null) {
                b.remove("annotations", annotation);
                b.files.remove(annotation.getString("file"));
            }
            return Backend.ok().put("msg", annotation == null ? "No annotations were kept" : "Annotations deleted");
        });
    }

    /** The user's reading session named by id_baca, or null. */
    static JSONObject reading(Backend b, Backend.Req req) throws JSONException {
        JSONObject reading = b.find("readings", "id_baca", req.param("id_baca", ""));
        return reading != null && reading.getString("id_user").equals(req.user.getString("id_user")) ? reading : null;
    }

    static JSONObject annotation(Backend b, String idUser, String idKonten) throws JSONException {
        for (JSONObject annotation : b.where("annotations", "id_user", idUser)) {
            if (annotation.getString("id_konten").equals(idKonten)) {
                return annotation;
            }
        }
        return null;
    }

    /** The book's copy quota less the passages the user has copied from it. */
    static int copiesLeft(Backend b, String idUser, JSONObject book) throws JSONException {
        int used = 0;
        for (JSONObject quote : b.where("quotes", "id_user", idUser)) {
            used += quote.getString("id_konten").equals(book.getString("id_konten")) ? 1 : 0;
        }
        return Math.max(0, book.getInt("kuota_salin") - used);
    }

    /** The book's text as a PDF, one page per text block. */
    static byte[] pdf(JSONObject book) throws IOException, JSONException {
        try (PDDocument document = new PDDocument()) {
            JSONArray blocks = book.getJSONArray("teks");
            PDType1Font font = PDType1Font.HELVETICA;
            for (int i = 0; i < blocks.length(); i++) {
                PDPage page = new PDPage(PDRectangle.A5);
                document.addPage(page);
                try (PDPageContentStream text = new PDPageContentStream(document, page)) {
                    text.beginText();
                    text.setFont(font, 12);
                    text.setLeading(16);
                    text.newLineAtOffset(40, page.getMediaBox().getHeight() - 60);
                    StringBuilder line = new StringBuilder();
                    for (String word : blocks.getString(i).split(" ")) {
                        if (line.length() > 0 && font.getStringWidth(line + " " + word) / 1000 * 12 > page.getMediaBox().getWidth() - 80) {
                            text.showText(line.toString());
                            text.newLine();
                            line.setLength(0);
                        }
                        line.append(line.length() > 0 ? " " : "").append(word);
                    }
                    text.showText(line.toString());
                    text.endText();
                }
            }
            document.getDocumentInformation().setTitle(book.getString("judul"));
            document.getDocumentInformation().setAuthor(book.getString("penulis"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }
}
