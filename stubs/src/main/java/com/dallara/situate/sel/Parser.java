// Stand-in for the platform library's sel.Parser (com.dallara.situate is not in the repository).
package com.dallara.situate.sel;

import com.dallara.situate.Any;
import com.dallara.situate.AnyArray;
import com.dallara.situate.MultiTypeString;
import com.dallara.situate.Principal;
import com.dallara.situate.TypeException;

import java.time.Instant;
import java.util.Date;

import javax.script.CompiledScript;
import javax.script.ScriptException;

/**
 * One piece of expression-language text (JavaScript) under a source name such as
 * "task/deploy/hosts.2". parse() checks the syntax; executeExpression/executeScript run it with the
 * variables of a variable set chain; parseJSON reads the text as JSON instead.
 */
public class Parser
{
    private final String source;
    private final String text;
    private int logLevel = 3;
    private int flags;
    private CompiledScript script;

    public Parser(String source, String text, AbstractVariableSet vars)
    {
        this.source = source == null ? "" : source;
        this.text = text == null ? "" : text;
    }

    public Parser(String source, String text, CVariableSet vars)
    {
        this(source, text, (AbstractVariableSet) vars);
    }

    /** Log levels 2 and lower record an evaluation trace (Result.getTraceout). */
    public void setLogLevel(int logLevel)
    {
        this.logLevel = logLevel;
    }

    /** Output flags of the caller (CAnyMap.toJSON(Parser)); the JSON text does not depend on them here. */
    public void setFlags(int flags)
    {
        this.flags = flags;
    }

    /** Checks the syntax; a syntax error comes back as an unsuccessful Result with its location. */
    public Result parse()
    {
        try {
            script = Js.compile(source, text);
            return new Result(true, null, null, null, null);
        } catch (ScriptException e) {
            return Result.failure(Js.error(source, e), null, null);
        }
    }

    /** Runs the text as one expression and returns its value. */
    public Result executeExpression(Principal principal, AbstractVariableSet vars)
    {
        Js.Run run = new Js.Run(principal, vars, logLevel <= 2);
        CAnyMap self = vars == null ? null : vars.getThis();
        CompiledScript code;
        // line numbers are those of statements, so leading line breaks stay in front of the statement
        int body = 0;
        while (body < text.length() && Character.isWhitespace(text.charAt(body)))
            body++;
        String lead = text.substring(0, body);
        String expr = text.substring(body);
        try {
            if (self != null) {
                run.thisValue = new Js.MapObject(self, run);
                code = Js.compile(source, lead + "(function(){return (" + expr + "\n);}).call(" + Js.THIS_NAME + ")");
            } else {
                code = Js.compile(source, lead + "(" + expr + "\n)");
            }
        } catch (ScriptException e) {
            // statements rather than one expression: run it as a script
            return executeScript(principal, vars);
        }
        return run(code, run);
    }

    /** Runs the text as statements; the value is that of the last expression statement. */
    public Result executeScript(Principal principal, AbstractVariableSet vars)
    {
        if (script == null) {
            Result r = parse();
            if (!r.isSuccessful())
                return r;
        }
        return run(script, new Js.Run(principal, vars, logLevel <= 2));
    }

    private Result run(CompiledScript code, Js.Run run)
    {
        try {
            Object v = Js.eval(code, run);
            Any value = Js.toAny(v);
            run.trace("result " + value);
            return new Result(true, value, null, run.out.toString(), run.traceout());
        } catch (ScriptException | RuntimeException e) {
            return Result.failure(Js.error(source, e), run.out.toString(), run.traceout());
        }
    }

    /** Reads the text as JSON: objects become CAnyMap (with their line), arrays CAnyArray. */
    public Result parseJSON()
    {
        try {
            return new Result(true, new JsonReader(text).read(), null, null, null);
        } catch (JsonReader.Failure f) {
            return Result.failure(new Error("SyntaxError", Error.SYNTAX_ERROR, f.getMessage(),
                    new Location[] { new Location(source, f.line) }), null, null);
        }
    }

    public void close()
    {
        script = null;
    }

    /** The scope at the root of every manager set; host objects are defined in it by the caller. */
    public static CVariableSet buildRootVarSet()
    {
        return new CVariableSet();
    }

    /** Makes objects of the class reachable from scripts by property and method name, with the Principal first. */
    public static void registerPrototype(Class<?> c)
    {
        Js.PROTOTYPES.add(c);
    }

