// Part of the backend stand-in (see Backend): the donation catalogue, the cart, vouchers, payment types,
// checkout into pending orders (Midtrans-style token and payment page) and the order lists.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

class DonationApi {

    static void register(final Backend b) {
        b.seed("seed-donation.json");

        // keyword (title or author), sortby harga|judul, sorttype asc|desc
        b.route("kontenNonKoleksi", true, req -> {
            String keyword = req.param("keyword", "").trim().toLowerCase(Locale.ROOT);
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject book : b.where("donation_books", null, null)) {
                if ((book.getString("judul") + " " + book.getString("penulis")).toLowerCase(Locale.ROOT).contains(keyword)) {
                    rows.add(row(b, book));
                }
            }
            String sort = req.param("sortby", "-");
            if (sort.equals("harga") || sort.equals("judul")) {
                Comparator<JSONObject> order = Comparator.comparing(row -> sort.equals("harga")
                        ? String.format("%012d", row.optInt("harga")) : row.optString("judul").toLowerCase(Locale.ROOT));
                rows.sort("desc".equals(req.param("sorttype")) ? order.reversed() : order);
            }
            return Backend.paged(rows, req, false);
        });

        b.route("detailKontenDonasi", true, req -> {
            JSONObject book = b.find("donation_books", "id_konten", req.param("id_konten", ""));
            return book == null ? Backend.fail(404, "Book not found") : Backend.ok().put("data", row(b, book));
        });

        // id_konten, qty: added to the user's cart
        b.route("setTroli2", true, req -> {
            JSONObject book = b.find("donation_books", "id_konten", req.param("id_konten", ""));
            int qty = req.intParam("qty", 1);
            if (book == null || qty < 1) {
                return Backend.fail(400, "Unknown book or quantity");
            }
            JSONObject item = null;
            for (JSONObject row : b.where("carts", "id_user", req.user.getString("id_user"))) {
                item = row.getString("id_konten").equals(book.getString("id_konten")) ? row : item;
            }
            if (item == null) {
                b.list("carts").put(item = new JSONObject().put("id_user", req.user.getString("id_user"))
                        .put("id_konten", book.getString("id_konten")).put("qty", 0));
            }
            item.put("qty", item.getInt("qty") + qty);
            return Backend.ok().put("msg", "\"" + book.getString("judul") + "\" is in your cart");
        });

        // id_konten: taken out of the user's cart; total is what the cart still sums to
        b.route("hapusTroli", true, req -> {
            JSONObject item = null;
            for (JSONObject row : b.where("carts", "id_user", req.user.getString("id_user"))) {
                item = row.getString("id_konten").equals(req.param("id_konten", "")) ? row : item;
            }
            if (item == null) {
                return Backend.fail(404, "This book is not in your cart");
            }
            b.remove("carts", item);
            return Backend.ok().put("total", cartSum(b, req.user));
        });

        // total is the cart's sum in rupiah; count the rows
        b.route("listTroli", true, req -> {
            JSONArray rows = new JSONArray();
            for (JSONObject item : b.where("carts", "id_user", req.user.getString("id_user"))) {
                JSONObject book = b.find("donation_books", "id_konten", item.getString("id_konten"));
                rows.put(row(b, book).put("qty", String.valueOf(item.getInt("qty")))
                        .put("subtotal", book.getInt("harga") * item.getInt("qty")));
            }
            return Backend.ok().put("total", cartSum(b, req.user)).put("count", rows.length()).put("data", rows);
        });

        b.route("cekKodeVoucher2", true, req -> {
            JSONObject voucher = b.find("vouchers", "kode", req.param("kode_voucher", "").trim().toUpperCase(Locale.ROOT));
            int sum = cartSum(b, req.user);
            if (voucher == null) {
                return Backend.fail(404, "This voucher code is not valid");
            }
            if (sum == 0) {
                return Backend.fail(400, "Your cart is empty");
            }
            int discount = discount(voucher, sum);
            return Backend.ok().put("kode_voucher", voucher.getString("kode"))
                    .put("diskon", voucher.getInt("persen") > 0 ? voucher.getInt("persen") : voucher.getInt("nominal"))
                    .put("total", sum).put("total_diskon", discount).put("grand_total", sum - discount);
        });

