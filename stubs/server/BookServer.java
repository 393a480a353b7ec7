/*
 * Stand-in for the book server, which can't be had here: a small working replacement on the JDK's
 * HttpServer, bound to 127.0.0.1 only. It reads books.tsv beside it at start and computes every
 * answer from it.
 *
 * Run from the project folder: java stubs/server/BookServer.java [port] (default 8089).
 *
 * POST to any path; the form field posted picks the list:
 *   bid -> {"status":"true","data":{"class":[{"cId","cName"}]}}
 *   cid -> {"status":"true","data":{"subject":[{"sId","sName"}]}}
 *   sid -> {"status":"true","data":{"chap":[{"cId","cName","cLink"}]}}
 *   an id that holds nothing -> {"status":"false"}
 * GET /NAME, where NAME is a chapter's cLink or its cId + ".pdf": a one-page PDF with the
 * chapter's name on it, with its Content-Length, or the part that a Range header asks for; anything
 * else: 404.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookServer {

    /** A line of books.tsv: kind (class, subject, chap), the parent's id, id, name, file. */
    record Row(String kind, String parent, String id, String name, String file) {
    }

    /** The form field that asks for each kind, and the JSON keys of its rows. */
    static final String[][] LISTS = {
            {"bid", "class", "cId", "cName"},
            {"cid", "subject", "sId", "sName"},
            {"sid", "chap", "cId", "cName", "cLink"},
    };

    static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    static final List<Row> rows = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of("stubs/server/books.tsv"))) {
            String[] f = line.split("\t");
            if (!line.startsWith("#") && f.length >= 4) {
                rows.add(new Row(f[0], f[1], f[2], f[3], f.length > 4 ? f[4] : null));
            }
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", BookServer::handle);
        server.start();
        System.out.println("Book server on http://127.0.0.1:" + port + "/");
    }

    static void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        int code = 200;
        if (exchange.getRequestMethod().equals("POST")) {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            body = list(form).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        } else {
            String name = exchange.getRequestURI().getPath().substring(1);
            body = "not found".getBytes(StandardCharsets.UTF_8);
            code = 404;
            for (Row row : rows) {
                if (row.kind.equals("chap") && (name.equals(row.file) || name.equals(row.id + ".pdf"))) {
                    body = pdf(row.name);
                    code = 200;
                    exchange.getResponseHeaders().set("Content-Type", "application/pdf");
                }
            }
        }
        // A byte range, as a file host serves it: the downloader learns the file's length from it.
        Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        if (code == 200 && range.matches()) {
            int first = Integer.parseInt(range.group(1));
            int last = range.group(2).isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(range.group(2)), body.length - 1);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + body.length);
            body = Arrays.copyOfRange(body, first, last + 1);
            code = 206;
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The list that the first known field of the form asks for. */
    static String list(String form) {
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            String key = URLDecoder.decode(kv[0], StandardCharsets.UTF_8);
            String id = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            for (String[] list : LISTS) {
                if (list[0].equals(key)) {
                    StringBuilder items = new StringBuilder();
                    for (Row row : rows) {
                        if (row.kind.equals(list[1]) && row.parent.equals(id)) {
                            String[] values = {row.id, row.name, row.file};
                            items.append(items.length() == 0 ? "{" : ",{");
                            for (int i = 2; i < list.length; i++) {
                                items.append(i == 2 ? "" : ",").append(json(list[i])).append(':').append(json(values[i - 2]));
                            }
                            items.append('}');
                        }
                    }
                    if (items.length() > 0) {
                        return "{\"status\":\"true\",\"data\":{" + json(list[1]) + ":[" + items + "]}}";
                    }
                }
            }
        }
        return "{\"status\":\"false\"}";
    }

    static String json(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    /** A one-page PDF with the text on it, its cross-reference table at the true offsets. */
    static byte[] pdf(String text) {
        String escaped = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String content = "BT /F1 24 Tf 72 700 Td (" + escaped + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        out.writeBytes("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            out.writeBytes(((i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        int start = out.size();
        out.writeBytes((xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n"
                + start + "\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }
}