    /**
     * Defines a variable from a typed trigger value: type 2 boolean, 3 int32, 4 int64, 5/6 number,
     * 13 date (milliseconds or ISO-8601 text), anything else the text itself.
     */
    public static void defineMtsString(AbstractVariableSet vars, String name, MultiTypeString mts)
    {
        Any value = CAny.NULL;
        if (mts != null && mts.getValue() != null) {
            String v = mts.getValue().trim();
            try {
                switch (mts.getType()) {
                case Any.TYPE_BOOLEAN:
                    value = CAny.bool(Boolean.parseBoolean(v));
                    break;
                case Any.TYPE_INT32:
                    value = CAny.int32(Integer.parseInt(v));
                    break;
                case Any.TYPE_INT64:
                    value = CAny.int64(Long.parseLong(v));
                    break;
                case Any.TYPE_FLOAT:
                case Any.TYPE_DOUBLE:
                    value = CAny.create(Double.parseDouble(v));
                    break;
                case 13:
                    value = CAny.object(v.matches("-?\\d+") ? new Date(Long.parseLong(v)) : Date.from(Instant.parse(v)));
                    break;
                default:
                    value = CAny.createString(mts.getValue());
                }
            } catch (RuntimeException e) {
                value = CAny.createString(mts.getValue());
            }
        }
        try {
            vars.defineVariable(name, value);
        } catch (ReadOnlyVariableSetException e) {
            // the set keeps its own value
        }
    }

    // ------------------------------------------------------------------ coercions

    /** JavaScript ToString of a scalar; maps and arrays are not strings. */
    public static String promoteToString(Any a) throws TypeException
    {
        if (a == null)
            return "null";
        if (a.getType() == Any.TYPE_MAP || a.getType() == Any.TYPE_ARRAY)
            throw new TypeException("notString");
        return jsString(a);
    }

    static String jsString(Any a)
    {
        try {
            switch (a.getType()) {
            case Any.TYPE_STRING:
                return a.getString();
            case Any.TYPE_FLOAT:
            case Any.TYPE_DOUBLE:
                return Values.number(a.getDouble());
            case Any.TYPE_OBJECT:
                return String.valueOf(a.getObject());
            case Any.TYPE_ARRAY: {
                StringBuilder b = new StringBuilder();
                AnyArray arr = a.getArray();
                for (int i = 0; i < arr.size(); i++) {
                    if (i > 0)
                        b.append(',');
                    Any e = arr.get(i);
                    if (e != null && !e.isNull() && !e.isUndefined())
                        b.append(jsString(e));
                }
                return b.toString();
            }
            default:
                return a.toString();
            }
        } catch (TypeException e) {
            return a.toString();
        }
    }

    /** JavaScript ToBoolean of a scalar; maps, arrays, objects and undefined are not booleans. */
    public static boolean promoteToBoolean(Any a) throws TypeException
    {
        if (a == null)
            return false;
        switch (a.getType()) {
        case Any.TYPE_BOOLEAN:
            return a.getBoolean();
        case Any.TYPE_NULL:
            return false;
        case Any.TYPE_INT32:
        case Any.TYPE_INT64:
        case Any.TYPE_FLOAT:
        case Any.TYPE_DOUBLE:
        case Any.TYPE_BIGDECIMAL: {
            double d = a.getDouble();
            return d != 0 && !Double.isNaN(d);
        }
        case Any.TYPE_STRING:
            return !a.getString().isEmpty();
        default:
            throw new TypeException("notBoolean");
        }
    }

    private static double toNumber(Any a, String key) throws TypeException
    {
        if (a == null)
            throw new TypeException(key);
        switch (a.getType()) {
        case Any.TYPE_BOOLEAN:
            return a.getBoolean() ? 1 : 0;
        case Any.TYPE_INT32:
        case Any.TYPE_INT64:
        case Any.TYPE_FLOAT:
        case Any.TYPE_DOUBLE:
        case Any.TYPE_BIGDECIMAL:
            return a.getDouble();
        case Any.TYPE_STRING:
            try {
                String s = a.getString().trim();
                if (s.isEmpty())
                    return 0;
                return Double.parseDouble(s);
            } catch (NumberFormatException e) {
                throw new TypeException(key);
            }
        default:
            throw new TypeException(key);
        }
    }

    /** A number (truncated), a boolean (0/1) or a numeric string as int32. */
    public static int promoteToInt32(Any a) throws TypeException
    {
        if (a != null && a.getType() == Any.TYPE_INT32)
            return a.getInt32();
        double d = toNumber(a, "notInt32");
        if (Double.isNaN(d) || d > Integer.MAX_VALUE || d < Integer.MIN_VALUE)
            throw new TypeException("notInt32");
        return (int) d;
    }

    /** A number (truncated), a boolean (0/1) or a numeric string as int64. */
    public static long promoteToInt64(Any a) throws TypeException
    {
        if (a != null && (a.getType() == Any.TYPE_INT32 || a.getType() == Any.TYPE_INT64))
            return a.getInt64();
        if (a != null && a.getType() == Any.TYPE_STRING) {
            try {
                return Long.parseLong(a.getString().trim());
            } catch (NumberFormatException e) {
                // try as a decimal number
            }
        }
        double d = toNumber(a, "notInt64");
        if (Double.isNaN(d) || d > Long.MAX_VALUE || d < Long.MIN_VALUE)
            throw new TypeException("notInt64");
        return (long) d;
    }
}
