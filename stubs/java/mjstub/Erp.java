// Stand-in for the ERP server the app talks to, which cannot be had (see README).
package mjstub;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in server's data and commands (see StandInServer): users, menu, modules, tables,
 * filter schemes, query forms, bills, audit states and messages, loaded from stubs/seed.txt and
 * changed by the commands that change them.
 */
public class Erp {
    static final int PAGE = 20;
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-M-d");

    static class Col {
        String field, title, type, enabled, visible, width, index, extra;
        String[] keys, strs;
    }

    static class Module {
        String id, name, cls, table, group, filters, link;
        List<String[]> bills = new ArrayList<>();
    }

    static class Msg {
        String user, from, module, action, billNo, mji, modId;
        boolean pushed;
    }

    private String db, approver;
    private final Map<String, String[]> users = new HashMap<>();
    private final List<String> main = new ArrayList<>(), item = new ArrayList<>();
    private final Map<String, Module> modules = new LinkedHashMap<>();
    private final Map<String, List<Col>> cols = new HashMap<>();
    private final Map<String, List<String>> fields = new HashMap<>();
    private final Map<String, List<Map<String, String>>> tables = new HashMap<>();
    private final Map<String, String> lookups = new HashMap<>();
    private final Map<String, List<String>> qrows = new HashMap<>();
    private final Map<Integer, String[]> cases = new LinkedHashMap<>();
    private final Map<Integer, List<String>> wrows = new HashMap<>();
    final List<Msg> messages = new ArrayList<>();
    public final Map<Integer, Object[]> datasets = new HashMap<>();
    private final Set<Integer> dnas = new HashSet<>();
    private int nextDataSet = 1, nextDna = 1, nextId = 1000;

