/*
 * ChatServerStandIn: a stand-in for the MojoWorld chat server, which cannot be had. It answers only
 * what the program asks (protocol: ../shared/gaps/network.md §2 and parser-storage.md §2), computing
 * every answer from the requests it was sent; all state is in memory, per server instance.
 *
 *   java stubs/server/ChatServerStandIn.java <port>      (binds 127.0.0.1; one log line per request)
 *
 * Tests may call ChatServerStandIn.start(port) and stop the returned server with stop(0).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * One instance holds all users, sessions and room lines, and handle is synchronized, so requests
 * are served one at a time against that state.
 */
public class ChatServerStandIn implements HttpHandler {

    /**
     * A room is identified by its index; "move" goes to (room + 1) % 2, and LOCATION_CHANGE
     * reports index + 1.
     */
    static final String[] ROOMS = {"Town Square", "Garden"};
    /**
     * The part of an image path up to its last slash must equal one of these folders exactly.
     */
    static final List<String> IMAGE_FOLDERS = Arrays.asList(
            "/Images/MW/Char/", "/Images/MW/Smiley/", "/Images/MW/Item/", "/Images/User/Char/");
    /**
     * A name such as "happy-A-XY32.png" gives the base "happy-A", the size 32 and the type png.
     */
    static final Pattern SCALED = Pattern.compile("(.+)-[A-Z]{2}(\\d+)\\.(png|jpg)");
    static final Pattern PLAIN = Pattern.compile("(.+)\\.(png|jpg)");

    static class User { String name, pass, gender; }
    /**
     * room indexes ROOMS; seen counts the room lines already sent to this session; step is 0 when
     * no question is open, and 1 to 4 for the question awaiting an answer.
     */
    static class Session { String sid; User user; int room, seen, step; String[] answers = new String[4]; }
    static class Line { String who, rest; Line(String w, String r) { who = w; rest = r; } }

    /**
     * Keying by lower-case name makes "Alice" and "alice" the same user.
     */
    final Map<String, User> users = new HashMap<>();              // key: lower-case name
    /**
     * Insertion order makes present and look list users in the order their sessions were made.
     */
    final Map<String, Session> sessions = new LinkedHashMap<>();  // key: sid
    final List<List<Line>> roomLines = new ArrayList<>();
    final Random random = new Random();
    /**
     * The counter part of the sid keeps sids unique even when the random part repeats.
     */
    int sidCount;
    String sidOut;                                  // X-SID of the answer being built: a known session's sid

    ChatServerStandIn() {
        for (int i = 0; i < ROOMS.length; i++) roomLines.add(new ArrayList<>());
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java stubs/server/ChatServerStandIn.java <port>");
            System.exit(2);
        }
        // With port 0 the system picks a free port, which is why the bound port is read back for
        // the message.
        HttpServer server = start(Integer.parseInt(args[0]));
        System.err.println("ChatServerStandIn listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        // Headless mode lets AWT draw the images on a machine without a display.
        System.setProperty("java.awt.headless", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new ChatServerStandIn());
        server.start();
        return server;
    }

    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath(), query = ex.getRequestURI().getRawQuery();
            byte[] body = ex.getRequestBody().readAllBytes();
            String bodyText = new String(body, StandardCharsets.UTF_8);
            // One line per request: method, path, query, and the body with control chars turned
            // into spaces, so each logged request stays on one line.
            System.out.println(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
                    + (body.length == 0 ? "" : "  body: " + bodyText.replaceAll("[\\x00-\\x1f]", " ")));
            // Image requests need no session and get no X-SID.
            if (path.startsWith("/Images/")) {
                image(ex, path);
                return;
            }
            Map<String, String> q = parseQuery(query);
            // sidOut is a field shared by all requests, so it is cleared before each answer is
            // built.
            sidOut = null;
            String xml;
            if (path.equals("/world/mojava/create")) xml = create(q);
            else if (path.equals("/world/mojava/start")) xml = login(q);
            else if (path.equals("/world/mojava/c/main") || path.equals("/world/client/c/main"))
                xml = bodyText.startsWith("do=") ? answer(bodyText) : chat(q);
            else {
                send(ex, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            if (sidOut != null && sidOut.length() > 0) ex.getResponseHeaders().set("X-SID", sidOut);
            // An empty result still gives a well-formed document, "<dmml/>".
            String doc = xml.length() == 0 ? "<dmml/>" : "<dmml>" + xml + "</dmml>";
            send(ex, 200, "text/xml", doc.getBytes(StandardCharsets.US_ASCII));
        } finally {
            ex.close();
        }
    }

    // ---- create user and login ----

