/*
 * Stand-in for every server the atlas app talks to, so that it can run and be tested offline:
 *  - the map renderer / map server (/atlas/mainmap.php, /atlas/mainmapquiz.php on any host) and the
 *    images it hands out (/atlas/tmp/..., /atlas/Flags/..., legend images under /atlas/),
 *  - the search server (search.php: command=search and command=selectcities),
 *  - the time-zone service (/timezone/LAT/LON), the currency converter (/convert?a=&from=&to=),
 *  - the weather service (/ig/api?weather=CITY) and its icons.
 * Every answer is computed from the request and the place table stubs/places.tsv (P, C and X rows,
 * see below); nothing is canned. All images are plain one-colour placeholders: this is no renderer.
 *
 * The app reaches it through the JVM's http.proxyHost/http.proxyPort, so requests arrive with
 * absolute URIs ("http://maps.example/atlas/...") and are routed by path (and host where needed).
 * Replies are XML without any indentation, because several of the app's parsers index child nodes.
 *
 * Map coordinates are web-mercator metres. Pixel (x,y) of a w x h image of extent minx..maxy is the
 * point (minx + x*(maxx-minx)/w, maxy - y*(maxy-miny)/h). JDK only (Java 17).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class StandInServer {

    /** Radius of the web-mercator sphere in metres, and the largest |y| (latitude 85.0511). */
    static final double R = 6378137.0, MAX_Y = Math.PI * R;
    /** The quizzes' world extent (minx, miny, maxx, maxy); also the extent when a request has none. */
    public static final double[] WORLD = {-21638488.364264, -20062292.972873, 21092652.52873, 20530152.179731};
    /** Image sizes: 763x550 is the default map (CustomView); DrawLineMap's zoom levels 1, 2, 3. */
    public static final int[][] SIZES = {{763, 550}, {1163, 950}, {1463, 1350}};
    static final Pattern MAP_IMAGE = Pattern.compile("map_(\\d{1,4})x(\\d{1,4})_([0-9a-f]{6})\\.png");
    static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    // ---------------------------------------------------------------- the place table

    /** P row: a country, territory, ocean or continent with its lon/lat box (minLon > maxLon crosses 180). */
    public record Place(String name, String kind, String continent,
                        double minLon, double minLat, double maxLon, double maxLat) {
        double width() { return maxLon >= minLon ? maxLon - minLon : maxLon + 360 - minLon; }
        double area() { return width() * (maxLat - minLat); }
        boolean contains(double lon, double lat) {
            boolean inLon = maxLon >= minLon ? lon >= minLon && lon <= maxLon : lon >= minLon || lon <= maxLon;
            return inLon && lat >= minLat && lat <= maxLat;
        }
        public double centreLon() { return wrap(minLon + width() / 2); }
        public double centreLat() { return (minLat + maxLat) / 2; }
        boolean isContinent() { return kind.equals("continent"); }
        /** The map layer this place is drawn on, and the search hit's type. */
        String layer() {
            return isContinent() ? "Continent_Boundary" : kind.equals("ocean") ? "Oceans" : "Country_Boundary";
        }
    }

    /** C row: a city (degrees). */
    public record City(String name, String country, double lat, double lon) {}

    /** X row: a currency and how many units one US dollar buys. */
    public record Money(String code, String name, double perUsd) {}

    public record Table(List<Place> places, List<City> cities, Map<String, Money> money, long stamp) {}

    private static volatile Path tablePath = Paths.get(System.getProperty("standin.places", "stubs/places.tsv"));
    private static Table table = new Table(List.of(), List.of(), Map.of(), Long.MIN_VALUE);

    /** The place table, read again whenever the file changes. */
    public static synchronized Table table() {
        long stamp;
        try {
            stamp = Files.getLastModifiedTime(tablePath).toMillis() * 31 + Files.size(tablePath);
        } catch (IOException e) {
            stamp = -1;
        }
        if (stamp != table.stamp()) table = load(tablePath, stamp);
        return table;
    }

    static Table load(Path path, long stamp) {
        List<Place> places = new ArrayList<>();
        List<City> cities = new ArrayList<>();
        Map<String, Money> money = new LinkedHashMap<>();
        try {
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] f = line.split("\t", -1);
                for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
                try {
                    switch (f[0]) {
                        case "P" -> places.add(new Place(f[1], f[2].toLowerCase(Locale.ROOT), f[3],
                                num(f[4]), num(f[5]), num(f[6]), num(f[7])));
                        case "C" -> cities.add(new City(f[1], f[2], num(f[3]), num(f[4])));
                        case "X" -> money.put(f[1].toUpperCase(Locale.ROOT),
                                new Money(f[1].toUpperCase(Locale.ROOT), f[2], num(f[3])));
                        default -> System.err.println("StandInServer: unknown row: " + line);
                    }
                } catch (RuntimeException bad) {
                    System.err.println("StandInServer: bad row: " + line);
                }
            }
        } catch (IOException e) {
            System.err.println("StandInServer: no place table at " + path.toAbsolutePath());
        }
        return new Table(List.copyOf(places), List.copyOf(cities), Map.copyOf(money), stamp);
    }

    // ---------------------------------------------------------------- geometry (public for tests)

    public static double mercX(double lon) { return Math.toRadians(lon) * R; }

    public static double mercY(double lat) {
        double c = Math.max(-85.0511, Math.min(85.0511, lat));
        return R * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(c) / 2));
    }

    /** Longitude of mercator x, wrapped into [-180, 180). */
    public static double lon(double x) { return wrap(Math.toDegrees(x / R)); }

    /** Latitude of mercator y, y clamped to the projection's range. */
    public static double lat(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.max(-MAX_Y, Math.min(MAX_Y, y)) / R)));
    }

    static double wrap(double lon) { return ((lon + 180) % 360 + 360) % 360 - 180; }

    /** Mercator point of pixel (px, py) of a w x h image showing extent e = {minx, miny, maxx, maxy}. */
    public static double[] toMerc(double[] e, int w, int h, double px, double py) {
        return new double[] {e[0] + px * (e[2] - e[0]) / w, e[3] - py * (e[3] - e[1]) / h};
    }

    /** Nearest pixel of mercator point (x, y) on a w x h image showing extent e. */
    public static int[] toPixel(double[] e, int w, int h, double x, double y) {
        return new int[] {(int) Math.round((x - e[0]) * w / (e[2] - e[0])),
                (int) Math.round((e[3] - y) * h / (e[3] - e[1]))};
    }

    /** The point-query rule: the smallest country/territory/ocean box holding (lon, lat); null if none. */
    public static String placeAt(double lon, double lat) { return placeAt(table().places(), lon, lat); }

    static String placeAt(List<Place> places, double lon, double lat) {
        Place best = null;
        for (Place p : places) {
            if (!p.isContinent() && p.contains(lon, lat) && (best == null || p.area() < best.area())) best = p;
        }
        return best == null ? null : best.name();
    }

    /** What QUERY_POINT answers for pixel (px, py) of a w x h image of extent e. */
    public static String placeAtPixel(double[] e, int w, int h, double px, double py) {
        return placeAtPixel(table().places(), e, w, h, px, py);
    }

    static String placeAtPixel(List<Place> places, double[] e, int w, int h, double px, double py) {
        double[] m = toMerc(e, w, h, px, py);
        return placeAt(places, lon(m[0]), lat(m[1]));
    }

    /**
     * A pixel of a w x h image of extent e whose QUERY_POINT names the place (country, territory or
     * ocean), the one nearest its box centre; null if no pixel does. The quizzes send the tap at
     * (scrollRectX + tapX + 5, scrollRectY + tapY - 20), so tap at (x - scrollRectX - 5, y - scrollRectY + 20).
     */
    public static int[] pixelOf(String name, double[] e, int w, int h) {
        List<Place> places = table().places();
        Place p = places.stream()
                .filter(q -> !q.isContinent() && q.name().equalsIgnoreCase(name)).findFirst().orElse(null);
        if (p == null) return null;
        int[] c = toPixel(e, w, h, mercX(p.centreLon()), mercY(p.centreLat()));
        int[] a = toPixel(e, w, h, mercX(p.minLon()), mercY(p.minLat()));
        int[] b = toPixel(e, w, h, mercX(p.minLon() + p.width()), mercY(p.maxLat()));
        int reach = Math.max(Math.abs(b[0] - a[0]), Math.abs(b[1] - a[1])) / 2 + 2;
        for (int r = 0; r <= reach; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -r; dy <= r; dy++) {
                    int x = c[0] + dx, y = c[1] + dy;
                    if (Math.max(Math.abs(dx), Math.abs(dy)) != r || x < 0 || y < 0 || x >= w || y >= h) continue;
                    if (p.name().equals(placeAtPixel(places, e, w, h, x, y))) return new int[] {x, y};
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- the map server

    static String map(Map<String, String> q) {
        double[] e = extent(q);
        int w = Math.max(1, Math.min(4000, (int) num(q.get("WIDTH"), 763)));
        int h = Math.max(1, Math.min(4000, (int) num(q.get("HEIGHT"), 550)));
        String cmd = q.getOrDefault("CMD", "").toUpperCase(Locale.ROOT);
        StringBuilder more = new StringBuilder();
        if (q.containsKey("lat1")) {
            // DrawLineMap: the world at zoom level 1..3; lat/long are mercator y/x; points are pixels.
            int z = Math.max(1, Math.min(3, (int) num(q.get("ZOOMLEVEL"), 1)));
            w = SIZES[z - 1][0];
            h = SIZES[z - 1][1];
            e = WORLD.clone();
            int[] a = toPixel(e, w, h, num(q.get("long1"), 0), num(q.get("lat1"), 0));
            int[] b = toPixel(e, w, h, num(q.get("long2"), 0), num(q.get("lat2"), 0));
            more.append(tag("point1", a[0])).append(tag("point2", a[1]))
                .append(tag("point3", b[0])).append(tag("point4", b[1])).append(tag("zoomlevel", z));
        } else if (cmd.equals("ZOOM_IN") || cmd.equals("ZOOM_OUT")) {
            double[] c = toMerc(e, w, h, num(q.get("mainmap_x"), w / 2.0), num(q.get("mainmap_y"), h / 2.0));
            double f = cmd.equals("ZOOM_IN") ? 0.25 : 1.0;   // half-width of a half / twice as wide extent
            double hw = (e[2] - e[0]) * f, hh = (e[3] - e[1]) * f;
            e = new double[] {c[0] - hw, c[1] - hh, c[0] + hw, c[1] + hh};
        } else if (cmd.equals("QUERY_POINT")) {
            String name = placeAtPixel(e, w, h, num(q.get("mainmap_x"), 0), num(q.get("mainmap_y"), 0));
            // Nothing there: one blank, so the quizzes compare "" and never keep an older answer.
            more.append("<country>").append(name == null ? " " : esc(name)).append("</country>");
        } else if (cmd.equals("SEARCHTEXT")) {
            double[] framed = frame(q.getOrDefault("string", ""), q.getOrDefault("LAYER_NAME", ""),
                    q.get("country"), w, h);
            more.append(tag("found", framed == null ? 0 : 1));
            e = framed == null ? WORLD.clone() : framed;
        }
        int colour = Objects.hash(Math.round(e[0] / 1000), Math.round(e[1] / 1000), Math.round(e[2] / 1000),
                Math.round(e[3] / 1000), w, h, q.get("ONLAYERS"), q.get("OFFLAYERS")) & 0xffffff;
        String url = String.format(Locale.ROOT, "/atlas/tmp/map_%dx%d_%06x.png", w, h, colour);
        return XML + "<items><item>" + tag("url", url) + tag("minx", e[0]) + tag("miny", e[1]) + tag("maxx", e[2])
                + tag("maxy", e[3]) + tag("width", w) + tag("height", h) + more + "</item></items>";
    }

    static double[] extent(Map<String, String> q) {
        double[] e = {num(q.get("minx"), Double.NaN), num(q.get("miny"), Double.NaN),
                num(q.get("maxx"), Double.NaN), num(q.get("maxy"), Double.NaN)};
        return e[2] > e[0] && e[3] > e[1] ? e : WORLD.clone();   // NaN compares false
    }

    /** Which place kinds a layer name stands for; null for "any". */
    static String layerGroup(String layer) {
        String l = layer.toLowerCase(Locale.ROOT);
        return l.contains("continent") ? "continent" : l.contains("ocean") ? "ocean"
                : l.contains("countr") ? "country" : l.contains("cit") ? "city" : null;
    }

    /** The extent framing a place, continent or city (padded, in the image's proportions); null if unknown. */
    static double[] frame(String name, String layer, String country, int w, int h) {
        Table t = table();
        String group = layerGroup(layer);
        double[] box = null;   // minLon, minLat, maxLon (may pass 180), maxLat
        for (int pass = 0; pass < 2 && box == null; pass++) {   // first in the named layer, then anywhere
            for (Place p : t.places()) {
                String g = p.isContinent() ? "continent" : p.kind().equals("ocean") ? "ocean" : "country";
                if (box == null && p.name().equalsIgnoreCase(name) && (pass == 1 || group == null || g.equals(group))) {
                    box = new double[] {p.minLon(), p.minLat(), p.minLon() + p.width(), p.maxLat()};
                }
            }
            for (City c : t.cities()) {
                if (box == null && c.name().equalsIgnoreCase(name) && (pass == 1 || group == null || group.equals("city"))
                        && (country == null || country.isBlank() || c.country().equalsIgnoreCase(country))) {
                    box = new double[] {c.lon() - 1.5, c.lat() - 1, c.lon() + 1.5, c.lat() + 1};
                }
            }
        }
        if (box == null) return null;
        double x0 = mercX(box[0]), x1 = mercX(box[2]), y0 = mercY(box[1]), y1 = mercY(box[3]);
        double cx = (x0 + x1) / 2, cy = (y0 + y1) / 2, hw = (x1 - x0) * 0.6, hh = (y1 - y0) * 0.6;
        if (hw / hh < (double) w / h) hw = hh * w / h; else hh = hw * h / w;
        return new double[] {cx - hw, cy - hh, cx + hw, cy + hh};
    }

    // ---------------------------------------------------------------- the search server

    static String search(Map<String, String> q) {
        if (q.getOrDefault("command", "").equalsIgnoreCase("selectcities")) return selectCities(q);
        String text = q.getOrDefault("searchtext", "").trim().toLowerCase(Locale.ROOT);
        Table t = table();
        List<String[]> hits = new ArrayList<>();   // name, country, type, description
        if (!text.isEmpty()) {
            for (Place p : t.places()) {
                if (!p.name().toLowerCase(Locale.ROOT).contains(text)) continue;
                boolean land = p.kind().equals("country") || p.kind().equals("territory");
                String where = p.continent().isEmpty() ? "" : " in " + p.continent();
                hits.add(new String[] {p.name(), land ? p.name() : " ", p.layer(),
                        p.isContinent() ? "a continent" : p.kind().equals("ocean") ? "an ocean" : "a " + p.kind() + where});
            }
            for (City c : t.cities()) {
                if (c.name().toLowerCase(Locale.ROOT).contains(text)) {
                    hits.add(new String[] {c.name(), c.country(), "Cities", "a city in " + c.country()});
                }
            }
        }
        // Exact names first, then names starting with the text, then the rest (stable).
        hits.sort(Comparator.comparingInt(hit -> {
            String n = hit[0].toLowerCase(Locale.ROOT);
            return n.equals(text) ? 0 : n.startsWith(text) ? 1 : 2;
        }));
        if (hits.isEmpty()) return XML + "<mow><result>No match for " + esc(text) + "</result></mow>";
        StringBuilder sb = new StringBuilder(XML + "<mow><hits>");
        for (String[] hit : hits.subList(0, Math.min(50, hits.size()))) {
            sb.append("<hit>").append(tag("name", hit[0])).append(tag("country", hit[1]))
              .append(tag("type", hit[2])).append(tag("description", hit[3])).append("</hit>");
        }
        return sb.append("</hits></mow>").toString();
    }

    /**
     * One item per city named value1 (City1, lat1, long1 in mercator metres, latindegree1, longindegree1)
     * and per city named value2 (the same with 2). City names come back as "Name, Country" (the app
     * keeps the text before a comma when it asks again). COUNTRY=true or table1=Countries: the country
     * named value1, at its box centre.
     */
    static String selectCities(Map<String, String> q) {
        Table t = table();
        StringBuilder sb = new StringBuilder(XML + "<items>");
        for (int side = 1; side <= 2; side++) {
            String value = q.getOrDefault("value" + side, "").trim();
            if (value.isEmpty()) continue;
            if (side == 1 && ("true".equalsIgnoreCase(q.get("COUNTRY")) || "Countries".equalsIgnoreCase(q.get("table1")))) {
                for (Place p : t.places()) {
                    if (!p.isContinent() && !p.kind().equals("ocean") && p.name().equalsIgnoreCase(value)) {
                        cityItem(sb, side, p.name(), p.centreLat(), p.centreLon());
                    }
                }
                continue;
            }
            for (City c : t.cities()) {
                if (c.name().equalsIgnoreCase(value)) cityItem(sb, side, c.name() + ", " + c.country(), c.lat(), c.lon());
            }
        }
        return sb.append("</items>").toString();
    }

    static void cityItem(StringBuilder sb, int n, String name, double lat, double lon) {
        sb.append("<item>").append(tag("City" + n, name)).append(tag("lat" + n, mercY(lat)))
          .append(tag("long" + n, mercX(lon))).append(tag("latindegree" + n, lat))
          .append(tag("longindegree" + n, lon)).append("</item>");
    }

    // ---------------------------------------------------------------- time zone, currency, weather

    /** /timezone/LAT/LON: local time at offset round(lon/15) hours, from the clock. */
    static String timeZone(String path) {
        String[] f = path.split("/");
        double lat = num(f.length > 2 ? f[2] : null, 0), lon = wrap(num(f.length > 3 ? f[3] : null, 0));
        int offset = (int) Math.round(lon / 15);
        OffsetDateTime utc = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
        OffsetDateTime local = utc.withOffsetSameInstant(ZoneOffset.ofHours(offset));
        return XML + "<timezone>" + tag("latitude", lat) + tag("longitude", lon)
                + tag("offset", (offset < 0 ? "" : "+") + offset)
                + tag("localtime", local.format(DateTimeFormatter.ofPattern("d MMM yyyy HH:mm:ss", Locale.ENGLISH)))
                + tag("isotime", local.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss xx", Locale.ENGLISH)))
                + tag("utctime", utc.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)))
                + "</timezone>";
    }

    /** a=AMOUNT&from=CODE&to=CODE: a page whose first span of class bld holds "CONVERTED CODE". */
    static String currency(Map<String, String> q) {
        Map<String, Money> money = table().money();
        Money from = money.get(q.getOrDefault("from", "").trim().toUpperCase(Locale.ROOT));
        Money to = money.get(q.getOrDefault("to", "").trim().toUpperCase(Locale.ROOT));
        String a = q.getOrDefault("a", "1").trim();
        double amount = num(a, Double.NaN);
        String page = "<html><head><title>Currency converter</title></head><body><div id=result>";
        if (from == null || to == null || Double.isNaN(amount) || from.perUsd() <= 0) {
            return page + "Cannot convert " + esc(a) + " " + esc(q.getOrDefault("from", "")) + " to "
                    + esc(q.getOrDefault("to", "")) + ".</div></body></html>";
        }
        String converted = String.format(Locale.ROOT, "%.4f", amount / from.perUsd() * to.perUsd());
        return page + esc(a) + " " + from.code() + " = <span class=bld>" + converted + " " + to.code()
                + "</span></div></body></html>";
    }

    static final String[] CONDITIONS = {"Sunny", "Partly Cloudy", "Mostly Cloudy", "Chance of Rain", "Rain"};

    /** Mean temperature in C for a latitude and day: warm at the equator, seasons swapped south of it. */
    static double seasonal(double lat, LocalDate day) {
        double a = Math.abs(lat), season = Math.cos(2 * Math.PI * (day.getDayOfYear() - 200) / 365.25);
        return 29 - 0.38 * a + 0.18 * a * season * Math.signum(lat);
    }

    static String condition(City c, LocalDate day, double celsius) {
        int k = Math.floorMod(Objects.hash(c.name(), c.country(), day.toEpochDay()), CONDITIONS.length);
        return k >= 3 && celsius < 1 ? "Snow" : CONDITIONS[k];
    }

    static String icon(String condition) {
        return "/ig/images/weather/" + condition.toLowerCase(Locale.ROOT).replace(' ', '_') + ".gif";
    }

    static int fahrenheit(double celsius) { return (int) Math.round(celsius * 1.8 + 32); }

    /** weather=CITY ("Name" or "Name, Country"): current conditions and three days from today; unknown: neither. */
    static String weather(String query) {
        String[] parts = query.trim().split("\\s*,\\s*", 2);
        City city = null;
        for (City c : table().cities()) {
            if (city == null && c.name().equalsIgnoreCase(parts[0])
                    && (parts.length < 2 || c.country().equalsIgnoreCase(parts[1]))) city = c;
        }
        if (city == null) return XML + "<weather><problem_cause data=\"unknown city\"/></weather>";
        LocalDate today = LocalDate.now();
        double now = seasonal(city.lat(), today);
        String cond = condition(city, today, now);
        int humidity = 35 + Math.floorMod(Objects.hash(city.name(), today.toEpochDay()), 40) + (cond.contains("Rain") ? 20 : 0);
        StringBuilder sb = new StringBuilder(XML + "<weather><forecast_information>")
                .append(attr("city", city.name() + ", " + city.country())).append(attr("forecast_date", today))
                .append(attr("unit_system", "US")).append("</forecast_information><current_conditions>")
                .append(attr("condition", cond)).append(attr("temp_f", fahrenheit(now)))
                .append(attr("temp_c", Math.round(now))).append(attr("humidity", "Humidity: " + humidity + "%"))
                .append(attr("icon", icon(cond))).append("</current_conditions>");
        for (int i = 0; i < 3; i++) {
            LocalDate day = today.plusDays(i);
            double mean = seasonal(city.lat(), day);
            String c = condition(city, day, mean);
            int spread = 3 + Math.floorMod(Objects.hash(city.name(), city.country(), day.toEpochDay(), 1), 4);
            sb.append("<forecast_conditions>")
              .append(attr("day_of_week", day.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH)))
              .append(attr("low", fahrenheit(mean - spread))).append(attr("high", fahrenheit(mean + spread)))
              .append(attr("icon", icon(c))).append(attr("condition", c)).append("</forecast_conditions>");
        }
        return sb.append("</weather>").toString();
    }

    // ---------------------------------------------------------------- images

    /** Map images carry their size and colour in the name; flags, legends and icons get a colour from theirs. */
    static byte[] image(String path) throws IOException {
        String file = path.substring(path.lastIndexOf('/') + 1);
        Matcher m = MAP_IMAGE.matcher(file);
        if (m.matches()) {
            return png(Math.max(1, Integer.parseInt(m.group(1))), Math.max(1, Integer.parseInt(m.group(2))),
                    Integer.parseInt(m.group(3), 16));
        }
        String p = path.toLowerCase(Locale.ROOT);
        int[] size = p.contains("/flags/") ? new int[] {60, 40} : p.startsWith("/ig/") ? new int[] {40, 40} : new int[] {24, 16};
        return png(size[0], size[1], file.hashCode() & 0xffffff);
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- HTTP

    record Reply(int status, String type, byte[] body) {
        static Reply text(String type, String s) { return new Reply(200, type, s.getBytes(StandardCharsets.UTF_8)); }
    }

    static Reply route(String host, String path, Map<String, String> q) throws IOException {
        String p = path.toLowerCase(Locale.ROOT);
        if (p.endsWith("/mainmap.php") || p.endsWith("/mainmapquiz.php")) return Reply.text("text/xml; charset=UTF-8", map(q));
        if (p.endsWith("/search.php") || host.startsWith("search.")) return Reply.text("text/xml; charset=UTF-8", search(q));
        if (p.startsWith("/timezone/")) return Reply.text("text/xml; charset=UTF-8", timeZone(path));
        if (p.equals("/convert") || host.startsWith("currency.")) return Reply.text("text/html; charset=UTF-8", currency(q));
        if (p.equals("/ig/api")) return Reply.text("text/xml; charset=UTF-8", weather(q.getOrDefault("weather", "")));
        if (p.matches(".*\\.(png|gif|jpe?g)")) return new Reply(200, "image/png", image(path));
        return new Reply(404, "text/plain", ("no stand-in for " + host + path).getBytes(StandardCharsets.UTF_8));
    }

    static void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            URI u = ex.getRequestURI();
            String host = u.getHost() != null ? u.getHost()
                    : Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Host"), "").replaceFirst(":\\d+$", "");
            String path = u.getPath() == null || u.getPath().isEmpty() ? "/" : utf8(u.getPath()).replaceAll("/{2,}", "/");
            r = route(host.toLowerCase(Locale.ROOT), path, query(utf8(u.getRawQuery())));
        } catch (Exception e) {
            r = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.status(), r.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body());
        }
    }

    /** Query parameters, decoded (%20 and + are spaces); empty pieces skipped; the first of a name wins. */
    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String piece : raw.split("&")) {
            if (piece.isEmpty()) continue;
            int eq = piece.indexOf('=');
            q.putIfAbsent(decode(eq < 0 ? piece : piece.substring(0, eq)), eq < 0 ? "" : decode(piece.substring(eq + 1)));
        }
        return q;
    }

    /** The JDK client sends non-ASCII URL text as raw UTF-8 bytes, which arrive as one char per byte. */
    static String utf8(String s) {
        if (s == null || s.chars().allMatch(c -> c < 0x80) || s.chars().anyMatch(c -> c > 0xff)) return s;
        return new String(s.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static double num(String s) { return Double.parseDouble(s.trim()); }

    static double num(String s, double otherwise) {
        try {
            return num(s);
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    static String esc(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    static String tag(String name, Object value) {
        String v = value instanceof Double d ? String.format(Locale.ROOT, "%.6f", d) : esc(value);
        return "<" + name + ">" + v + "</" + name + ">";
    }

    static String attr(String name, Object value) { return "<" + name + " data=\"" + esc(value) + "\"/>"; }

    // ---------------------------------------------------------------- starting

    /** Starts a server on 127.0.0.1:port. Started from a thread of the given daemon state, which its dispatcher inherits. */
    static HttpServer start(int port, boolean daemon) throws IOException, InterruptedException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(job -> {
            Thread t = new Thread(job, "standin-server");
            t.setDaemon(true);
            return t;
        }));
        Thread starter = new Thread(server::start, "standin-start");
        starter.setDaemon(daemon);
        starter.start();
        starter.join();
        return server;
    }

    /**
     * Starts the server once per JVM (ephemeral port, daemon threads), points http.proxyHost/http.proxyPort
     * at it and returns the port; later calls return the same port (also from another class loader,
     * through the system property standin.port).
     */
    public static synchronized int startOnce() {
        String running = System.getProperty("standin.port");
        if (running == null) {
            try {
                running = String.valueOf(start(0, true).getAddress().getPort());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
            System.setProperty("standin.port", running);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", running);
        return Integer.parseInt(running);
    }

    /** Runs on port a[0] (default 8089), with the place table a[1] (default stubs/places.tsv), until killed. */
    public static void main(String[] a) throws Exception {
        if (a.length > 1) tablePath = Paths.get(a[1]);
        HttpServer server = start(a.length > 0 ? Integer.parseInt(a[0]) : 8089, false);
        Table t = table();
        System.err.println("StandInServer: " + t.places().size() + " places, " + t.cities().size() + " cities, "
                + t.money().size() + " currencies from " + tablePath.toAbsolutePath());
        System.out.println(server.getAddress().getPort());
    }
}
