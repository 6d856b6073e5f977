package cn.norradex.live;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

final class FaqDocument {
    private static final int MAX_FILE = 8 * 1024 * 1024;
    private static final int MAX_TEXT = 350_000;
    private static final String WORD_NS = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
    private static final String PREFIX = "(?:#{1,6}\\s*|[-*•]\\s+|[0-9一二三四五六七八九十]+[.、)）]\\s*)*";
    private static final Pattern QUESTION = Pattern.compile(PREFIX +
            "(?:问题|提问|问|Q)(?:[ \\t]*\\d+)?[ \\t]*[:：][ \\t]*(.*)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern ANSWER = Pattern.compile(PREFIX +
            "(?:答案|回答|答|A)(?:[ \\t]*\\d+)?[ \\t]*[:：][ \\t]*(.*)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern INLINE = Pattern.compile("\\s+" +
            "(?:答案|回答|答|A)(?:[ \\t]*\\d+)?[ \\t]*[:：][ \\t]*", Pattern.CASE_INSENSITIVE);
    private static final Pattern QUESTION_LINE = Pattern.compile(PREFIX +
            "(.{1,300}[？?])$");

    static JSONArray read(InputStream input, String name) throws Exception {
        byte[] data = limited(input, MAX_FILE);
        String lower = name.toLowerCase(Locale.ROOT);
        String text;
        if (lower.endsWith(".docx") || data.length > 3 && data[0] == 'P' && data[1] == 'K') {
            text = docx(data);
        } else if (lower.isEmpty() || lower.endsWith(".txt") || lower.endsWith(".md")) {
            text = decode(data);
        } else {
            throw new IOException("请选择 Word（.docx）、TXT 或 Markdown 文档");
        }
        return parse(text);
    }