        // rows: id_payment, name (shown), payment_name (Midtrans PaymentMethod), provider, fix_fee, percent_fee, logo
        b.route("getPaymentType", true, req -> {
            List<JSONObject> types = b.where("payment_types", null, null);
            for (JSONObject type : types) {
                type.put("logo", b.png("pay-" + type.getString("id_payment") + ".png"));
            }
            return Backend.ok().put("total", types.size()).put("data", new JSONArray(types));
        });

        // JSON from PaymentMethods: the server's cart, kode_voucher and id_payment make a pending order; the cart empties
        b.route("checkOutToken", true, req -> {
            JSONObject type = b.find("payment_types", "id_payment", req.param("id_payment", ""));
            List<JSONObject> cart = b.where("carts", "id_user", req.user.getString("id_user"));
            if (type == null || cart.isEmpty()) {
                return Backend.fail(400, type == null ? "Choose a payment method" : "Your cart is empty");
            }
            String code = req.param("kode_voucher", "-").trim().toUpperCase(Locale.ROOT);
            JSONObject voucher = b.find("vouchers", "kode", code);
            if (!code.equals("-") && voucher == null) {
                return Backend.fail(400, "This voucher code is not valid");
            }
            JSONArray items = new JSONArray();
            for (JSONObject item : cart) {
                JSONObject book = b.find("donation_books", "id_konten", item.getString("id_konten"));
                items.put(new JSONObject().put("id_konten", book.getString("id_konten")).put("qty", String.valueOf(item.getInt("qty")))
                        .put("harga_satuan", String.valueOf(book.getInt("harga"))));
                b.remove("carts", item);
            }
            int sum = cartSumOf(b, items);
            return order(b, req.user, "DONASI_BELI", items, sum, voucher == null ? 0 : discount(voucher, sum), type);
        });

        // form nilai, id_payment, provider, fee: a pending order for a point donation
        b.route("checkOutTokenDonasiPoin", true, req -> {
            JSONObject type = b.find("payment_types", "id_payment", req.param("id_payment", ""));
            int value = req.intParam("nilai", 0);
            if (type == null || value <= 0) {
                return Backend.fail(400, type == null ? "Choose a payment method" : "Choose an amount");
            }
            return order(b, req.user, "DONASI_POIN", new JSONArray(), value, 0, type);
        });

