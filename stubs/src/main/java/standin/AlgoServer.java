// Stand-in for the recognition algorithm service: a small HTTP server on the loopback address.
// It parses complex documents (docx and xlsx/xls with POI, pdf with PDFBox) into paragraphs and
// tables with their page numbers, computed from the file it is sent; it invents no text.
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBrType;

public class AlgoServer {
    private static final Map<String, JSONObject> TASKS = new ConcurrentHashMap<>();

    /** Starts the server on a free port and returns its base URL. */
    public static String start() throws IOException {
        return serve(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(serve(Integer.parseInt(args[0])));
    }

    private static String serve(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        handle(server, "/ieservice/complex_doc/create_task", AlgoServer::createTask);
        handle(server, "/ieservice/complex_doc/query_result", req -> answer(0, "ok",
                req.getJSONArray("task_ids").toJavaList(String.class).stream().map(id -> TASKS.getOrDefault(id,
                        new JSONObject().fluentPut("task_id", id).fluentPut("status", "error").fluentPut("message", "任务不存在"))).collect(Collectors.toList())));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "algo-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort();
    }

    private static void handle(HttpServer server, String path, Function<JSONObject, JSONObject> handler) {
        server.createContext(path, exchange -> {
            JSONObject reply;
            try {
                reply = handler.apply(JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (RuntimeException e) {
                reply = answer(40002, "bad request: " + e.getMessage(), null);
            }
            byte[] out = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
    }

    private static JSONObject answer(int code, String description, Object data) {
        return new JSONObject().fluentPut("errorCode", code).fluentPut("description", description).fluentPut("data", data);
    }

    /** Parses the sent file at once and keeps its result for the query; answers the task id. */
    private static JSONObject createTask(JSONObject req) {
        String taskId = req.getString("task_id");
        String file = req.getString("file");
        if (taskId == null || file == null) {
            return answer(40002, "task_id and file are required", null);
        }
        JSONObject result = new JSONObject().fluentPut("task_id", taskId).fluentPut("progress", 100);
        try {
            result.putAll(parse(Base64.getDecoder().decode(file), req.getJSONObject("options")));
            result.put("status", "success");
        } catch (Exception e) {
            result.put("status", "error");
            result.put("message", "文档解析失败：" + e.getMessage());
        }
        TASKS.put(taskId, result);
        return answer(0, "ok", new JSONObject().fluentPut("task_id", taskId));
    }

    private static JSONObject parse(byte[] file, JSONObject options) throws IOException {
        boolean tables = options.getBooleanValue("extractTable");
        List<JSONObject> blocks = new ArrayList<>();
        List<JSONObject> pages = new ArrayList<>();
        boolean pdf = FileMagic.valueOf(file) == FileMagic.PDF;
        if (pdf) {
            readPdf(file, blocks, pages);
        } else if (FileMagic.valueOf(file) == FileMagic.OOXML && new String(file, StandardCharsets.ISO_8859_1).contains("word/document.xml")) {
            readWord(file, blocks, tables);
        } else {
            readSheets(file, blocks, tables);
        }
        List<Integer> wanted = options.getJSONArray("extractPages") == null ? List.of() : options.getJSONArray("extractPages").toJavaList(Integer.class);
        if (!wanted.isEmpty()) {
            blocks.removeIf(b -> !wanted.contains(b.getInteger("pageNum")));
            pages.removeIf(p -> !wanted.contains(p.getInteger("pageNum")));
        }
        JSONObject result = new JSONObject();
        if (pdf && "v2".equalsIgnoreCase(options.getString("version"))) {
            pages.forEach(p -> p.put("content", blocks.stream().filter(b -> b.get("pageNum").equals(p.get("pageNum")))
                    .map(b -> b.getString("text")).collect(Collectors.joining("\n\n"))));
            result.put("layout", JSON.toJSONString(pages));
        } else {
            result.put("layout", JSON.toJSONString(blocks));
            result.put("page_info", pages.isEmpty() ? null : JSON.toJSONString(pages));
        }
        if ("true".equalsIgnoreCase(options.getString("useChunk"))) {
            result.put("chunk_list", JSON.toJSONString(chunks(blocks, options)));
        }
        return result;
    }

    private static JSONObject block(String type, String text, List<List<String>> rows, int page, List<Float> site) {
        return new JSONObject(true).fluentPut("type", type).fluentPut("text", text).fluentPut("rows", rows)
                .fluentPut("pageNum", page).fluentPut("site", site);
    }

    /** Paragraphs and tables in body order; a page break (explicit or before a paragraph) starts the next page. */
    private static void readWord(byte[] file, List<JSONObject> blocks, boolean tables) throws IOException {
        try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(file))) {
            int page = 1;
            for (IBodyElement element : doc.getBodyElements()) {
                if (element instanceof XWPFParagraph p) {
                    page += p.isPageBreak() ? 1 : 0;
                    if (!p.getText().isBlank()) {
                        blocks.add(block("paragraph", p.getText().strip(), null, page, null));
                    }
                    for (XWPFRun run : p.getRuns()) {
                        page += (int) run.getCTR().getBrList().stream().filter(br -> br.getType() == STBrType.PAGE).count();
                    }
                } else if (tables && element instanceof XWPFTable t) {
                    blocks.add(block("table", null, t.getRows().stream().map(r -> r.getTableCells().stream()
                            .map(XWPFTableCell::getText).collect(Collectors.toList())).collect(Collectors.toList()), page, null));
                }
            }
        }
    }

    /** One table per non-empty sheet; the sheet number is its page. */
    private static void readSheets(byte[] file, List<JSONObject> blocks, boolean tables) throws IOException {
        DataFormatter formatter = new DataFormatter();
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(file))) {
            for (int i = 0; i < workbook.getNumberOfSheets() && tables; i++) {
                List<List<String>> rows = new ArrayList<>();
                Sheet sheet = workbook.getSheetAt(i);
                for (Row row : sheet) {
                    List<String> cells = new ArrayList<>();
                    for (int c = 0; c < row.getLastCellNum(); c++) {
                        cells.add(formatter.formatCellValue(row.getCell(c)));
                    }
                    rows.add(cells);
                }
                if (!rows.isEmpty()) {
                    blocks.add(block("table", null, rows, i + 1, null));
                }
            }
        }
    }

    /** Paragraphs as PDFBox finds them, each with its page and its box (x0, y0, x1, y1); the page sizes. */
    private static void readPdf(byte[] file, List<JSONObject> blocks, List<JSONObject> pages) throws IOException {
        try (PDDocument doc = Loader.loadPDF(file)) {
            for (int i = 0; i < doc.getNumberOfPages(); i++) {
                PDRectangle box = doc.getPage(i).getMediaBox();
                pages.add(new JSONObject(true).fluentPut("pageNum", i + 1).fluentPut("width", box.getWidth()).fluentPut("height", box.getHeight()));
            }
            PDFTextStripper stripper = new PDFTextStripper() {
                private final StringBuilder text = new StringBuilder();
                private final float[] site = {Float.MAX_VALUE, Float.MAX_VALUE, 0, 0};

                @Override
                protected void writeString(String s, List<TextPosition> positions) {
                    text.append(s);
                    for (TextPosition p : positions) {
                        site[0] = Math.min(site[0], p.getXDirAdj());
                        site[1] = Math.min(site[1], p.getYDirAdj() - p.getHeightDir());
                        site[2] = Math.max(site[2], p.getXDirAdj() + p.getWidthDirAdj());
                        site[3] = Math.max(site[3], p.getYDirAdj());
                    }
                }

                @Override
                protected void writeWordSeparator() {
                    text.append(getWordSeparator());
                }

                @Override
                protected void writeLineSeparator() {
                    text.append('\n');
                }

                @Override
                protected void writeParagraphEnd() {
                    if (!text.toString().isBlank()) {
                        blocks.add(block("paragraph", text.toString().strip(), null, getCurrentPageNo(), List.of(site[0], site[1], site[2], site[3])));
                    }
                    text.setLength(0);
                    site[0] = site[1] = Float.MAX_VALUE;
                    site[2] = site[3] = 0;
                }
            };
            stripper.setSortByPosition(true);
            stripper.getText(doc);
        }
    }

    /** The text (table rows as tab-separated lines) cut after the split characters into chunks of at most chunkSize characters. */
    private static List<String> chunks(List<JSONObject> blocks, JSONObject options) {
        int size = options.getString("chunkSize") == null ? 500 : Integer.parseInt(options.getString("chunkSize"));
        List<String> seps = options.getJSONArray("splitChar") == null || options.getJSONArray("splitChar").isEmpty()
                ? List.of("\n") : options.getJSONArray("splitChar").toJavaList(String.class);
        @SuppressWarnings("unchecked")
        String all = blocks.stream().map(b -> b.getString("text") != null ? b.getString("text")
                : ((List<List<String>>) b.get("rows")).stream().map(r -> String.join("\t", r)).collect(Collectors.joining("\n")))
                .collect(Collectors.joining("\n"));
        List<String> chunks = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String piece : all.split("(?<=" + seps.stream().map(Pattern::quote).collect(Collectors.joining("|")) + ")")) {
            if (current.length() > 0 && current.length() + piece.length() > size) {
                chunks.add(current.toString());
                current.setLength(0);
            }
            current.append(piece);
            while (current.length() > size) {
                chunks.add(current.substring(0, size));
                current.delete(0, size);
            }
        }
        if (current.length() > 0) {
            chunks.add(current.toString());
        }
        return chunks;
    }
}
