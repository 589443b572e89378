/*
 * A tracked configuration file definition of a pattern: the file path expression, the CI type of
 * the file CI and whether content is saved. The expression is a "+"-joined list of quoted
 * literals and context variables ($name).
 */
package com.draritra.sw.kb.pattern;

import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.dto.CiDtoConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TrackedFileDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String filePath;
    private String trackedFileCiType;
    private boolean saveContent;

    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public String getTrackedFileCiType() { return trackedFileCiType; }
    public void setTrackedFileCiType(String type) { this.trackedFileCiType = type; }
    public boolean isSaveContent() { return saveContent; }
    public void setSaveContent(boolean saveContent) { this.saveContent = saveContent; }

    /** Evaluates the path expression; null when a referenced variable has no value. */
    public String getFilePathExpression(ExecutionContext ctx) {
        StringBuilder sb = new StringBuilder();
        for (String token : splitTokens(filePath)) {
            String t = token.trim();
            if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) {
                sb.append(t.substring(1, t.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\"));
            } else if (!t.isEmpty()) {
                Object v = ctx.getAttribute(t.startsWith("$") ? t.substring(1) : t);
                if (v == null)
                    return null;
                sb.append(v);
            }
        }
        return sb.toString();
    }

    private static List<String> splitTokens(String expr) {
        List<String> tokens = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; expr != null && i < expr.length(); i++) {
            char c = expr.charAt(i);
            if (c == '\\' && quoted && i + 1 < expr.length()) {
                cur.append(c).append(expr.charAt(++i));
                continue;
            }
            if (c == '"')
                quoted = !quoted;
            if (c == '+' && !quoted) {
                tokens.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        tokens.add(cur.toString());
        return tokens;
    }

    /** File names matching the evaluated expression on the target host. */
    public List<String> getFilesNamesByExpression(String expression, ExecutionContext ctx) {
        return ctx.getCommandManager().getFilesNamesByExpression(expression, ctx);
    }

    /** The file CI record for one resolved path. */
    public Map<String, Serializable> convertToCi(String path, ExecutionContext ctx) {
        Map<String, Serializable> ci = new LinkedHashMap<String, Serializable>();
        ci.put(CiDtoConstants.TRACKED_FILE_FILE_PATH.getName(), path);
        ci.put("name", path);
        return ci;
    }
}
