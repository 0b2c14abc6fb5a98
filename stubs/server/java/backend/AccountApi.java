// Part of the backend stand-in (see Backend): the app's start, sign-in, sign-up and account endpoints.
package backend;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.UUID;

class AccountApi {

    static final String[] REGIONS = {"provinsi", "kota", "kecamatan", "kelurahan"};

    static void register(final Backend b) {
        b.seed("seed-account.json");
        b.seed("seed-regions.json");

        b.route("checkAppVersion", false, req -> {
            JSONObject app = b.data.getJSONObject("app");
            int current = Integer.parseInt(app.getString("versi"));
            int asked = req.intParam("versi", -1);
            if (!"ANDROID".equals(req.param("os")) || asked < 1 || asked > current) {
                return Backend.fail(400, "Unknown application version");
            }
            if (asked < current) {
                return Backend.fail(300, "A newer version is available");
            }
            JSONObject answer = Backend.ok();
            for (java.util.Iterator<String> keys = app.keys(); keys.hasNext(); ) {
                String key = keys.next();
                answer.put(key, app.get(key));
            }
            return answer;
        });

        b.route("checkLoginCredentials", true, req -> {
            if (!req.user.getString("id_user").equals(req.param("id_user"))) {
                return Backend.fail(403, "Another user's session");
            }
            JSONObject data = new JSONObject()
                    .put("token", b.newSession(req.user.getString("id_user")))
                    .put("profile_complete", missingProfileField(req.user) == null ? "1" : "0");
            return Backend.ok().put("data", data);
        });

        b.route("executeLogin", false, req -> {
            JSONObject user = userByEmail(b, req.param("user", ""));
            if (user == null || !user.getString("password").equals(req.param("pass"))) {
                return Backend.fail(400, "Wrong e-mail or password");
            }
            JSONObject data = new JSONObject();
            for (String key : new String[]{"id_user", "username", "nama", "level", "tgl_berakhir"}) {
                data.put(key, user.get(key));
            }
            data.put("url_foto", b.photo(user)).put("token", b.newSession(user.getString("id_user")));
            return Backend.ok().put("data", data);
        });

        b.route("mitra", false, req -> {
            JSONObject mitra = new JSONObject(b.data.getJSONObject("mitra").toString());
            mitra.remove("sambutan");
            String intro = mitra.getString("foto_intro");
            return Backend.ok().put("data", mitra.put("foto_intro", intro.equals("#") ? "#" : b.png(intro)));
        });

        b.route("kataSambutan", false, req -> new Backend.Raw(("<html><body>" + b.data.getJSONObject("mitra").getString("sambutan")
                + "</body></html>").getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8"));

        // form from SignUp, multipart with the ID card from SignUpEx
        b.route("simpleRegistration", false, req -> {
            String email = req.param("email", "").trim();
            if (!email.contains("@") || req.param("password", "").isEmpty() || req.param("fullname", "").trim().isEmpty()) {
                return Backend.fail(400, "E-mail, password and full name are required");
            }
            if (userByEmail(b, email) != null) {
                return Backend.fail(409, "The e-mail " + email + " is already registered");
            }
            String id = b.nextId("user");
            JSONObject user = new JSONObject().put("id_user", id).put("username", email)
                    .put("password", req.param("password")).put("nama", req.param("fullname").trim()).put("level", "member")
                    .put("gender", req.param("gender", "L")).put("no_telepon", req.param("phone", ""))
                    .put("pendidikan", req.param("education", "")).put("pekerjaan", req.param("occupation", ""))
                    .put("jenis_identitas", req.param("card_type", "")).put("no_identitas", req.param("card_number", ""))
                    .put("tgl_lahir", "").put("alamat", "").put("tgl_berakhir", LocalDate.now().plusYears(1).toString())
                    .put("qr", "WL-QR-" + id + "-" + UUID.randomUUID().toString().substring(0, 4)).put("jumlah_baca", 0);
            for (String region : REGIONS) {
                user.put("id_" + region, "0");
            }
            if (req.files.containsKey("id_card")) {
                b.files.put("id-card-" + id + ".jpg", req.files.get("id_card"));
                user.put("foto_identitas", "id-card-" + id + ".jpg");
            }
            b.list("users").put(user);
            return Backend.ok().put("msg", "Registration succeeded: sign in with " + email);
        });

        b.route("forgotPassword", false, req -> {
            JSONObject user = userByEmail(b, req.param("username", ""));
            if (user == null) {
                return Backend.fail(404, "No account uses this e-mail");
            }
            b.list("password_resets").put(new JSONObject().put("id_user", user.getString("id_user"))
                    .put("token", UUID.randomUUID().toString()).put("tgl", Backend.now()));
            return Backend.ok().put("msg", "A link to set a new password was sent to " + user.getString("username"));
        });

        b.route("userDetail", true, req -> {
            JSONObject data = new JSONObject().put("alamat", req.user.getString("alamat").isEmpty() ? "-" : req.user.getString("alamat"));
            for (String region : REGIONS) {
                JSONObject place = b.find(region, "id", req.user.getString("id_" + region));
                data.put("id_" + region, req.user.getString("id_" + region)).put(region, place == null ? "N/A" : place.getString("nama"));
            }
            return Backend.ok().put("data", data);
        });

        b.route("updateBiodata", true, req -> {
            String[][] fields = {{"mobile_phone", "no_telepon"}, {"education", "pendidikan"}, {"occupation", "pekerjaan"},
                    {"birthday", "tgl_lahir"}, {"fullname", "nama"}, {"gender", "gender"}};
            if (req.param("birthday") != null && !req.param("birthday").matches("\\d{4}-\\d{2}-\\d{2}")) {
                return Backend.fail(400, "The birth date must be yyyy-MM-dd");
            }
            int changed = 0;
            for (String[] field : fields) {
                if (req.param(field[0]) != null) {
                    req.user.put(field[1], req.param(field[0]).trim());
                    changed++;
                }
            }
            return changed == 0 ? Backend.fail(400, "Nothing to change") : Backend.ok().put("msg", "Your profile was saved");
        });

        // PasswordFragment: the new password replaces the stored one, so the old one no longer signs in
        b.route("updatePassword", true, req -> {
            if (!req.param("password", "").matches("^(?=.*[0-9])(?=.*[a-zA-Z]).{8,}$")) {
                return Backend.fail(400, "The password needs at least 8 characters with letters and digits");
            }
            req.user.put("password", req.param("password"));
            return Backend.ok().put("msg", "Your password was changed");
        });

        // AddressEditFragment sends every field, ProfileCompletionDialog one
        b.route("updateAddress", true, req -> {
            int changed = 0;
            for (int i = 0; i < REGIONS.length; i++) {
                String id = req.param("id_" + REGIONS[i]);
                JSONObject place = id == null || id.equals("0") ? null : b.find(REGIONS[i], "id", id);
                String parent = i == 0 ? null : req.param("id_" + REGIONS[i - 1]);
                if (id != null && !id.equals("0") && (place == null || parent != null && !place.getString("parent").equals(parent))) {
                    return Backend.fail(400, "Unknown " + REGIONS[i] + " " + id + (parent == null ? "" : " under " + parent));
                }
            }
            for (String region : REGIONS) {
                if (req.param("id_" + region) != null) {
                    req.user.put("id_" + region, req.param("id_" + region));
                    changed++;
                }
            }
            if (req.param("alamat") != null) {
                req.user.put("alamat", req.param("alamat").trim());
                changed++;
            }
            return changed == 0 ? Backend.fail(400, "Nothing to change") : Backend.ok().put("msg", "Your address was saved");
        });

        // provinsi lists every province; kota, kecamatan and kelurahan the places under "id"
        for (final String region : REGIONS) {
            b.route(region, false, req -> {
                java.util.List<JSONObject> places = b.where(region, "parent", region.equals("provinsi") ? "0" : req.param("id", ""));
                return Backend.ok().put("total", places.size()).put("data", new org.json.JSONArray(places));
            });
        }
    }

    static JSONObject userByEmail(Backend b, String email) throws org.json.JSONException {
        for (JSONObject user : b.where("users", null, null)) {
            if (user.getString("username").equalsIgnoreCase(email.trim())) {
                return user;
            }
        }
        return null;
    }

    /** The first profile field the user has not filled in, or null. */
    static String missingProfileField(JSONObject user) {
        for (String field : new String[]{"no_telepon", "pendidikan", "pekerjaan", "tgl_lahir", "id_provinsi",
                "id_kota", "id_kecamatan", "id_kelurahan", "alamat"}) {
            String value = user.optString(field, "");
            if (value.isEmpty() || value.equals("0")) {
                return field;
            }
        }
        return null;
    }
}