    String create(Map<String, String> q) {
        // The name is trimmed and the password is not, so spaces in a password count.
        String name = q.getOrDefault("user", "").trim(), pass = q.getOrDefault("pass", "");
        if (name.length() == 0) return special("CREATE_USER", "FAILURE", "Please choose a user name.");
        if (users.containsKey(name.toLowerCase())) return special("CREATE_USER", "FAILURE", "The name " + name + " is already taken.");
        if (pass.length() == 0) return special("CREATE_USER", "FAILURE", "Please choose a password.");
        User u = new User();
        u.name = name;
        u.pass = pass;
        // Any gender value other than "F", absent included, gives "M".
        u.gender = "F".equals(q.get("gender")) ? "F" : "M";
        users.put(name.toLowerCase(), u);
        // A new account is logged in at once: its sid goes out in X-SID.
        sidOut = newSession(u).sid;
        return special("CREATE_USER", "SUCCESS", name);
    }

    String login(Map<String, String> q) {
        User u = users.get(q.getOrDefault("user", "").trim().toLowerCase());
        if (u == null) return special("LOGIN", "UNREGISTERED", null);
        if (!u.pass.equals(q.get("pass"))) return special("LOGIN", "ERROR", "Wrong password for " + u.name + ".");
        sidOut = newSession(u).sid;
        return special("CONNECTION", "CONNECTED", null) + special("LOGIN", "CONNECTED", u.name);
    }

