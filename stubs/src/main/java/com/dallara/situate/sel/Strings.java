// Stand-in for the platform library's sel.Strings (com.dallara.situate is not in the repository).
package com.dallara.situate.sel;

import com.dallara.situate.Any;
import com.dallara.situate.Principal;

/**
 * Template expansion of the expression language.
 * <ul>
 * <li>expand: each ${expr} in the text is replaced by the value of the expression. A text that is
 * exactly one ${expr} gives the value itself (an array stays an array); otherwise the result is the
 * text with every value converted as JavaScript converts it to a string.</li>
 * <li>expandScriptlet: the text between &lt;? and ?&gt; is run as one script (blocks share their
 * variables); the text outside is copied to the output, with its ${expr} expanded. The Result's
 * stdout (and value) is the output, including what the code printed with print().</li>
 * </ul>
 */
public final class Strings
{
    private Strings()
    {
    }

    /** The index of the '}' that closes the ${ opened before start, or -1. */
    private static int closing(String text, int start)
    {
        int depth = 0;
        char quote = 0;
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quote != 0) {
                if (c == '\\')
                    i++;
                else if (c == quote)
                    quote = 0;
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '{') {
                depth++;
            } else if (c == '}') {
                if (depth == 0)
                    return i;
                depth--;
            }
        }
        return -1;
    }

    private static int lineAt(String text, int index)
    {
        int line = 1;
        for (int i = 0; i < index; i++)
            if (text.charAt(i) == '\n')
                line++;
        return line;
    }

    private static String repeat(String s, int n)
    {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++)
            b.append(s);
        return b.toString();
    }

    /**
     * Expands ${…} references. mode and logLevel are those of the caller (logLevel 2 or lower records a
     * trace); mode 0 (text) and 4 (query text) expand the same way here.
     */
    public static Result expand(Principal principal, String source, String text, AbstractVariableSet vars, int mode, int logLevel)
    {
        if (text == null)
            text = "";
        StringBuilder out = new StringBuilder();
        StringBuilder trace = logLevel <= 2 ? new StringBuilder() : null;
        int pos = 0;
        while (true) {
            int open = text.indexOf("${", pos);
            int close = open < 0 ? -1 : closing(text, open + 2);
            if (close < 0) {
                out.append(text, pos, text.length());
                break;
            }
            out.append(text, pos, open);
            String expr = text.substring(open + 2, close);
            Parser p = new Parser(source, repeat("\n", lineAt(text, open) - 1) + expr, vars);
            p.setLogLevel(logLevel);
            Result r = p.executeExpression(principal, vars);
            p.close();
            if (trace != null && r.getTraceout() != null)
                trace.append(r.getTraceout());
            if (!r.isSuccessful())
                return new Result(false, null, new Error[] { r.getFirstError() }, null, trace == null ? null : trace.toString());
            Any v = r.getExpressionResult();
            if (open == 0 && close == text.length() - 1)
                return new Result(true, v, null, null, trace == null ? null : trace.toString());
            out.append(Parser.jsString(v));
            pos = close + 1;
        }
        return new Result(true, CAny.createString(out.toString()), null, null, trace == null ? null : trace.toString());
    }

    /** Runs a text with &lt;? code ?&gt; blocks; the two flags of the caller are not used here. */
    public static Result expandScriptlet(Principal principal, String source, String text, AbstractVariableSet vars,
            boolean flag1, boolean flag2, int logLevel)
    {
        if (text == null)
            text = "";
        StringBuilder code = new StringBuilder();
        int pos = 0;
        while (pos < text.length()) {
            int open = text.indexOf("<?", pos);
            int end = open < 0 ? text.length() : open;
            literal(text.substring(pos, end), code);
            if (open < 0)
                break;
            int close = text.indexOf("?>", open + 2);
            String block = text.substring(open + 2, close < 0 ? text.length() : close);
            code.append(block);
            int lastLine = block.lastIndexOf('\n');
            code.append(block.indexOf("//", lastLine + 1) >= 0 ? "\n" : ";");
            pos = close < 0 ? text.length() : close + 2;
        }
        Parser p = new Parser(source, code.toString(), vars);
        p.setLogLevel(logLevel);
        Result r = p.executeScript(principal, vars);
        p.close();
        if (!r.isSuccessful())
            return r;
        return new Result(true, CAny.createString(r.getStdout()), null, r.getStdout(), r.getTraceout());
    }

    /** Script statements that write a template text, with its ${expr} references, to the output. */
    private static void literal(String text, StringBuilder code)
    {
        int pos = 0;
        int lines = 0;
        while (pos < text.length()) {
            int open = text.indexOf("${", pos);
            int close = open < 0 ? -1 : closing(text, open + 2);
            int end = close < 0 ? text.length() : open;
            if (end > pos) {
                String part = text.substring(pos, end);
                code.append(Js.OUT_NAME).append('(').append(Values.quote(part)).append(");");
                lines += part.length() - part.replace("\n", "").length();
            }
            if (close < 0)
                break;
            String expr = text.substring(open + 2, close);
            code.append(Js.OUT_NAME).append("(String((").append(expr).append("\n)));");
            lines -= 1;
            pos = close + 1;
        }
        code.append(repeat("\n", Math.max(lines, 0)));
    }
}