    public Erp(Path seed) throws IOException {
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String kind = line.substring(0, line.indexOf(' '));
            String rest = line.substring(kind.length() + 1);
            String[] a = rest.split("\\|", -1);
            switch (kind) {
                case "db": db = rest; break;
                case "approver": approver = rest; break;
                case "user": users.put(a[0], a); break;
                case "main": main.add(rest); break;
                case "item": item.add(rest); break;
                case "module": {
                    Module m = new Module();
                    m.id = a[0]; m.name = a[1]; m.cls = a[2]; m.table = a[3];
                    modules.put(m.id, m);
                    break;
                }
                case "bill": modules.get(a[0]).bills.add(a); break;
                case "lookup": lookups.put(a[0], a[1]); break;
                case "query": {
                    Module m = modules.get(a[0]);
                    m.group = a[1]; m.filters = a[2]; m.link = a[3];
                    break;
                }
                case "qrow": qrows.computeIfAbsent(a[0], k -> new ArrayList<>()).add(a[1]); break;
                case "case": cases.put(Integer.valueOf(a[1]), a); wrows.put(Integer.valueOf(a[1]), new ArrayList<>()); break;
                case "wrow": wrows.get(Integer.valueOf(a[0])).add(a[1]); break;
                case "msg": {
                    Msg m = new Msg();
                    m.user = a[0]; m.pushed = a[1].equals("1"); m.from = a[2]; m.module = a[3];
                    m.action = a[4]; m.billNo = a[5]; m.mji = a[6]; m.modId = a[7];
                    messages.add(m);
                    break;
                }
                case "col": {
                    Col c = new Col();
                    c.field = a[1]; c.title = a[2]; c.type = a[3]; c.enabled = a[4]; c.visible = a[5];
                    c.width = a[6]; c.index = a[7]; c.extra = a[8];
                    if (c.type.equals("ComboBox")) {
                        c.keys = attr(c.extra, "FComboBoxKey").split("#A#D");
                        c.strs = attr(c.extra, "FComboBoxStr").split("#A#D");
                    }
                    cols.computeIfAbsent(a[0], k -> new ArrayList<>()).add(c);
                    break;
                }
                case "fields": fields.put(a[0], List.of(a).subList(1, a.length)); tables.put(a[0], new ArrayList<>()); break;
                case "row": {
                    Map<String, String> row = new LinkedHashMap<>();
                    List<String> names = fields.get(a[0]);
                    for (int i = 0; i < names.size(); i++) {
                        String v = i + 1 < a.length ? a[i + 1] : "";
                        row.put(names.get(i), v.matches("@-?\\d+") ? LocalDate.now().plusDays(Integer.parseInt(v.substring(1))).format(DAY) : v);
                    }
                    tables.get(a[0]).add(row);
                    break;
                }
                default: throw new IOException("Unknown seed line: " + line);
            }
        }
    }

    private static String attr(String text, String name) {
        Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(text);
        return m.find() ? m.group(1) : "";
    }

    /** A request's "Key:value;" parameter; null when it has none. */
    static String p(String req, String key) {
        Matcher m = Pattern.compile("[(;]" + Pattern.quote(key) + ":([^;]*);").matcher(req);
        return m.find() ? m.group(1) : null;
    }

    private static String between(String text, String from, String to) {
        int i = text.indexOf(from);
        return i < 0 ? "" : text.substring(i + from.length(), text.indexOf(to, i + from.length()));
    }

    synchronized int newDna() {
        dnas.add(nextDna);
        return nextDna++;
    }

    synchronized boolean hasDna(int dna) {
        return dnas.contains(dna);
    }

    synchronized void freeDna(int dna) {
        dnas.remove(dna);
    }

    static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String[] user(String req) {
        String[] u = users.get(p(req, "UserName"));
        return u != null && md5(u[1]).equals(p(req, "PassWord")) && db.equals(p(req, "DbName")) ? u : null;
    }

    synchronized String pushLogin(String req) {
        String[] u = user(req);
        return u == null ? null : u[0];
    }

    /** The user's next message not yet pushed, as the push connection sends it. */
    synchronized String nextPush(String user) {
        for (Msg m : messages) {
            if (m.user.equals(user) && !m.pushed) {
                m.pushed = true;
                return "PUSH;MESSAGE:" + m.action + ";UserCName:" + m.from + ";modulename:" + m.module + ";ExecType:" + m.action
                        + ";FBillNo:" + m.billNo + ";MJI:" + m.mji + ";Moduleid:" + m.modId + ";";
            }
        }
        return null;
    }

    private boolean right(String user, String modId) {
        String[] u = users.get(user);
        return u != null && !List.of(u[3].split(",")).contains(modId);
    }

    public synchronized String command(String req) {
        String name = req.substring(0, Math.max(req.indexOf('('), 0));
        String user = p(req, "UserName");
        Module m = modules.get(p(req, "modId"));
        switch (name) {
            case "LOGINMD5": {
                if (!db.equals(p(req, "DbName"))) return "Result:0;;Msgs:数据库 " + p(req, "DbName") + " 不存在;;";
                String[] u = user(req);
                return u == null ? "Result:0;;Msgs:用户名或密码错误;;" : "Result:1;;cName:" + u[2] + ";;";
            }
            case "GetMenuList":
                return "<Main>" + String.join("", main) + "</Main><Item>" + String.join("", item) + "</Item>";
            case "GetMessageList": {
                StringBuilder sb = new StringBuilder();
                int id = 0;
                for (Msg g : messages) {
                    if (g.user.equals(user)) {
                        sb.append(++id).append(",,0,,0,,0,,").append(g.from).append(" 请求 ").append(g.module).append(" ").append(g.action)
                                .append(g.billNo.isEmpty() ? "" : " 单号：" + g.billNo).append(",,").append(g.modId).append(",,")
                                .append(modules.containsKey(g.modId) ? modules.get(g.modId).cls : "无").append(",,").append(g.mji.isEmpty() ? "无" : g.mji).append(";");
                    }
                }
                return id == 0 ? "无效数据;没有消息" : "<Message>" + sb + "</Message>";
            }
            case "CheckRight":
                return open(user, m);
            case "GetChildlistClick":
                return open(user, modules.get(p(req, "QueryModId")));
            case "GetF7Child":
                return open(user, modules.get(lookups.get(p(req, "FID"))));
            case "GetInitChild":
            case "GetWhereToChild": {
                int id = Integer.parseInt(p(req, "DataSetId"));
                if (!datasets.containsKey(id)) id = nextDataSet++;
                List<Map<String, String>> rows = rows(m, req);
                datasets.put(id, new Object[]{m, rows});
                String data = data(listCols(m), rows.subList(0, Math.min(PAGE, rows.size())));
                if (name.equals("GetWhereToChild")) return data;
                return "<DBGridEh1>" + colSpec(listCols(m)) + "</DBGridEh1>" + data + "DataSetId:" + id + ";;"
                        + (m.cls.equals("标准单据") ? "AppAdd:True;;" : "") + (m.link != null ? "QueryModId:" + m.link + ";;" : "");
            }
            case "GetNextToChild":
            case "GetfilterToChild": {
                Object[] ds = datasets.get(Integer.valueOf(p(req, "DataSetId")));
                List<Col> c = listCols((Module) ds[0]);
                @SuppressWarnings("unchecked") List<Map<String, String>> rows = (List<Map<String, String>>) ds[1];
                if (name.equals("GetNextToChild")) {
                    int from = Math.min(Integer.parseInt(p(req, "DataCount")), rows.size());
                    return data(c, rows.subList(from, Math.min(from + PAGE, rows.size())));
                }
                String text = p(req, "Filte");
                List<Map<String, String>> found = new ArrayList<>();
                for (Map<String, String> r : rows) {
                    for (Col col : c) if (shown(col, r.get(col.field)).contains(text)) { found.add(r); break; }
                }
                return data(c, found);
            }
            case "FreeAndnilDataPointer":
                datasets.remove(Integer.valueOf(p(req, "DataSetId")));
                return "Result:1;;";
            case "GetWhereDialog": {
                StringBuilder sb = new StringBuilder("<ModCase>");
                for (String[] c : cases.values()) if (c[0].equals(m.id)) sb.append(c[2]).append(",,").append(c[1]).append(";");
                boolean bill = fields.get(m.table).contains("FStatus");
                sb.append("</ModCase><SDATE>").append(bill ? "True" : "False").append("</SDATE><Status>").append(bill ? "True" : "False").append("</Status><ColStr>");
                for (Col c : listCols(m)) if (c.visible.equals("1")) sb.append(c.title).append(",,").append(c.field).append(";");
                return sb.append("</ColStr><FieldS>").append(String.join(",,", fields.get(m.table))).append("</FieldS>").toString();
            }
            case "GetWhereDialogList": {
                List<String> w = wrows.get(Integer.valueOf(p(req, "WhereID")));
                return w == null ? "" : String.join(";", w) + (w.isEmpty() ? "" : ";");
            }
            case "SetWhereDialogList": {
                int id = Integer.parseInt(p(req, "WhereID"));
                List<String> w = new ArrayList<>();
                for (String r : between(req, "<Data>", "</Data>").split(";")) {
                    if (r.isEmpty()) continue;
                    String[] s = r.split(",,", -1);
                    s[0] = String.valueOf(id);
                    s[1] = String.valueOf(w.size() + 1);
                    w.add(String.join(",,", s));
                }
                if (!wrows.containsKey(id)) return "Result:0;;Msgs:方案不存在;;";
                wrows.put(id, w);
                return "Result:1;;Msgs:方案已保存;;";
            }
            case "GetQueryDialog": {
                StringBuilder sb = new StringBuilder("<Cds1>");
                for (String q : qrows.getOrDefault(m.id, List.of())) sb.append("<Row ").append(q).append(">");
                return sb.append("</Cds1>").toString();
            }
            case "GetF7Result": {
                Module lm = modules.get(lookups.get(p(req, "FID")));
                String key = p(req, "FKeyFiled"), value = p(req, "FKeyFiledValue");
                List<String> values = new ArrayList<>();
                for (Map<String, String> r : tables.get(lm.table)) if (value.equals(r.get(key))) values.addAll(r.values());
                return "FiledS:" + String.join(",,", fields.get(lm.table)) + ";;DATA<:" + String.join(",,", values)
                        + ";;billId:" + p(req, "billId") + ";;r:" + p(req, "r") + ";;c:" + p(req, "c") + ";;";
            }
            case "GetInitBill":
                return initBill(user, m, p(req, "MJI"));
            case "GetNewRowDefault": {
                StringBuilder sb = new StringBuilder("billId:" + p(req, "billId") + ";;r:" + p(req, "r") + ";;<NewRowDefault>");
                for (String d : between(req, "<NewRowDefault>", "</NewRowDefault>").split(" ;;")) {
                    if (d.isEmpty()) continue;
                    sb.append(d, 0, d.indexOf(';') + 1).append(newValue(m, d.substring(d.indexOf(';') + 1))).append(" ;;");
                }
                return sb.append("</NewRowDefault>").toString();
            }
            case "SaveBill":
                return save(m, req);
            case "GetInitAudit":
                return initAudit(user, m, p(req, "MJI"));
            case "SetBillAudit":
                return setAudit(user, m, p(req, "MJI"), p(req, "Audit"));
            default:
                return "命令无效！";
        }
    }

    private String open(String user, Module m) {
        if (m == null) return "Result:0;;Msgs:模块不存在;;";
        if (!right(user, m.id)) return "Result:0;;Msgs:您没有 " + m.name + " 的浏览权限;;";
        StringBuilder sb = new StringBuilder("Result:1;;modId:" + m.id + ";;modName:" + m.name + ";;modClass:" + m.cls + ";;");
        if (m.cls.equals("查询分析")) {
            List<String> params = new ArrayList<>();
            for (String q : qrows.get(m.id)) params.add(attr(q, "FParam") + " " + attr(q, "dataType"));
            sb.append("FParam:").append(String.join("/", params)).append(";;");
        }
        return sb.toString();
    }

    private List<Col> listCols(Module m) {
        if (cols.containsKey(m.id)) return cols.get(m.id);
        List<Col> c = new ArrayList<>(cols.get(m.table));
        c.removeIf(col -> col.type.equals("Image"));
        return c;
    }

    private static String colSpec(List<Col> c) {
        StringBuilder sb = new StringBuilder();
        for (Col col : c) {
            sb.append("<Column title=\"").append(col.title).append("\" dataType=\"").append(col.type).append("\" fieldName=\"").append(col.field)
                    .append("\" endabled=\"").append(col.enabled).append("\" visible=\"").append(col.visible).append("\" UserRight=\"1\" colWidth=\"")
                    .append(col.width).append("\" index=\"").append(col.index).append("\"").append(col.extra.isEmpty() ? "" : " " + col.extra).append(">");
        }
        return sb.toString();
    }

    /** A stored value as the app shows it: a combo box's text for its key. */
    private static String shown(Col c, String v) {
        if (v == null) return "";
        if (c.keys != null) for (int i = 0; i < c.keys.length; i++) if (c.keys[i].equals(v)) return c.strs[i];
        return v;
    }

    private static String data(List<Col> c, List<Map<String, String>> rows) {
        StringBuilder sb = new StringBuilder("<DATA>");
        for (Map<String, String> r : rows) sb.append(row(c, r));
        return sb.append("</DATA>").toString();
    }

    private static String row(List<Col> c, Map<String, String> r) {
        StringBuilder sb = new StringBuilder("<ROW>");
        for (int i = 0; i < c.size(); i++) sb.append("<F").append(i).append(">").append(shown(c.get(i), r.get(c.get(i).field))).append("</F").append(i).append(">");
        return sb.append("</ROW>").toString();
    }

    /** The rows a module list shows for a request: its filter scheme, status, period or query form. */
    private List<Map<String, String>> rows(Module m, String req) {
        List<Map<String, String>> out = new ArrayList<>();
        if (m.cls.equals("查询分析")) {
            Map<String, String> form = new HashMap<>();
            for (String v : between(req, "<Data>", "</Data>").split(";")) {
                if (v.contains(",,")) form.put(v.substring(0, v.indexOf(",,")), v.substring(v.indexOf(",,") + 2).replace("'", ""));
            }
            Predicate<Map<String, String>> ok = r -> true;
            for (String f : m.filters.split("/")) {
                String[] f3 = f.split(" ");
                String value = form.get(f3[0]);
                if (value != null && !value.isEmpty()) ok = ok.and(r -> compare(r.get(f3[1]), f3[2], value));
            }
            Map<String, Map<String, String>> groups = new LinkedHashMap<>();
            for (Map<String, String> r : tables.get(m.table)) {
                if (!ok.test(r)) continue;
                if (m.group.isEmpty()) {
                    out.add(r);
                    continue;
                }
                Map<String, String> g = groups.computeIfAbsent(r.get(m.group), k -> new HashMap<>());
                for (Col c : cols.get(m.id)) {
                    if (c.field.equals(m.group)) g.put(c.field, r.get(c.field));
                    else g.merge(c.field, fmt(c.field.equals("FCount") ? 1 : num(r.get(c.field))), (x, y) -> fmt(num(x) + num(y)));
                }
            }
            out.addAll(groups.values());
        } else {
            int status = p(req, "statusId") == null ? -1 : Integer.parseInt(p(req, "statusId"));
            int period = p(req, "sdateId") == null ? -1 : Integer.parseInt(p(req, "sdateId"));
            List<String[]> where = new ArrayList<>();
            String whereId = p(req, "WhereID");
            if (whereId != null && wrows.containsKey(Integer.valueOf(whereId))) {
                for (String w : wrows.get(Integer.valueOf(whereId))) where.add(w.split(",,", -1));
            }
            LocalDate today = LocalDate.now();
            for (Map<String, String> r : tables.get(m.table)) {
                if (status >= 0 && status <= 3 && r.containsKey("FStatus") && !r.get("FStatus").equals(String.valueOf(status))) continue;
                LocalDate d = r.containsKey("FDate") ? date(r.get("FDate")) : null;
                if (d != null && period == 0 && !(d.getYear() == today.getYear() && d.getMonth() == today.getMonth())) continue;
                if (d != null && period == 1 && !(d.getYear() == today.minusMonths(1).getYear() && d.getMonth() == today.minusMonths(1).getMonth())) continue;
                if (d != null && period == 2 && d.getYear() != today.getYear()) continue;
                if (matches(r, where)) out.add(r);
            }
            if (fields.get(m.table).contains("FBillNo")) out.sort(Comparator.comparing((Map<String, String> r) -> r.get("FBillNo")).reversed());
        }
        return out;
    }

    /** Evaluates a filter scheme's rows, with their And/Or and brackets, for one row. */
    private static boolean matches(Map<String, String> r, List<String[]> where) {
        StringBuilder expr = new StringBuilder();
        for (String[] w : where) {
            if (w.length < 11 || w[9].isBlank()) continue;
            if (expr.length() > 0) expr.append(w[8].trim().equalsIgnoreCase("Or") ? '|' : '&');
            boolean ok = r.containsKey(w[9].trim()) && compare(r.get(w[9].trim()), w[10].trim(), w[6].trim());
            expr.append(w[3].trim()).append(ok ? '1' : '0').append(w[7].trim());
        }
        if (expr.length() == 0) return true;
        int[] pos = {0};
        return or(expr.toString(), pos);
    }

    private static boolean or(String e, int[] pos) {
        boolean v = and(e, pos);
        while (pos[0] < e.length() && e.charAt(pos[0]) == '|') {
            pos[0]++;
            v = and(e, pos) | v;
        }
        return v;
    }

    private static boolean and(String e, int[] pos) {
        boolean v = atom(e, pos);
        while (pos[0] < e.length() && e.charAt(pos[0]) == '&') {
            pos[0]++;
            v = atom(e, pos) & v;
        }
        return v;
    }

    private static boolean atom(String e, int[] pos) {
        if (e.charAt(pos[0]) == '(') {
            pos[0]++;
            boolean v = or(e, pos);
            if (pos[0] < e.length() && e.charAt(pos[0]) == ')') pos[0]++;
            return v;
        }
        return e.charAt(pos[0]++) == '1';
    }

    private static boolean compare(String a, String rel, String b) {
        if (a == null) a = "";
        switch (rel) {
            case "like": return a.contains(b);
            case "Not like": return !a.contains(b);
            case "In": return List.of(b.split(",")).contains(a);
            case "Not In": return !List.of(b.split(",")).contains(a);
            default:
        }
        int c;
        if (date(a) != null && date(b) != null) c = date(a).compareTo(date(b));
        else if (a.matches("-?[\\d.]+") && b.matches("-?[\\d.]+")) c = Double.compare(num(a), num(b));
        else c = a.compareTo(b);
        switch (rel) {
            case "=": return c == 0;
            case "<>": return c != 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            case "<": return c < 0;
            case "<=": return c <= 0;
            default: return false;
        }
    }

    private static LocalDate date(String s) {
        try {
            return LocalDate.parse(s, DAY);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static double num(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    private static String fmt(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    /** A stored row, found by one of its fields (null when none has that value). */
    public synchronized Map<String, String> row(String table, String field, String value) {
        for (Map<String, String> r : tables.get(table)) if (value.equals(r.get(field))) return new HashMap<>(r);
        return null;
    }

    private Map<String, String> bill(Module m, String mji) {
        for (Map<String, String> r : tables.get(m.table)) if (r.get("MJI").equals(mji)) return r;
        return null;
    }

    private String initBill(String user, Module m, String mji) {
        Map<String, String> head = bill(m, mji);
        boolean isNew = mji.equals("{00000000-0000-0000-0000-000000000000}");
        if (head == null && !isNew) return "Result:0;;Msgs:单据不存在;;";
        StringBuilder sb = new StringBuilder("RightButton:");
        if (isNew || head.get("FStatus").equals("0")) sb.append("bsave/");
        if (!isNew) sb.append("baudit/");
        sb.append(";;modName:").append(m.name).append(";;modClass:").append(m.cls).append(";;TABLE:");
        for (String[] b : m.bills) sb.append(b[1]).append(" ").append(b[2]).append(b[4].isEmpty() ? "" : " " + b[4]).append("/");
        sb.append(";;");
        for (String[] b : m.bills) {
            List<Col> c = cols.get(b[3]);
            sb.append("<").append(b[1]).append(">").append(colSpec(c)).append("</").append(b[1]).append("><DATA ").append(b[1]).append(">");
            if (b[4].isEmpty()) {
                if (head != null) sb.append(row(c, head));
            } else {
                String index = b[4].split(" ")[1], master = b[4].split(" ")[2];
                List<Map<String, String>> lines = new ArrayList<>();
                for (Map<String, String> r : tables.get(b[3])) if (head != null && r.get(index).equals(head.get(master))) lines.add(r);
                lines.sort(Comparator.comparingDouble(r -> num(r.get("FEntryID"))));
                for (Map<String, String> r : lines) sb.append(row(c, r));
            }
            sb.append("</DATA ").append(b[1]).append(">");
        }
        return sb.toString();
    }

    private String newValue(Module m, String function) {
        switch (function) {
            case "NewMJI()": return "{" + UUID.randomUUID().toString().toUpperCase() + "}";
            case "NewID()": return "D" + nextId++;
            case "GetDate()": return LocalDate.now().format(DAY);
            case "NewBillNo()": {
                int max = 0;
                for (Map<String, String> r : tables.get(m.table)) max = Math.max(max, Integer.parseInt(r.get("FBillNo").replaceAll("\\D", "")));
                return String.format("%s-%04d", m.table, max + 1);
            }
            default: return "";
        }
    }

    /** Applies the deleted, inserted and updated rows of each table a SaveBill sends. */
    private String save(Module m, String req) {
        String data = req.substring(req.indexOf(";Data:") + 6);
        Pattern filed = Pattern.compile("<Filed>(\\w+)=\"([^\"]*)\"</Filed>");
        for (String type : p(req, "TABLE").split(",,")) {
            String table = null;
            for (String[] b : m.bills) if (b[1].equals(type)) table = b[3];
            List<Map<String, String>> rows = tables.get(table);
            List<String> keys = new ArrayList<>();
            for (Col c : cols.get(table)) if (c.extra.contains("isSetFiled=\"1\"")) keys.add(c.field);
            for (String rs : between(data, "<" + type + ">", "</" + type + ">").split("<ROW>")) {
                if (rs.isEmpty()) continue;
                String state = between(rs, "<RowState=\"", "\">");
                Map<String, String> values = new LinkedHashMap<>();
                for (Matcher f = filed.matcher(rs); f.find(); ) values.put(f.group(1), f.group(2).equals("NULL") ? "" : f.group(2));
                Map<String, String> found = null;
                for (Map<String, String> r : rows) {
                    boolean same = true;
                    for (String k : keys) same &= r.get(k).equals(values.get(k));
                    if (same) found = r;
                }
                if (state.equals("D") && found != null) rows.remove(found);
                if (state.equals("U") && found != null) {
                    for (Map.Entry<String, String> e : values.entrySet()) if (found.containsKey(e.getKey())) found.put(e.getKey(), e.getValue());
                }
                if (state.equals("I")) {
                    Map<String, String> r = new LinkedHashMap<>();
                    for (String f : fields.get(table)) r.put(f, values.getOrDefault(f, ""));
                    rows.add(r);
                }
            }
        }
        return "Result:1;;Msgs:保存成功;;";
    }

    private String initAudit(String user, Module m, String mji) {
        Map<String, String> b = bill(m, mji);
        if (b == null) return "Result:0;;Msgs:单据不存在，请先保存;;";
        switch (b.get("FStatus")) {
            case "1": return "Result:0;;Msgs:单据 " + b.get("FBillNo") + " 已审核;;";
            case "2": return "Result:0;;Msgs:单据 " + b.get("FBillNo") + " 已关闭;;";
            case "3": {
                if (!b.get("FApprover").equals(user)) return "Result:0;;Msgs:单据 " + b.get("FBillNo") + " 正在等待 " + users.get(b.get("FApprover"))[2] + " 审批;;";
                List<Map<String, String>> flow = new ArrayList<>();
                flow.add(Map.of("FStep", "1", "FAction", "提交", "FUser", b.get("FSubmitter"), "FState", "已提交"));
                flow.add(Map.of("FStep", "2", "FAction", "审批", "FUser", users.get(user)[2], "FState", "待审批"));
                return "Result:5;;<DBGridEh1>" + colSpec(cols.get("FLOW")) + "</DBGridEh1>" + data(cols.get("FLOW"), flow);
            }
            default:
                if (num(b.get("FAmount")) >= 10000) {
                    return "Result:1;;Audit:3;;Msgs:金额达到 10000，提交 " + users.get(approver)[2] + " 审批吗？;;";
                }
                return "Result:1;;Audit:1;;Msgs:确定审核单据 " + b.get("FBillNo") + " 吗？;;";
        }
    }

    private String setAudit(String user, Module m, String mji, String audit) {
        Map<String, String> b = bill(m, mji);
        String status = b == null ? "" : b.get("FStatus");
        if (audit.equals("1") && status.equals("0")) {
            b.put("FStatus", "1");
            return "Result:1;;Msgs:审核成功;;";
        }
        if (audit.equals("3") && status.equals("0")) {
            b.put("FStatus", "3");
            b.put("FSubmitter", users.get(user)[2]);
            b.put("FApprover", approver);
            Msg g = new Msg();
            g.user = approver; g.from = users.get(user)[2]; g.module = m.name; g.action = "审批";
            g.billNo = b.get("FBillNo"); g.mji = mji; g.modId = m.id;
            messages.add(g);
            return "Result:1;;Msgs:已提交审批;;";
        }
        if ((audit.equals("51") || audit.equals("50")) && status.equals("3") && b.get("FApprover").equals(user)) {
            b.put("FStatus", audit.equals("51") ? "1" : "0");
            messages.removeIf(g -> g.mji.equals(mji));
            return "Result:1;;Msgs:" + (audit.equals("51") ? "审批通过" : "已驳回") + ";;";
        }
        return "Result:0;;Msgs:单据状态不允许此操作;;";
    }
}
