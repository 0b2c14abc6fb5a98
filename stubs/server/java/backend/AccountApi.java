// Part of the backend stand-in (see Backend): the app's start, sign-in and account endpoints.
package backend;

import org.json.JSONObject;

class AccountApi {

    static void register(final Backend b) {
        b.seed("seed-account.json");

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