    /** A user has one session: a new one replaces the old (keeping its room); a first one arrives in room 0. */
    Session newSession(User u) {
        // Every earlier session of the same user is removed, so a user holds at most one sid.
        Session s = new Session(), old = null;
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
            Session o = it.next();
            if (o.user == u) { old = o; it.remove(); }
        }
        // Counter 3 with random 0xA1 gives "S30000A1".
        s.sid = String.format("S%d%06X", ++sidCount, random.nextInt(1 << 24));
        s.user = u;
        // Keeping seen means the lines said since the last poll are still delivered under the new
        // sid.
        if (old != null) {
            s.room = old.room;
            s.seen = old.seen;
        } else {
            // seen is set before the arrival line is added, so the first poll returns the user's
            // own "arrives." line.
            s.seen = roomLines.get(0).size();
            addLine(0, u.name, " arrives.");
        }
        sessions.put(s.sid, s);
        return s;
    }

    // ---- chat: poll, say, do=... ----

    String chat(Map<String, String> q) {
        Session s = sessions.get(q.get("sid"));
        // An unknown or missing sid gets DISCONNECTED.
        if (s == null) return special("CONNECTION", "DISCONNECTED", null);
        sidOut = s.sid;
        String say = q.get("say"), act = q.get("do");
        // say wins over do; a blank say adds nothing and only returns the unseen lines.
        if (say != null) {
            if (say.trim().length() > 0) addLine(s.room, s.user.name, " says: " + esc(say));
            return unseen(s);
        }
        if (act == null) return unseen(s);
        String name = s.user.name;
        switch (act.trim().toLowerCase()) {
            case "look":
                return look(s);
            case "menu":   // cached by the program for the whole run: the same for every session and room
                return "<_c><a>Things to do:</a><l c=\"look\" ac=\"1\">Look around</l><br/>"
                        + "<l c=\"move\" ac=\"2\">Go to the other room</l><br/>"
                        + "<l c=\"quiz\" ac=\"3\">Answer four questions</l><br/>"
                        + "<l c=\"logout\" ac=\"4\" t=\"2\">Log out</l></_c>";
            case "move": {
                // From room 0 to 1, or from 1 to 0.
                int from = s.room, to = (from + 1) % ROOMS.length;
                addLine(from, name, " leaves for the " + ROOMS[to] + ".");
                s.room = to;
                addLine(to, name, " arrives from the " + ROOMS[from] + ".");
                // seen jumps past the arrival line, so the mover gets the look reply instead of
                // the room's earlier lines.
                s.seen = roomLines.get(to).size();
                return special("LOCATION_CHANGE", String.valueOf(to + 1), ROOMS[to]) + look(s);
            }
            case "logout":
                // The session is removed first, so the "leaves." line goes to the others only.
                sessions.remove(s.sid);
                addLine(s.room, name, " leaves.");
                return "<_i>Goodbye, " + esc(name) + ".</_i>" + special("CONNECTION", "DISCONNECTED", null);
            case "quiz":
                // Step 1 means the first answer is due; answer moves through the later questions.
                s.step = 1;
                return special("QUESTIONER", "START", null) + "<_q t=\"set\">Which way now, " + esc(name)
                        + "?<br/><l c=\"north\" ac=\"1\">North</l><br/><l c=\"south\" ac=\"2\">South</l><br/>"
                        + "<l c=\"stay\" ac=\"3\">Stay here</l></_q>";
            case "1to1": {
                // present includes the asker, hence the minus one; a single other user gives "1
                // other".
                int others = present(s.room).size() - 1;
                return "<_c><n t=\"pb\">Guide</n> whispers to you: <un>Hello " + esc(name) + ", you are in the "
                        + ROOMS[s.room] + " with " + others + (others == 1 ? " other" : " others") + ".</un></_c>";
            }
            default:
                return special("ERROR", "GENERIC", "Unknown command: " + act);
        }
    }

    String look(Session s) {
        // The asker's own name is marked t="s", the others are plain.
        StringBuilder b = new StringBuilder("<_c>You are in the <n t=\"l\">" + ROOMS[s.room] + "</n>.<br/>");
        List<Session> here = present(s.room);
        for (int i = 0; i < here.size(); i++) {
            User u = here.get(i).user;
            b.append(i == 0 ? "" : ", ").append(u == s.user ? "<n t=\"s\">" : "<n>").append(esc(u.name))
             .append("</n><nb/><i n=\"").append(attr(u.name)).append("\" k=\"").append(u.gender)
             .append("\" a=\"").append(attr(u.name)).append("\"/>");
        }
        int next = (s.room + 1) % ROOMS.length;   // a linked image: the door to the other room
        // One user present gives "is here.", more give "are here.".
        b.append(here.size() == 1 ? " is here. " : " are here. ").append("<i n=\"happy-A\" p=\"Smiley\" a=\":-)\"/><br/>")
         .append("<l c=\"move\"><i n=\"door\" p=\"Item\" k=\"").append(next + 1).append("\" a=\"door\"/></l><nb/>")
         .append("<l c=\"move\" ac=\"1\">Go to the ").append(ROOMS[(s.room + 1) % ROOMS.length]).append("</l></_c>");
        return b.toString();
    }

    List<Session> present(int room) {
        List<Session> list = new ArrayList<>();
        for (Session o : sessions.values()) if (o.room == room) list.add(o);
        return list;
    }

    void addLine(int room, String who, String rest) {
        roomLines.get(room).add(new Line(who, rest));
    }

    /** The room's lines this session has not seen yet; the speaker's own name is marked as self. */
    String unseen(Session s) {
        List<Line> lines = roomLines.get(s.room);
        StringBuilder b = new StringBuilder();
        // seen moves forward as lines are written, so each line is sent to a session only once.
        for (; s.seen < lines.size(); s.seen++) {
            Line l = lines.get(s.seen);
            b.append(l.who.equals(s.user.name) ? "<_c><n t=\"s\">" : "<_c><n>").append(esc(l.who)).append("</n>")
             .append(l.rest).append("</_c>");
        }
        return b.toString();
    }

    // ---- questions: POST body "do=<answer, not url-encoded>&sid=<sid>" ----

    String answer(String body) {
        // The last "&sid=" is taken so that an answer containing that text still works; without
        // one, the lookup is on null, which finds no session.
        int cut = body.lastIndexOf("&sid=");
        Session s = sessions.get(cut < 0 ? null : body.substring(cut + 5));
        if (s == null) return special("CONNECTION", "DISCONNECTED", null);
        sidOut = s.sid;
        if (s.step == 0) return special("ERROR", "GENERIC", "There is no open question.");
        // The answer is the text between "do=" and "&sid=", kept exactly as sent.
        String a = body.substring(3, cut);
        if (a.startsWith("menu ")) a = a.substring(5);   // QuestionScreen prefixes it once a cached menu was shown
        // The answer fills the slot of the current step, then ++step picks the next question:
        // answering step 1 leads to case 2, the drinks question.
        s.answers[s.step - 1] = a;
        switch (++s.step) {
            case 2:   // one choice group a question: QuestionScreen answers from the last group it was given
                return "<_q t=\"multiset\">What do you drink?"
                        + "<ch><c n=\"Tea\" v=\"tea\"/><c n=\"Coffee\" v=\"coffee\" ch=\"1\"/><c n=\"Juice\" v=\"juice\"/></ch></_q>";
            case 3:
                return "<_q t=\"multiset\">Which colour do you like?"
                        + "<ra><r n=\"Red\" v=\"red\"/><r n=\"Green\" v=\"green\"/><r n=\"Blue\" v=\"blue\" ch=\"1\"/></ra></_q>";
            case 4:
                // de is the default text and m is 30; the default is attr-escaped because it sits
                // in an attribute.
                return "<_q t=\"text\" m=\"30\" de=\"" + attr("Hello from " + s.user.name)
                        + "\">Last one: what is your motto?</_q>";
            default:
                // After the fourth answer, the step returns to 0 and one summary line goes to the
                // room, such as " answered: south / tea,juice / green / Carpe diem".
                s.step = 0;
                StringBuilder b = new StringBuilder(" answered: ");
                for (int i = 0; i < 4; i++)
                    b.append(i == 0 ? "" : " / ").append(s.answers[i].length() == 0 ? "(nothing)" : esc(s.answers[i]));
                addLine(s.room, s.user.name, b.toString());
                return special("QUESTIONER", "END", null) + unseen(s);
        }
    }

    // ---- images: a PNG (or JPEG) drawn from the requested name ----

    void image(HttpExchange ex, String path) throws IOException {
        int slash = path.lastIndexOf('/');
        String file = decode(path.substring(slash + 1));
        Matcher m = SCALED.matcher(file), p = PLAIN.matcher(file);
        boolean scaled = m.matches();
        // The folder must be in the list and the name must match one of the two patterns;
        // otherwise the reply is 404.
        if (!IMAGE_FOLDERS.contains(path.substring(0, slash + 1)) || !(scaled || p.matches())) {
            send(ex, 404, "text/plain", "No such image\n".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        String base = scaled ? m.group(1) : p.group(1), type = scaled ? m.group(3) : p.group(2);
        // A scaled size is held between 8 and 256, so "x-AB300.png" gives 256; a plain name is 16
        // pixels.
        int size = scaled ? Math.max(8, Math.min(256, Integer.parseInt(m.group(2)))) : 16;
        // A base that ends in "-A" gets 4 frames side by side, so a 32-pixel image is 128 wide;
        // the seed is the base name's hashCode.
        int frames = base.endsWith("-A") ? 4 : 1, seed = base.hashCode();
        BufferedImage img = new BufferedImage(size * frames, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int f = 0; f < frames; f++) {
            int x = f * size, d = Math.max(3, size / 3);
            // The hue is taken from the seed's low byte, moved on by a quarter turn for each frame
            // of four, and wrapped modulo 1.
            g.setColor(Color.getHSBColor(((seed & 0xff) / 256f + f / (float) frames) % 1f, 0.55f, 0.95f));
            g.fillRect(x, 0, size, size);
            g.setColor(Color.DARK_GRAY);
            g.drawRect(x, 0, size - 1, size - 1);
            // A dot of diameter d circles the centre at radius size / 5, one step per frame,
            // starting at an angle given by bits 8 to 10 of the seed.
            double angle = 2 * Math.PI * f / frames + ((seed >> 8) & 7);
            g.fillOval(x + (int) (size / 2 + Math.cos(angle) * size / 5) - d / 2,
                       (int) (size / 2 + Math.sin(angle) * size / 5) - d / 2, d, d);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, type.equals("jpg") ? "jpg" : "png", out);
        send(ex, 200, type.equals("jpg") ? "image/jpeg" : "image/png", out.toByteArray());
    }

    // ---- helpers ----

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);   // body is never empty: Content-Length is sent
        ex.getResponseBody().write(body);
    }

    static String special(String t, String v, String d) {
        // d is left out when null, and its value is escaped as an attribute.
        return "<_s t=\"" + t + "\" v=\"" + v + "\"" + (d == null ? "" : " d=\"" + attr(d) + "\"") + "/>";
    }

    /**
     * Query values come from StringUtils.urlEncode: %XX is one Latin-1 char (a char above Latin-1 comes
     * as its UTF-8 bytes and is read here as that many Latin-1 chars); '+' (curl) is a space.
     */
    static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        if (query != null)
            for (String part : query.split("&")) {
                int eq = part.indexOf('=');
                // A part without '=' or with an empty name is skipped, and a repeated name keeps
                // its last value.
                if (eq > 0) map.put(part.substring(0, eq), decode(part.substring(eq + 1)));
            }
        return map;
    }

    static String decode(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A '%' not followed by two hex digits is kept as it is.
            if (c == '%' && i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9A-Fa-f]{2}")) {
                // For example, "%E9" becomes the single char é.
                b.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else b.append(c == '+' ? ' ' : c);
        }
        return b.toString();
    }

    /** XML text, ASCII only, no line breaks. */
    static String esc(String s) {
        StringBuilder b = new StringBuilder();
        // Control chars become spaces and chars above 126 become numeric references, so é gives
        // "&#233;".
        for (char c : s.toCharArray()) {
            if (c == '&') b.append("&amp;");
            else if (c == '<') b.append("&lt;");
            else if (c == '>') b.append("&gt;");
            else if (c == '"') b.append("&quot;");
            else if (c == '\'') b.append("&apos;");
            else if (c < 32) b.append(' ');
            else if (c > 126) b.append("&#").append((int) c).append(';');
            else b.append(c);
        }
        return b.toString();
    }

    /** An attribute value: a leading '*' would be expanded by DmmlParser, "**" gives it literally. */
    static String attr(String s) {
        // For example, "*x" is written as "**x".
        return (s.startsWith("*") ? "*" : "") + esc(s);
    }
}
