// A stand-in for the tax authority's M-Service server, for tests and local runs. It answers the
// requests the app makes (settings/MainActivity.kt, splash.java), keeps its state in memory and is
// seeded from seed.txt beside it.
// Build: javac -d target/kra-server stubs/kra-server/kraserver/*.java src/main/java/ke/co/kramservice/settings/Kifuli.java
// Start: java -cp target/kra-server kraserver.KraServer <port>   (from the repository root; listens on 127.0.0.1 only).
package kraserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import ke.co.kramservice.settings.Kifuli;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class KraServer {
    static final String KEY = "YOUR_AUTH_KEY";
    static final String TOT_RATE = "1", MRI_RATE = "10";
    static final BigDecimal PERSONAL_RELIEF = new BigDecimal("28800");
    static final int PRN_DAYS = 30;
    static final long SESSION_MS = 12 * 3600_000L;
    static final Set<String> NIL_CODES = Set.of("IT1R", "IT1NR", "ITP", "IT2C", "VAT", "PAYE", "EXCISE", "MRI", "TOT");
    static final Set<String> YEARLY = Set.of("IT1R", "IT1NR", "ITP", "IT2C");
    static final String[] ENTRY_KEYS = {"Status", "Office_Code", "Office_Sub_Code", "Declaration_Type",
            "Consignor_PIN", "Consignor_Name", "Consignor_Country", "Consignee_PIN", "Consignee_Name",
            "Consignee_Country", "Customs_Value", "Commodity_Code", "Tariff_Goods_Description", "Commercial_Description"};
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    /** Which ishara each POST takes (contract §2): the app key, a live session, or either. */
    static final Map<String, String> ACCESS = new HashMap<>();
    static {
        for (String p : new String[]{"/login", "/user/verify", "/user/create", "/user/verifymobile", "/user/reset",
                "/user/changepass2", "/user/emailchange", "/user/mobilechange", "/pin/reg"}) ACCESS.put(p, "key");
        for (String p : new String[]{"/checker/pin", "/checker/tcc", "/checker/imposter", "/checker/station",
                "/checker/tot", "/checker/cbc/entry", "/user/checkpass", "/user/changepass", "/pay/tot",
                "/pay/mrireturn", "/pay/nilreturn", "/pay/pt", "/pay/tccapplication", "/pay/it1r",
                "/pay/it1r/file", "/pay/mriproperty"}) ACCESS.put(p, "session");
        ACCESS.put("/checker/prn", "either");
    }

    /** Messages: English, Kiswahili (lugha "1"). */
    static final Map<String, String[]> MSG = new HashMap<>();
    static {
        String[][] m = {
            {"session", "Session NOT active!", "Session NOT active!"},
            {"error", "Request could not be processed: %s", "Ombi halikuweza kushughulikiwa: %s"},
            {"unknownPin", "PIN %s is not registered with KRA", "PIN %s haijasajiliwa na KRA"},
            {"noAccount", "PIN %s has no M-Service account, please sign up", "PIN %s haina akaunti ya M-Service, tafadhali jisajili"},
            {"hasAccount", "PIN %s already has an M-Service account", "PIN %s tayari ina akaunti ya M-Service"},
            {"mustChange", "PIN %s must change the temporary password", "PIN %s lazima ibadilishe nenosiri la muda"},
            {"done", "Done, please proceed to login", "Imekamilika, tafadhali endelea kuingia"},
            {"tempSent", "A temporary password has been sent to %s", "Nenosiri la muda limetumwa kwa %s"},
            {"mismatch", "The details do not match our records", "Maelezo hayalingani na rekodi zetu"},
            {"notFound", "No record found for %s", "Hakuna rekodi ya %s"},
            {"hasPin", "ID number %s already has a PIN", "Nambari ya kitambulisho %s tayari ina PIN"},
            {"pinIssued", "Your PIN is registered", "PIN yako imesajiliwa"},
            {"noObligation", "You are not registered for %s", "Hujasajiliwa kwa %s"},
            {"filed", "The %s return for this period is already filed", "Ritani ya %s ya kipindi hiki tayari imewasilishwa"},
            {"future", "You cannot file for a future period", "Huwezi kuwasilisha kwa kipindi kijacho"},
            {"filedAck", "Return filed, acknowledgement number %s", "Ritani imewasilishwa, nambari ya uthibitisho %s"},
            {"filedPrn", "Return filed, acknowledgement number %s; pay with PRN %s", "Ritani imewasilishwa, nambari ya uthibitisho %s; lipa kwa PRN %s"},
            {"prnIssued", "Payment registration number %s issued", "Nambari ya malipo %s imetolewa"},
            {"location", "Unknown county, sub-county or ward", "Kaunti, kaunti ndogo au wadi haijulikani"},
            {"tccIssued", "Tax compliance certificate %s issued, valid until %s", "Cheti cha kufuata kodi %s kimetolewa, halali hadi %s"},
            {"tccRefused", "You have unpaid tax (PRN %s); no certificate can be issued", "Una kodi ambayo haijalipwa (PRN %s); cheti hakiwezi kutolewa"},
            {"tccInvalid", "TCC %s is not valid", "TCC %s si halali"},
            {"impostor", "ID %s is not an active KRA officer", "Kitambulisho %s si cha afisa wa KRA aliye kazini"},
            {"p9", "Employment income found", "Mapato ya ajira yamepatikana"},
            {"property", "Property %s registered for MRI", "Mali %s imesajiliwa kwa MRI"},
        };
        for (String[] r : m) MSG.put(r[0], new String[]{r[1], r[2]});
    }

    private final Kifuli kifuli = new Kifuli();
    private final String appKey = kifuli.getHASH2(KEY);
    private final Map<String, List<Map<String, String>>> db = new HashMap<>();
    private final Map<String, Map<String, String>> sessions = new HashMap<>();
    private Map<String, String> q = new HashMap<>();
    private int seq = 1000;

    public static void main(String[] args) {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("KRA stand-in server listening on http://127.0.0.1:" + port);
    }

    /** Starts a freshly seeded server on 127.0.0.1 (port 0 = a free port); returns the bound port. */
    public static int start(int port) {
        try {
            KraServer k = new KraServer();
            k.load(seedFile());
            HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            h.createContext("/", k::handle);
            h.start();
            return h.getAddress().getPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** System property kra.seed, else stubs/kra-server/seed.txt or seed.txt under the working directory. */
    static Path seedFile() {
        String p = System.getProperty("kra.seed");
        if (p != null) return Paths.get(p);
        Path f = Paths.get("stubs/kra-server/seed.txt");
        return Files.exists(f) ? f : Paths.get("seed.txt");
    }

    void load(Path file) throws IOException {
        for (String line : Files.readAllLines(file, UTF_8)) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\|");
            Map<String, String> r = new LinkedHashMap<>();
            for (int n = 1; n < parts.length; n++) {
                int eq = parts[n].indexOf('=');
                String v = parts[n].substring(eq + 1).strip();
                if (v.matches("today([+-]\\d+)?"))
                    v = LocalDate.now().plusDays(v.length() > 5 ? Integer.parseInt(v.substring(5)) : 0).format(DMY);
                r.put(parts[n].substring(0, eq).strip(), v);
            }
            if (parts[0].equals("account")) { // a test seed: build the stored hash from the plain password
                String salt = kifuli.getRandom();
                r.put("ishara1", salt);
                r.put("ishara2", kifuli.Hash(r.get("pin"), r.remove("password"), salt.getBytes(UTF_8)).toUpperCase());
                r.put("must_change", "N");
            }
            all(parts[0]).add(r);
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
        Object reply;
        q = new HashMap<>();
        try {
            if (ex.getRequestMethod().equals("GET")) {
                reply = path.equals("/county") ? all("county") : path.equals("/county/sub") ? all("sub")
                        : path.equals("/county/ward") ? all("ward") : null;
            } else {
                Object body = Json.parse(new String(ex.getRequestBody().readAllBytes(), UTF_8));
                if (!(body instanceof Map)) throw new IllegalArgumentException("the body is not a JSON object");
                ((Map<?, ?>) body).forEach((k, v) -> q.put((String) k,
                        v == null ? "" : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString()));
                reply = post(path);
            }
        } catch (RuntimeException e) {
            reply = err("error", e.toString());
        }
        byte[] out = (reply == null ? "Not found" : Json.write(reply)).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply == null ? 404 : 200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object post(String path) {
        String access = ACCESS.get(path);
        if (access == null) return null;
        String pin = !q("pin").isEmpty() ? q("pin") : !q("TaxpayerPIN").isEmpty() ? q("TaxpayerPIN") : q("taxpayerpin");
        Map<String, String> s = sessions.get(q("ishara"));
        if (s != null && System.currentTimeMillis() - Long.parseLong(s.get("created")) > SESSION_MS) {
            sessions.remove(q("ishara"));
            s = null;
        }
        boolean live = s != null && (pin.isEmpty() || pin.equalsIgnoreCase(s.get("pin")));
        boolean key = appKey.equals(q("ishara"));
        if (access.equals("key") ? !key : access.equals("session") ? !live : !(key || live)) return err("session");

        Map<String, String> t = taxpayer(pin), a = t == null ? null : account(t.get("pin_no"));
        switch (path) {
            case "/login": {
                if (a == null) return obj("M-Service", text(t == null ? "unknownPin" : "noAccount", pin), "code", t == null ? "0" : "2");
                String ishara2 = a.get("ishara2").toUpperCase();
                if (a.get("must_change").equals("Y"))
                    return obj("M-Service", text("mustChange", a.get("pin")), "code", "1", "PIN", a.get("pin"),
                            "USERNAME", a.get("username"), "EMAIL", a.get("email"), "MOBILE", a.get("mobile"),
                            "ISHARA1", a.get("ishara1"), "ISHARA2", ishara2);
                String token = kifuli.getRandom();
                String session = kifuli.Hash(token + KEY, ishara2, q("token").getBytes(UTF_8));
                sessions.put(session, new HashMap<>(Map.of("pin", a.get("pin"), "created", "" + System.currentTimeMillis())));
                return one("login", a.get("pin"), "user", a.get("username"), "mobile", a.get("mobile"),
                        "ishara1", a.get("ishara1"), "ishara2", ishara2, "token", token);
            }
            case "/user/verify":
                if (t == null) return err("unknownPin", pin);
                if (a != null) return err("hasAccount", a.get("pin"));
                return one("login", t.get("pin_no"), "user", t.get("tax_payer_name"));
            case "/user/create":
                if (t == null) return err("unknownPin", pin);
                if (a != null) return err("hasAccount", a.get("pin"));
                add("account", "pin", pin, "username", q("username"), "email", q("email"), "mobile", q("mobile"),
                        "ishara1", q("ishara1"), "ishara2", q("ishara2"), "must_change", "N");
                return one("PIN", pin, "Message", text("done"));
            case "/user/verifymobile":
                if (a == null || !sameMobile(a.get("mobile"), q("mobile"))) return err("mismatch");
                return one("pin", a.get("pin"), "mobile", a.get("mobile"));
            case "/user/reset": {
                if (a == null || !a.get("email").equalsIgnoreCase(q("email"))) return err("mismatch");
                String temp = kifuli.getRandom().substring(0, 8), salt = kifuli.getRandom();
                a.put("ishara1", salt);
                a.put("ishara2", kifuli.Hash(a.get("pin"), temp, salt.getBytes(UTF_8)).toUpperCase());
                a.put("must_change", "Y");
                // The reply says the temporary password was sent to the account's mobile number,
                // but here it is only printed to standard output.
                System.out.println("SMS to " + a.get("mobile") + ": M-Service temporary password for " + a.get("pin") + " is " + temp);
                return one("PIN", a.get("pin"), "Message", text("tempSent", a.get("mobile")));
            }
            case "/user/changepass2":
                if (a == null || !(a.get("must_change").equals("Y")
                        || a.get("email").equalsIgnoreCase(q("email")) && sameMobile(a.get("mobile"), q("mobile"))))
                    return err("mismatch");
                // fall through: store the new hash
            case "/user/changepass":
                if (a == null) return err("notFound", pin);
                a.put("ishara1", q("ishara1"));
                a.put("ishara2", q("ishara2"));
                a.put("must_change", "N");
                return one("PIN", a.get("pin"), "Message", text("done"));
            case "/user/emailchange":
                if (a == null || !sameMobile(a.get("mobile"), q("mobile"))) return err("mismatch");
                a.put("email", q("email"));
                t.put("email", q("email"));
                return one("PIN", a.get("pin"), "Message", text("done"));
            case "/user/mobilechange":
                if (a == null || !a.get("email").equalsIgnoreCase(q("email"))) return err("mismatch");
                a.put("mobile", q("mobile"));
                t.put("mobile", q("mobile"));
                return one("PIN", a.get("pin"), "Message", text("done"));
            case "/user/checkpass":
                if (a == null) return err("notFound", pin);
                return one("ishara1", a.get("ishara1"), "ishara2", a.get("ishara2").toUpperCase());
            case "/pin/reg": {
                String id = q("IdentificationNumber");
                Map<String, String> p = find("person", "id_number", id, "type", q("TaxpayerType"));
                if (p == null || !p.get("dob").equals(q("DateOfBirth"))) return err("mismatch");
                if (find("taxpayer", "id_number", id) != null) return err("hasPin", id);
                int n = ++seq;
                String newPin = String.format("A%09d%c", 500000000 + n, (char) ('A' + n % 26)), today = today(0);
                add("taxpayer", "pin_no", newPin, "tax_payer_name", p.get("name"), "id_number", id, "type", p.get("type"),
                        "dob", p.get("dob"), "email", q("EmailAddress"), "mobile", q("MobileNumber"), "reg_status", "Active",
                        "ipage_processed", "N", "created_dt", today, "updated_dt", today, "station", all("station").get(0).get("id"));
                add("obligation", "pin", newPin, "code", p.get("type").equals("KE") ? "IT1R" : "IT1NR", "active", "Y",
                        "effective", today, "rate", "", "brn", "");
                if (q("RequestForTOT").equalsIgnoreCase("yes"))
                    add("obligation", "pin", newPin, "code", "TOT", "active", "Y", "effective", q("EffectiveDate"),
                            "rate", TOT_RATE, "brn", q("BusinessRegNumber"));
                return one("PIN", newPin, "Message", text("pinIssued"));
            }
            case "/checker/pin": {
                Map<String, String> c = find("taxpayer", "pin_no", q("PIN"));
                if (c == null) return err("notFound", q("PIN"));
                return one("pin_no", c.get("pin_no"), "tax_payer_name", c.get("tax_payer_name"), "reg_status", c.get("reg_status"),
                        "ipage_processed", c.get("ipage_processed"), "created_dt", c.get("created_dt"), "updated_dt", c.get("updated_dt"));
            }
            case "/checker/tcc": {
                Map<String, String> c = find("tcc", "tcc_no", q("tcc"));
                if (c == null || date(c.get("expiry_dt")).isBefore(LocalDate.now())) return err("tccInvalid", q("tcc"));
                return one("pin_no", c.get("pin_no"), "tax_payer_name", taxpayer(c.get("pin_no")).get("tax_payer_name"),
                        "expiry_dt", c.get("expiry_dt"));
            }
            case "/checker/prn": {
                Map<String, String> p = find("prn", "payment_reg_no", q("prn"));
                if (p == null) return err("notFound", q("prn"));
                boolean active = p.get("payment_dt").isEmpty() && !date(p.get("payment_expiry_dt")).isBefore(LocalDate.now());
                return one("pin_no", p.get("pin_no"), "tax_payer_name", taxpayer(p.get("pin_no")).get("tax_payer_name"),
                        "is_prn_active", active ? "Y" : "N", "total_amount", p.get("total_amount"),
                        "payment_reg_no", p.get("payment_reg_no"), "payment_expiry_dt", p.get("payment_expiry_dt"),
                        "payment_dt", p.get("payment_dt"));
            }
            case "/checker/imposter": {
                Map<String, String> st = find("staff", "IDNUMBER", q("idNumber"));
                if (st == null || !st.get("STATUS").equals("ACTIVE")) return err("impostor", q("idNumber"));
                return one("IDNUMBER", st.get("IDNUMBER"), "SURNAME", st.get("SURNAME"), "OTHERNAMES", st.get("OTHERNAMES"),
                        "REGIONNAME", st.get("REGIONNAME"), "DEPTNAME", st.get("DEPTNAME"), "STATUS", st.get("STATUS"));
            }
            case "/checker/station": {
                if (t == null) return err("notFound", pin);
                Map<String, String> st = find("station", "id", t.get("station"));
                return one("PIN", t.get("pin_no"), "Station", st.get("name"), "landmark", st.get("landmark"),
                        "coordinates", st.get("coordinates"));
            }
            case "/checker/tot": {
                Map<String, String> o = obligation(pin, "TOT");
                if (o == null) return err("noObligation", "TOT");
                return one("PIN", t.get("pin_no"), "TAXPAYER", t.get("tax_payer_name"), "ACTIVE", "Y",
                        "EFFECTIVE", o.get("effective"), "TAXRATE", o.get("rate"));
            }
            case "/checker/cbc/entry": {
                Map<String, String> e = find("entry", "entry", q("entrynumber"));
                if (e == null) return err("notFound", q("entrynumber"));
                Map<String, Object> r = new LinkedHashMap<>();
                for (String k : ENTRY_KEYS) r.put(k, e.get(k));
                return List.of(r);
            }
            case "/pay/tot": {
                Map<String, String> o = obligation(pin, "TOT");
                if (o == null) return err("noObligation", "TOT");
                String month = month(q("Month")), year = q("Year");
                BigDecimal tax = money(num(q("GrossTurnover")).multiply(num(o.get("rate"))).divide(BigDecimal.valueOf(100)));
                if (q("TypeOfReturn").equals("D")) {
                    String prn = prn(pin, "TOT", tax, "month", month, "year", year, "daily", "Y");
                    return one("PRN", prn, "AckNumber", "", "ComputedTax", s(tax), "UtilizedCredit", "0.00",
                            "TaxPayable", s(tax), "Message", text("prnIssued", prn));
                }
                if (YearMonth.of(Integer.parseInt(year), Integer.parseInt(month)).isAfter(YearMonth.now())) return err("future");
                if (find("filing", "pin", pin, "code", "TOT", "month", month, "year", year) != null) return err("filed", "TOT");
                BigDecimal credit = BigDecimal.ZERO;
                for (Map<String, String> p : findAll("prn", "pin_no", pin, "tax_type", "TOT", "month", month, "year", year, "daily", "Y"))
                    credit = credit.add(num(p.get("total_amount")));
                BigDecimal payable = money(tax.subtract(credit).max(BigDecimal.ZERO));
                String ack = ack(), prn = prn(pin, "TOT", payable);
                add("filing", "ack", ack, "pin", pin, "code", "TOT", "month", month, "year", year, "amount", s(payable), "prn", prn);
                return one("PRN", prn, "AckNumber", ack, "ComputedTax", s(tax), "UtilizedCredit", s(money(credit)),
                        "TaxPayable", s(payable), "Message", text("filedPrn", ack, prn));
            }
            case "/pay/mrireturn": {
                Map<String, String> o = obligation(pin, "MRI");
                if (o == null) return err("noObligation", "MRI");
                String month = month(q("Month")), year = q("Year");
                if (find("filing", "pin", pin, "code", "MRI", "month", month, "year", year) != null) return err("filed", "MRI");
                BigDecimal tax = money(num(q("TotalTurnover")).multiply(num(o.get("rate"))).divide(BigDecimal.valueOf(100)));
                String ack = ack(), prn = prn(pin, "MRI", tax);
                add("filing", "ack", ack, "pin", pin, "code", "MRI", "month", month, "year", year, "amount", s(tax), "prn", prn,
                        "properties", q("TotalNumberofProperty"));
                return one("PRN", prn, "AckNumber", ack, "ComputedTax", s(tax), "UtilizedCredit", "0.00",
                        "TaxPayable", s(tax), "Message", text("filedPrn", ack, prn));
            }
            case "/pay/nilreturn": {
                String code = q("ObligationCode");
                if (!NIL_CODES.contains(code) || obligation(pin, code) == null) return err("noObligation", code);
                String month = YEARLY.contains(code) ? "" : month(q("Month")), year = q("Year");
                Integer.parseInt(year);
                if (find("filing", "pin", pin, "code", code, "month", month, "year", year) != null) return err("filed", code);
                String ack = ack();
                add("filing", "ack", ack, "pin", pin, "code", code, "month", month, "year", year, "amount", "0.00", "prn", "");
                return one("Message", text("filedAck", ack));
            }
            case "/pay/pt": {
                String county = q("County"), sub = q("SubCounty"), ward = q("Ward");
                if (find("county", "county_id", county) == null
                        || !sub.isEmpty() && find("sub", "district_id", sub, "county_id", county) == null
                        || !ward.isEmpty() && find("ward", "taxarea_id", ward, "district_id", sub) == null) return err("location");
                long amount = Long.parseLong(q("SBPPayableValue")) * 15 / 100;
                String prn = prn(pin, "PT", money(BigDecimal.valueOf(amount)), "year", q("YearForPT"),
                        "licence", q("BusinessLicenseRegNumber"), "county", county, "sub", sub, "ward", ward);
                return one("PRN", prn, "Message", text("prnIssued", prn));
            }
            case "/pay/tccapplication": {
                if (t == null) return err("notFound", pin);
                for (Map<String, String> p : findAll("prn", "pin_no", pin, "payment_dt", ""))
                    if (date(p.get("payment_expiry_dt")).isBefore(LocalDate.now())) return err("tccRefused", p.get("payment_reg_no"));
                String no = "KRATCC" + LocalDate.now().getYear() % 100 + String.format("%05d", ++seq);
                String expiry = LocalDate.now().plusMonths(12).format(DMY);
                add("tcc", "tcc_no", no, "pin_no", t.get("pin_no"), "issued_dt", today(0), "expiry_dt", expiry, "reason", q("ReasonForTCC"));
                return one("Message", text("tccIssued", no, expiry));
            }
            case "/pay/it1r": {
                List<Map<String, String>> rows = findAll("p9", "pin", pin, "year", q("returnYear"));
                if (rows.isEmpty()) return err("notFound", q("returnYear"));
                BigDecimal tax = BigDecimal.ZERO, paye = BigDecimal.ZERO;
                List<Object> details = new ArrayList<>();
                for (Map<String, String> r : rows) {
                    tax = tax.add(num(r.get("taxPayableOnTaxablePay")));
                    paye = paye.add(num(r.get("PAYEDeducted")));
                    Map<String, String> d = new LinkedHashMap<>(r);
                    d.remove("pin");
                    d.remove("year");
                    details.add(d);
                }
                BigDecimal payable = money(tax.subtract(PERSONAL_RELIEF).max(BigDecimal.ZERO));
                return obj("ResponseCode", "00", "Message", text("p9"), "Status", "OK", "employeePin", t.get("pin_no"),
                        "totalTaxPayable", s(payable), "totalPAYEDeducted", s(money(paye.negate())),
                        "amountPayableOrRefuindable", s(money(payable.subtract(paye))), "personalRelief", s(money(PERSONAL_RELIEF)),
                        "M-Service", text("p9"), "DETAILS", details);
            }
            case "/pay/it1r/file": {
                String year = q("returnYear");
                Integer.parseInt(year);
                if (find("filing", "pin", pin, "code", "IT1R", "month", "", "year", year) != null) return err("filed", "IT1R");
                BigDecimal due = money(num(q("amountPayableOrRefundable")));
                String ack = ack(), prn = due.signum() > 0 ? prn(pin, "IT1R", due) : "";
                add("filing", "ack", ack, "pin", pin, "code", "IT1R", "month", "", "year", year, "amount", s(due), "prn", prn,
                        "totalTaxPayable", q("totalTaxPayable"), "totalPAYEDeducted", q("totalPAYEDeducted"),
                        "personalRelief", q("personalRelief"), "pension", q("pension"), "details", q("details"));
                return one("Message", prn.isEmpty() ? text("filedAck", ack) : text("filedPrn", ack, prn));
            }
            case "/pay/mriproperty": {
                if (t == null) return err("notFound", pin);
                num(q("MonthlyRent"));
                if (obligation(pin, "MRI") == null)
                    add("obligation", "pin", t.get("pin_no"), "code", "MRI", "active", "Y", "effective", today(0), "rate", MRI_RATE, "brn", "");
                add("property", "pin", t.get("pin_no"), "obligation", "MRI", "LRNumber", q("LRNumber"), "County", q("County"),
                        "MonthlyRent", q("MonthlyRent"));
                return one("Message", text("property", q("LRNumber")));
            }
            default:
                return null;
        }
    }

    // ---- state -------------------------------------------------------------------------------

    private List<Map<String, String>> all(String kind) {
        return db.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    /** Records of a kind whose fields equal the given values (case-insensitive). */
    private List<Map<String, String>> findAll(String kind, String... kv) {
        List<Map<String, String>> out = new ArrayList<>();
        next:
        for (Map<String, String> r : all(kind)) {
            for (int n = 0; n < kv.length; n += 2) if (!kv[n + 1].equalsIgnoreCase(r.get(kv[n]))) continue next;
            out.add(r);
        }
        return out;
    }

    private Map<String, String> find(String kind, String... kv) {
        List<Map<String, String>> l = findAll(kind, kv);
        return l.isEmpty() ? null : l.get(0);
    }

    private Map<String, String> add(String kind, String... kv) {
        Map<String, String> r = new LinkedHashMap<>();
        for (int n = 0; n < kv.length; n += 2) r.put(kv[n], kv[n + 1]);
        all(kind).add(r);
        return r;
    }

    /** A taxpayer by PIN or ID number. */
    private Map<String, String> taxpayer(String pinOrId) {
        if (pinOrId.isEmpty()) return null;
        Map<String, String> t = find("taxpayer", "pin_no", pinOrId);
        return t != null ? t : find("taxpayer", "id_number", pinOrId);
    }

    private Map<String, String> account(String pin) {
        return find("account", "pin", pin);
    }

    private Map<String, String> obligation(String pin, String code) {
        return find("obligation", "pin", pin, "code", code, "active", "Y");
    }

    /** Issues a PRN valid for PRN_DAYS; extra fields are stored with it. */
    private String prn(String pin, String type, BigDecimal amount, String... extra) {
        String no = LocalDate.now().getYear() + String.format("%09d", ++seq);
        Map<String, String> p = add("prn", "payment_reg_no", no, "pin_no", taxpayer(pin).get("pin_no"), "tax_type", type,
                "total_amount", s(amount), "payment_expiry_dt", today(PRN_DAYS), "payment_dt", "");
        for (int n = 0; n < extra.length; n += 2) p.put(extra[n], extra[n + 1]);
        return no;
    }

    private String ack() {
        return "KRA" + LocalDate.now().getYear() + String.format("%09d", ++seq);
    }

    // ---- values and replies ------------------------------------------------------------------

    private String q(String key) {
        return q.getOrDefault(key, "");
    }

    private static boolean sameMobile(String a, String b) {
        String x = a.replaceAll("\\D", ""), y = b.replaceAll("\\D", "");
        return x.length() >= 9 && y.length() >= 9 && x.substring(x.length() - 9).equals(y.substring(y.length() - 9));
    }

    private static String month(String m) {
        return String.format("%02d", Integer.parseInt(m.strip()));
    }

    private static BigDecimal num(String v) {
        return new BigDecimal(v.strip());
    }

    private static BigDecimal money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP);
    }

    private static String s(BigDecimal v) {
        return v.toPlainString();
    }

    private static LocalDate date(String dmy) {
        return LocalDate.parse(dmy, DMY);
    }

    private static String today(int plusDays) {
        return LocalDate.now().plusDays(plusDays).format(DMY);
    }

    private String text(String key, Object... args) {
        return String.format(MSG.get(key)[q("lugha").equals("1") ? 1 : 0], args);
    }

    private Map<String, Object> err(String key, Object... args) {
        return obj("M-Service", text(key, args));
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int n = 0; n < kv.length; n += 2) m.put((String) kv[n], kv[n + 1]);
        return m;
    }

    private static List<Object> one(Object... kv) {
        return List.of(obj(kv));
    }
}