        // status 0 pending, 2 paid, 9 expired
        b.route("listPO", true, req -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject order : orders(b, req.user)) {
                if (order.getString("sts").equals(req.param("status", "0"))) {
                    rows.add(order);
                }
            }
            return Backend.paged(rows, req, false);
        });

        b.route("listPODetail", true, req -> {
            JSONObject order = null;
            for (JSONObject mine : orders(b, req.user)) {
                order = mine.getString("id").equals(req.param("id_po")) ? mine : order;
            }
            if (order == null) {
                return Backend.fail(404, "Order not found");
            }
            JSONObject type = b.find("payment_types", "id_payment", order.getString("id_payment"));
            JSONObject payment = new JSONObject().put("date", order.getString("tgl_input")).put("status", order.getString("sts"))
                    .put("provider", type.getString("provider")).put("name", type.getString("name"))
                    .put("logo", b.png("pay-" + type.getString("id_payment") + ".png"))
                    .put("result_midtrans", new JSONObject().put("token", order.getString("token"))
                            .put("redirect_url", b.fileUrl("pay-" + order.getString("token") + ".html")).toString());
            for (String key : new String[]{"nomor_po", "total_harga", "diskon_rupiah", "grand_total", "fee"}) {
                payment.put(key, order.get(key));
            }
            JSONArray rows = new JSONArray();
            for (int i = 0; i < order.getJSONArray("items").length(); i++) {
                JSONObject item = order.getJSONArray("items").getJSONObject(i);
                rows.put(row(b, b.find("donation_books", "id_konten", item.getString("id_konten"))).put("qty", item.getString("qty"))
                        .put("harga_satuan", item.getString("harga_satuan")));
            }
            return Backend.ok().put("show", 1).put("jenis", order.getString("jenis")).put("payment", payment).put("data", rows);
        });
    }

    /** A donation book with its price as a number (harga) and as text (harga_desimal) and its cover. */
    static JSONObject row(Backend b, JSONObject book) throws JSONException {
        String cover = b.png("donation-" + book.getString("id_konten") + ".png");
        return new JSONObject(book.toString()).put("harga_desimal", rupiah(book.getInt("harga")))
                .put("img_file", cover).put("cover_file", cover);
    }

    static String rupiah(int amount) {
        return "Rp. " + NumberFormat.getIntegerInstance(new Locale("id", "ID")).format(amount);
    }

    static int cartSum(Backend b, JSONObject user) throws JSONException {
        int sum = 0;
        for (JSONObject item : b.where("carts", "id_user", user.getString("id_user"))) {
            sum += b.find("donation_books", "id_konten", item.getString("id_konten")).getInt("harga") * item.getInt("qty");
        }
        return sum;
    }

    static int cartSumOf(Backend b, JSONArray items) throws JSONException {
        int sum = 0;
        for (int i = 0; i < items.length(); i++) {
            sum += items.getJSONObject(i).getInt("harga_satuan") * items.getJSONObject(i).getInt("qty");
        }
        return sum;
    }

    static int discount(JSONObject voucher, int sum) throws JSONException {
        return voucher.getInt("persen") > 0 ? (int) Math.round(sum * voucher.getInt("persen") / 100.0) : Math.min(sum, voucher.getInt("nominal"));
    }

    /** A pending order: the fee as PaymentMethods.applyFee reckons it, a Midtrans-style token and a payment page
     *  served under /files/, and a push that opens the order. */
    static JSONObject order(Backend b, JSONObject user, String kind, JSONArray items, int sum, int discount, JSONObject type)
            throws JSONException {
        int base = sum - discount;
        int fee = type.getInt("fix_fee") > 0 ? type.getInt("fix_fee") : (int) Math.round(type.getDouble("percent_fee") / 100.0 * base);
        String id = b.nextId("po");
        String token = UUID.randomUUID().toString();
        JSONObject order = new JSONObject().put("id", id).put("nomor_po", "PO-" + LocalDate.now().toString().replace("-", "") + "-" + id)
                .put("id_user", user.getString("id_user")).put("jenis", kind).put("items", items).put("total_harga", sum)
                .put("diskon_rupiah", discount).put("fee", fee).put("kode_unik", fee).put("grand_total", base + fee)
                .put("sts", "0").put("tgl_input", Backend.now()).put("id_payment", type.getString("id_payment")).put("token", token);
        b.list("orders").put(order);
        // The payment page here is a static HTML note kept in b.files that shows the order number,
        // the amount and the method's name and takes no payment, unlike the redirect_url of a
        // Midtrans Snap transaction, which opens a page hosted by Midtrans where the customer
        // pays; the token is likewise a random UUID made here rather than one issued by Midtrans.
        b.files.put("pay-" + token + ".html", ("<html><body><h3>" + order.getString("nomor_po") + "</h3><p>Pay " + rupiah(base + fee)
                + " with " + type.getString("name") + ".</p></body></html>").getBytes(StandardCharsets.UTF_8));
        b.push(user.getString("id_user"), new JSONObject().put("tipe", "2").put("uri", "weldelin://po_detail?id=" + id)
                .put("body", "Order " + order.getString("nomor_po") + " waits for your payment of " + rupiah(base + fee)));
        return Backend.ok().put("id_po", id).put("token", token).put("redirect_url", b.fileUrl("pay-" + token + ".html"));
    }

    /** The user's orders; a pending one older than a day has expired (9). */
    static List<JSONObject> orders(Backend b, JSONObject user) throws JSONException {
        List<JSONObject> orders = b.where("orders", "id_user", user.getString("id_user"));
        for (JSONObject order : orders) {
            if (order.getString("sts").equals("0")
                    && LocalDateTime.parse(order.getString("tgl_input").replace(' ', 'T')).plusDays(1).isBefore(LocalDateTime.now())) {
                order.put("sts", "9");
            }
        }
        return orders;
    }
}