    private static byte[] limited(InputStream raw, int limit) throws IOException {
        if (raw == null) throw new IOException("无法打开文档");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = raw.read(buffer)) != -1; ) {
            if (read > limit - output.size()) throw new IOException("文档太大，请拆分后导入");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private static String decode(byte[] data) throws IOException {
        if (data.length >= 2 && (data[0] == (byte) 0xFF && data[1] == (byte) 0xFE ||
                data[0] == (byte) 0xFE && data[1] == (byte) 0xFF)) {
            return new String(data, StandardCharsets.UTF_16);
        }
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
        } catch (CharacterCodingException ignored) {}
        try {
            // UTF-8 解码失败时改用 GB18030。
            return Charset.forName("GB18030").newDecoder().decode(ByteBuffer.wrap(data)).toString();
        } catch (CharacterCodingException ignored) {
            throw new IOException("无法识别文本编码，请另存为 UTF-8");
        }
    }

    private static String docx(byte[] data) throws Exception {
        int total = 0;
        int entries = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (++entries > 4096) break;
                boolean document = entry.getName().equals("word/document.xml");
                int allowance = 24 * 1024 * 1024 - total;
                byte[] part = limited(zip, document ? Math.min(allowance, 4 * 1024 * 1024) : allowance);
                total += part.length;
                if (!document) continue;
                String xml = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(part)).toString();
                if (xml.contains("<!DOCTYPE") || xml.contains("<!ENTITY")) {
                    throw new IOException("Word 文档含不支持的 XML 声明");
                }
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                factory.setExpandEntityReferences(false);
                Node body = factory.newDocumentBuilder()
                        .parse(new InputSource(new StringReader(xml)))
                        .getElementsByTagNameNS(WORD_NS, "body").item(0);
                if (body == null) throw new IOException("Word 文档缺少正文");
                StringBuilder text = new StringBuilder();
                for (Node node = body.getFirstChild(); node != null; node = node.getNextSibling()) {
                    if ("p".equals(node.getLocalName())) text.append(inlineText(node)).append('\n');
                    if ("tbl".equals(node.getLocalName())) appendTable(node, text);
                }
                return text.toString();
            }
        }
        throw new IOException("未找到 Word 正文，请确认文件为 .docx");
    }

    private static void appendTable(Node table, StringBuilder output) {
        for (Node row = table.getFirstChild(); row != null; row = row.getNextSibling()) {
            if (!"tr".equals(row.getLocalName())) continue;
            String question = null;
            String answer = null;
            int cells = 0;
            for (Node cell = row.getFirstChild(); cell != null; cell = cell.getNextSibling()) {
                if (!"tc".equals(cell.getLocalName())) continue;
                cells++;
                if (cells == 1) question = inlineText(cell).trim();
                if (cells == 2) answer = inlineText(cell).trim();
            }
            if (cells != 2 || question.isEmpty() || answer.isEmpty() || isHeader(question, answer)) continue;
            Matcher q = QUESTION.matcher(question.replace('\n', ' '));
            if (q.matches()) question = q.group(1);
            Matcher a = ANSWER.matcher(answer);
            if (a.matches()) answer = a.group(1);
            output.append("\n问：").append(question.replace('\n', ' ')).append("\n答：")
                    .append(answer).append('\n');
        }
    }

    private static boolean isHeader(String q, String a) {
        return q.matches("问题|问|Question|Q") && a.matches("答案|答|回答|Answer|A");
    }

    private static String inlineText(Node node) {
        StringBuilder text = new StringBuilder();
        NodeList descendants = ((Element) node).getElementsByTagNameNS(WORD_NS, "*");
        boolean hasParagraph = false;
        for (int i = 0; i < descendants.getLength(); i++) {
            Node child = descendants.item(i);
            String name = child.getLocalName();
            if ("p".equals(name)) {
                if (hasParagraph) text.append('\n');
                hasParagraph = true;
            }
            if ("t".equals(name)) text.append(child.getTextContent());
            if ("br".equals(name) || "cr".equals(name)) text.append('\n');
            if ("tab".equals(name)) text.append(' ');
        }
        return text.toString();
    }

    static JSONArray parse(String input) throws Exception {
        if (input.length() > MAX_TEXT) throw new IOException("文档文字太多，请拆分后导入");
        if (input.indexOf('\u0000') >= 0) throw new IOException("请选择文字版 Word、TXT 或 Markdown 文件");
        JSONArray result = new JSONArray();
        StringBuilder answer = new StringBuilder();
        String question = null;
        for (String rawLine : input.replace("\uFEFF", "").split("\\R")) {
            String line = rawLine.trim().replace("**", "").replace("__", "");
            if (line.equals("【宣传与回答限制】")) break;
            Matcher q = QUESTION.matcher(line);
            Matcher a = ANSWER.matcher(line);
            Matcher qLine = QUESTION_LINE.matcher(line);
            // 问句行只在尚无问题或当前问题已有回答时开始新的问答。
            boolean startsQuestion = q.matches() ||
                    ((question == null || answer.length() > 0) && qLine.matches());
            if (startsQuestion) {
                add(result, question, answer.toString());
                if (q.matches()) question = q.group(1);
                else question = qLine.group(1);
                answer.setLength(0);
                Matcher inlineAnswer = INLINE.matcher(question);
                if (inlineAnswer.find()) {
                    answer.append(question.substring(inlineAnswer.end()));
                    question = question.substring(0, inlineAnswer.start());
                }
            } else if (question != null) {
                String part = a.matches() ? a.group(1) : rawLine.trim();
                if (answer.length() > 0) answer.append('\n');
                answer.append(part);
            }
        }
        add(result, question, answer.toString());
        if (result.length() == 0) {
            throw new IOException("没有识别到完整问答。请用“问：”“答：”标注，或用 Word 两列表格。");
        }
        return result;
    }

    private static void add(JSONArray result, String question, String answer) throws Exception {
        if (question == null || question.trim().isEmpty() || answer.trim().isEmpty()) return;
        if (result.length() >= 500 || question.length() > 1000 || answer.length() > 6000) {
            throw new IOException("问答超出导入上限，请拆分长文档");
        }
        result.put(new JSONObject().put("q", question.trim())
                .put("a", answer.trim()).put("enabled", true));
    }
}
