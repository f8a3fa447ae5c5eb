// Stand-in for the platform library's JavaScript bridge of sel (com.dallara.situate is not in the repository).
// Objects of the registered host classes (Parser.registerPrototype) are wrapped for scripts, and each
// such class is reached by its simple name for its static members (e.g. User.findById('x')).
package com.dallara.situate.sel;

import com.dallara.situate.Any;
import com.dallara.situate.AnyArray;
import com.dallara.situate.AnyMap;
import com.dallara.situate.Principal;
import com.dallara.situate.TypeException;
import com.dallara.situate.regex.XonaPattern;

import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleBindings;
import javax.script.SimpleScriptContext;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;
import org.openjdk.nashorn.api.scripting.JSObject;
import org.openjdk.nashorn.api.scripting.NashornException;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * Runs expression-language code on Nashorn. Each run gets its own JavaScript global; names that the
 * global does not know are looked up in the variable set chain. Objects of registered host classes
 * are seen by scripts through an adapter that passes the caller's Principal as the first argument
 * of every host method (w.name calls W.getName(principal)).
 */
final class Js
{
    private Js()
    {
    }

    private static final ScriptEngine ENGINE = new NashornScriptEngineFactory().getScriptEngine("--no-java", "--no-syntax-extensions");

    static final Set<Class<?>> PROTOTYPES = new CopyOnWriteArraySet<>();

    /** Compiles code under the given source name; a syntax error comes back as ScriptException. */
    static CompiledScript compile(String source, String code) throws ScriptException
    {
        synchronized (ENGINE) {
            ENGINE.put(ScriptEngine.FILENAME, source);
            return ((Compilable) ENGINE).compile(code);
        }
    }

    // ------------------------------------------------------------------ run

    /** A script run: the variable lookups, the output and the trace of one evaluation. */
    static final class Run extends SimpleScriptContext
    {
        final Principal principal;
        final AbstractVariableSet vars;
        final StringWriter out = new StringWriter();
        final StringBuilder trace;
        Object thisValue;

        Run(Principal principal, AbstractVariableSet vars, boolean tracing)
        {
            this.principal = principal;
            this.vars = vars;
            this.trace = tracing ? new StringBuilder() : null;
            Bindings engineScope = new SimpleBindings();
            setBindings(engineScope, ScriptContext.ENGINE_SCOPE);
            setWriter(out);
            setErrorWriter(out);
        }

        void trace(String line)
        {
            if (trace != null)
                trace.append(line).append('\n');
        }

        private Object lookup(String name)
        {
            if (name.equals(THIS_NAME))
                return thisValue == null ? Js.NOT_FOUND : thisValue;
            if (name.equals(OUT_NAME))
                return new OutFunction(out);
            if (vars == null || name.startsWith("nashorn."))
                return Js.NOT_FOUND;
            Object v = vars.lookup(name);
            if (v == AbstractVariableSet.NOT_FOUND) {
                // a registered host class by its name: its static methods, called with the Principal
                for (Class<?> c : PROTOTYPES)
                    if (c.getSimpleName().equals(name))
                        return new HostObject(null, c, this);
                return Js.NOT_FOUND;
            }
            return v;
        }

        @Override
        public int getAttributesScope(String name)
        {
            int scope = super.getAttributesScope(name);
            if (scope != -1)
                return scope;
            return lookup(name) == Js.NOT_FOUND ? -1 : ENGINE_SCOPE;
        }

        @Override
        public Object getAttribute(String name, int scope)
        {
            if (scope == ENGINE_SCOPE && !getBindings(ENGINE_SCOPE).containsKey(name)) {
                Object v = lookup(name);
                if (v == Js.NOT_FOUND)
                    return null;
                if (!name.startsWith("__sel_"))
                    trace("get " + name);
                return toJS(v, this);
            }
            return super.getAttribute(name, scope);
        }

        @Override
        public Object getAttribute(String name)
        {
            if (getBindings(ENGINE_SCOPE).containsKey(name))
                return super.getAttribute(name);
            Object v = lookup(name);
            return v == Js.NOT_FOUND ? super.getAttribute(name) : toJS(v, this);
        }

        String traceout()
        {
            return trace == null ? null : trace.toString();
        }
    }

    static final String THIS_NAME = "__sel_this";

    static final String OUT_NAME = "__sel_out";

    /** Writes its arguments to the run's output without a line break (template text of scriptlets). */
    static final class OutFunction extends AbstractJSObject
    {
        private final StringWriter out;

        OutFunction(StringWriter out)
        {
            this.out = out;
        }

        @Override
        public boolean isFunction()
        {
            return true;
        }

        @Override
        public Object call(Object thiz, Object... args)
        {
            for (Object a : args)
                out.write(String.valueOf(a));
            return null;
        }
    }

    static final Object NOT_FOUND = new Object();

    static Object eval(CompiledScript script, Run run) throws ScriptException
    {
        return script.eval(run);
    }

    // ------------------------------------------------------------------ errors

    /** The expression-language error for a failure of compiling or running a script. */
    static Error error(String source, Throwable t)
    {
        Throwable host = hostCause(t);
        List<Location> where = new ArrayList<>();
        for (StackTraceElement f : NashornException.getScriptFrames(t))
            where.add(new Location(f.getFileName(), f.getLineNumber()));
        if (where.isEmpty()) {
            int line = -1;
            if (t instanceof ScriptException)
                line = ((ScriptException) t).getLineNumber();
            for (Throwable c = t; line < 0 && c != null; c = c.getCause())
                if (c instanceof NashornException)
                    line = ((NashornException) c).getLineNumber();
            where.add(new Location(source, Math.max(line, 1)));
        }
        Location[] tb = where.toArray(new Location[0]);
        if (host != null)
            return new Error(host.getClass().getSimpleName(), Error.HOST_ERROR, String.valueOf(host.getMessage()), tb);

        String msg = null;
        for (Throwable c = t; c != null; c = c.getCause())
            if (c instanceof NashornException) {
                msg = c.getMessage();
                break;
            }
        if (msg == null)
            msg = t.getMessage();
        if (msg == null)
            msg = t.toString();
        String type = "Error";
        int code = Error.SCRIPT_ERROR;
        if (msg.startsWith(source + ":"))
            msg = msg.replaceFirst("^" + Pattern.quote(source) + ":\\d+(:\\d+)? ", "");
        int colon = msg.indexOf(": ");
        if (colon > 0 && msg.substring(0, colon).matches("[A-Z][A-Za-z]*Error")) {
            type = msg.substring(0, colon);
            msg = msg.substring(colon + 2);
        } else if (isSyntax(t)) {
            type = "SyntaxError";
        }
        switch (type) {
        case "SyntaxError": code = Error.SYNTAX_ERROR; break;
        case "ReferenceError": code = Error.REFERENCE_ERROR; break;
        case "TypeError": code = Error.TYPE_ERROR; break;
        default: break;
        }
        return new Error(type, code, msg, tb);
    }

    private static boolean isSyntax(Throwable t)
    {
        for (Throwable c = t; c != null; c = c.getCause())
            if (c.getClass().getSimpleName().equals("ParserException"))
                return true;
        return false;
    }

    private static Throwable hostCause(Throwable t)
    {
        for (Throwable c = t; c != null; c = c.getCause())
            if (c instanceof HostFailure)
                return c.getCause();
        return null;
    }

    /** Carries an exception thrown by a host method through the script engine. */
    static final class HostFailure extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        HostFailure(Throwable cause)
        {
            super(cause.getMessage(), cause);
        }
    }

    // ------------------------------------------------------------------ Java -> script

    static boolean isHost(Object o)
    {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            if (PROTOTYPES.contains(c))
                return true;
        return false;
    }

    static Object toJS(Object o, Run run)
    {
        if (o == null || o instanceof String || o instanceof Boolean || o instanceof Integer || o instanceof Double
                || o instanceof JSObject)
            return o;
        if (o instanceof Long) {
            long l = (Long) o;
            return (Math.abs(l) <= (1L << 53)) ? (Object) (double) l : o;
        }
        if (o instanceof Short || o instanceof Byte)
            return ((Number) o).intValue();
        if (o instanceof Float)
            return ((Float) o).doubleValue();
        if (o instanceof Character)
            return o.toString();
        if (o instanceof Any)
            return anyToJS((Any) o, run);
        if (o instanceof AnyMap)
            return new MapObject((AnyMap) o, run);
        if (o instanceof AnyArray)
            return new ArrayObject((AnyArray) o, run);
        if (o instanceof AbstractVariableSet)
            return new SubSetObject((AbstractVariableSet) o, run);
        if (o instanceof SelBigDecimal)
            return ((SelBigDecimal) o).getBigDecimal().doubleValue();
        if (isHost(o))
            return new HostObject(o, run);
        if (o instanceof Object[])
            return new JavaArrayObject((Object[]) o, run);
        return o;
    }

    static Object anyToJS(Any a, Run run)
    {
        try {
            switch (a.getType()) {
            case Any.TYPE_NULL:
            case Any.TYPE_UNDEFINED:
                return null;
            case Any.TYPE_BOOLEAN:
                return a.getBoolean();
            case Any.TYPE_INT32:
                return a.getInt32();
            case Any.TYPE_INT64:
                return toJS(a.getInt64(), run);
            case Any.TYPE_FLOAT:
            case Any.TYPE_DOUBLE:
            case Any.TYPE_BIGDECIMAL:
                return a.getDouble();
            case Any.TYPE_STRING:
                return a.getString();
            case Any.TYPE_MAP:
                return new MapObject(a.getMap(), run);
            case Any.TYPE_ARRAY:
                return new ArrayObject(a.getArray(), run);
            default:
                return toJS(a.getObject(), run);
            }
        } catch (TypeException e) {
            return a.toString();
        }
    }

    // ------------------------------------------------------------------ script -> Java

    static Any toAny(Object o)
    {
        if (o == null)
            return CAny.NULL;
        if (ScriptObjectMirror.isUndefined(o))
            return CAny.UNDEFINED;
        if (o instanceof Any)
            return (Any) o;
        if (o instanceof Boolean)
            return CAny.bool((Boolean) o);
        if (o instanceof Integer || o instanceof Short || o instanceof Byte)
            return CAny.int32(((Number) o).intValue());
        if (o instanceof Long)
            return CAny.int64((Long) o);
        if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) <= Integer.MAX_VALUE && !(d == 0 && 1 / d < 0))
                return CAny.int32((int) d);
            return CAny.create(d);
        }
        if (o instanceof Number)
            return CAny.create(((Number) o).doubleValue());
        if (o instanceof CharSequence || o instanceof Character)
            return CAny.createString(o.toString());
        if (o instanceof BigDecimal)
            return CAny.decimal(new SelBigDecimal((BigDecimal) o));
        if (o instanceof SelBigDecimal)
            return CAny.decimal((SelBigDecimal) o);
        if (o instanceof MapObject)
            return CAny.map(((MapObject) o).map);
        if (o instanceof ArrayObject)
            return CAny.array(((ArrayObject) o).array);
        if (o instanceof HostObject)
            return CAny.object(((HostObject) o).target);
        if (o instanceof SubSetObject)
            return CAny.object(((SubSetObject) o).vs);
        if (o instanceof JavaArrayObject)
            return toAny(((JavaArrayObject) o).array);
        if (o instanceof AnyMap)
            return CAny.map((AnyMap) o);
        if (o instanceof AnyArray)
            return CAny.array((AnyArray) o);
        if (o instanceof ScriptObjectMirror) {
            ScriptObjectMirror m = (ScriptObjectMirror) o;
            if (m.isArray()) {
                CAnyArray a = new CAnyArray();
                int n = ((Number) m.getMember("length")).intValue();
                for (int i = 0; i < n; i++)
                    a.add(toAny(m.getSlot(i)));
                return CAny.create(a);
            }
            if ("Date".equals(m.getClassName()))
                return CAny.object(new Date(((Number) m.callMember("getTime")).longValue()));
            if (m.isFunction())
                return CAny.object(m);
            if ("String".equals(m.getClassName()) || "Number".equals(m.getClassName()) || "Boolean".equals(m.getClassName()))
                return toAny(m.callMember("valueOf"));
            CAnyMap map = new CAnyMap();
            for (String k : m.keySet())
                map.setAttribute(k, toAny(m.getMember(k)));
            return CAny.create(map);
        }
        if (o instanceof Object[] || (o.getClass().isArray())) {
            CAnyArray a = new CAnyArray();
            int n = Array.getLength(o);
            for (int i = 0; i < n; i++)
                a.add(toAny(Array.get(o, i)));
            return CAny.create(a);
        }
        if (o instanceof Collection) {
            CAnyArray a = new CAnyArray();
            for (Object e : (Collection<?>) o)
                a.add(toAny(e));
            return CAny.create(a);
        }
        return CAny.object(o);
    }

    /** A script value as an argument of a host method parameter of the given type. */
    static Object toJava(Object o, Class<?> type) throws TypeException
    {
        if (o instanceof HostObject)
            o = ((HostObject) o).target;
        else if (o instanceof MapObject)
            o = ((MapObject) o).map;
        else if (o instanceof ArrayObject)
            o = ((ArrayObject) o).array;
        else if (o instanceof JavaArrayObject)
            o = ((JavaArrayObject) o).array;
        if (ScriptObjectMirror.isUndefined(o))
            o = null;
        if (type == Object.class)
            return o instanceof ScriptObjectMirror ? toAny(o) : o;
        if (o == null) {
            if (type.isPrimitive())
                throw new TypeException("notPrimitive");
            return null;
        }
        if (type.isInstance(o))
            return o;
        if (type == String.class)
            return o instanceof Number ? Values.number(((Number) o).doubleValue()) : o.toString();
        if ((type == int.class || type == Integer.class) && o instanceof Number)
            return ((Number) o).intValue();
        if ((type == long.class || type == Long.class) && o instanceof Number)
            return ((Number) o).longValue();
        if ((type == double.class || type == Double.class) && o instanceof Number)
            return ((Number) o).doubleValue();
        if ((type == float.class || type == Float.class) && o instanceof Number)
            return ((Number) o).floatValue();
        if ((type == boolean.class || type == Boolean.class) && o instanceof Boolean)
            return o;
        if (Any.class.isAssignableFrom(type) || AnyMap.class.isAssignableFrom(type) || AnyArray.class.isAssignableFrom(type)) {
            Any a = toAny(o);
            if (type.isInstance(a))
                return a;
            if (a.getType() == Any.TYPE_MAP && type.isInstance(a.getMap()))
                return a.getMap();
            if (a.getType() == Any.TYPE_ARRAY && type.isInstance(a.getArray()))
                return a.getArray();
        }
        if (type == XonaPattern.class && o instanceof CharSequence)
            return XonaPattern.compilePatternAndFlags(o.toString());
        if (type == Date.class && o instanceof ScriptObjectMirror && "Date".equals(((ScriptObjectMirror) o).getClassName()))
            return new Date(((Number) ((ScriptObjectMirror) o).callMember("getTime")).longValue());
        throw new TypeException("notConvertible");
    }

    // ------------------------------------------------------------------ adapters

    /** A map value seen as a script object; writes go to the map. */
    static final class MapObject extends AbstractJSObject
    {
        final AnyMap map;
        private final Run run;

        MapObject(AnyMap map, Run run)
        {
            this.map = map;
            this.run = run;
        }

        @Override
        public Object getMember(String name)
        {
            Any a = map.getAttribute(name);
            return a == null ? null : anyToJS(a, run);
        }

        @Override
        public boolean hasMember(String name)
        {
            return map.getAttribute(name) != null;
        }

        @Override
        public void setMember(String name, Object value)
        {
            map.setAttribute(name, toAny(value));
        }

        @Override
        public Set<String> keySet()
        {
            Set<String> s = new LinkedHashSet<>();
            for (String n : map.getAttributeNames())
                s.add(n);
            return s;
        }

        @Override
        public Collection<Object> values()
        {
            List<Object> l = new ArrayList<>();
            for (String n : map.getAttributeNames())
                l.add(getMember(n));
            return l;
        }

        @Override
        public String getClassName()
        {
            return "Object";
        }

        @Override
        public Object getDefaultValue(Class<?> hint)
        {
            return Values.json(CAny.map(map));
        }
    }

    /** An array value seen as a script array (index, length). */
    static final class ArrayObject extends AbstractJSObject
    {
        final AnyArray array;
        private final Run run;

        ArrayObject(AnyArray array, Run run)
        {
            this.array = array;
            this.run = run;
        }

        @Override
        public boolean isArray()
        {
            return true;
        }

        @Override
        public Object getSlot(int index)
        {
            return index >= 0 && index < array.size() ? anyToJS(array.get(index), run) : null;
        }

        @Override
        public boolean hasSlot(int index)
        {
            return index >= 0 && index < array.size();
        }

        @Override
        public Object getMember(String name)
        {
            if (name.equals("length"))
                return array.size();
            return null;
        }

        @Override
        public boolean hasMember(String name)
        {
            return name.equals("length");
        }

        @Override
        public Set<String> keySet()
        {
            Set<String> s = new LinkedHashSet<>();
            for (int i = 0; i < array.size(); i++)
                s.add(Integer.toString(i));
            return s;
        }

        @Override
        public Collection<Object> values()
        {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < array.size(); i++)
                l.add(getSlot(i));
            return l;
        }

        @Override
        public String getClassName()
        {
            return "Array";
        }

        @Override
        public Object getDefaultValue(Class<?> hint)
        {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < array.size(); i++) {
                if (i > 0)
                    b.append(',');
                Any a = array.get(i);
                if (a != null && !a.isNull() && !a.isUndefined())
                    b.append(Parser.jsString(a));
            }
            return b.toString();
        }
    }

    /** A Java array returned by a host method, seen as a script array whose elements are adapted too. */
    static final class JavaArrayObject extends AbstractJSObject
    {
        final Object[] array;
        private final Run run;

        JavaArrayObject(Object[] array, Run run)
        {
            this.array = array;
            this.run = run;
        }

        @Override
        public boolean isArray()
        {
            return true;
        }

        @Override
        public Object getSlot(int index)
        {
            return index >= 0 && index < array.length ? toJS(array[index], run) : null;
        }

        @Override
        public boolean hasSlot(int index)
        {
            return index >= 0 && index < array.length;
        }

        @Override
        public Object getMember(String name)
        {
            return name.equals("length") ? array.length : null;
        }

        @Override
        public boolean hasMember(String name)
        {
            return name.equals("length");
        }

        @Override
        public Set<String> keySet()
        {
            Set<String> s = new LinkedHashSet<>();
            for (int i = 0; i < array.length; i++)
                s.add(Integer.toString(i));
            return s;
        }

        @Override
        public Collection<Object> values()
        {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < array.length; i++)
                l.add(getSlot(i));
            return l;
        }

        @Override
        public String getClassName()
        {
            return "Array";
        }

        @Override
        public Object getDefaultValue(Class<?> hint)
        {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < array.length; i++) {
                if (i > 0)
                    b.append(',');
                if (array[i] != null)
                    b.append(Parser.jsString(toAny(array[i])));
            }
            return b.toString();
        }
    }

    /** A subset (date, calendar, sit, obj ...) seen as a script object: date.TODAY. */
    static final class SubSetObject extends AbstractJSObject
    {
        final AbstractVariableSet vs;
        private final Run run;

        SubSetObject(AbstractVariableSet vs, Run run)
        {
            this.vs = vs;
            this.run = run;
        }

        @Override
        public Object getMember(String name)
        {
            Object v = vs.lookup(name);
            return v == AbstractVariableSet.NOT_FOUND ? null : toJS(v, run);
        }

        @Override
        public boolean hasMember(String name)
        {
            return vs.lookup(name) != AbstractVariableSet.NOT_FOUND;
        }

        @Override
        public Set<String> keySet()
        {
            Set<String> s = new LinkedHashSet<>();
            for (String n : vs.getLocalVariables())
                s.add(n);
            return s;
        }

        @Override
        public Object getDefaultValue(Class<?> hint)
        {
            return vs.toString();
        }
    }

    /**
     * An object of a registered host class, or with a null target the class itself (its static
     * members): properties map to getters, methods get the Principal first.
     */
    static final class HostObject extends AbstractJSObject
    {
        final Object target;
        final Class<?> type;
        private final Run run;

        HostObject(Object target, Run run)
        {
            this(target, target.getClass(), run);
        }

        HostObject(Object target, Class<?> type, Run run)
        {
            this.target = target;
            this.type = type;
            this.run = run;
        }

        /** Whether m is a member of this object: static for the class itself, else not. */
        boolean member(Method m)
        {
            return Modifier.isStatic(m.getModifiers()) == (target == null) && m.getDeclaringClass() != Object.class;
        }

        private boolean hasMethod(String name)
        {
            for (Method m : type.getMethods())
                if (m.getName().equals(name) && member(m))
                    return true;
            return false;
        }

        private Method getter(String name)
        {
            if (name.isEmpty())
                return null;
            String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            for (String prefix : new String[] { "get", "is" })
                for (Method m : type.getMethods()) {
                    if (!m.getName().equals(prefix + cap) || !member(m))
                        continue;
                    Class<?>[] p = m.getParameterTypes();
                    if (p.length == 0 || (p.length == 1 && p[0] == Principal.class))
                        return m;
                }
            return null;
        }

        @Override
        public Object getMember(String name)
        {
            if (hasMethod(name))
                return new HostMethod(this, name);
            Method g = getter(name);
            if (g != null)
                return invoke(g, new Object[0]);
            return null;
        }

        @Override
        public boolean hasMember(String name)
        {
            return hasMethod(name) || getter(name) != null;
        }

        Object invoke(Method m, Object[] args)
        {
            Class<?>[] p = m.getParameterTypes();
            boolean withPrincipal = p.length > 0 && p[0] == Principal.class;
            Object[] actual = new Object[p.length];
            int shift = withPrincipal ? 1 : 0;
            if (withPrincipal)
                actual[0] = run.principal;
            try {
                for (int i = shift; i < p.length; i++)
                    actual[i] = toJava(args[i - shift], p[i]);
            } catch (TypeException e) {
                throw new HostFailure(e);
            }
            run.trace("call " + type.getSimpleName() + "." + m.getName());
            try {
                return toJS(m.invoke(target, actual), run);
            } catch (InvocationTargetException e) {
                throw new HostFailure(e.getCause());
            } catch (IllegalAccessException e) {
                throw new HostFailure(e);
            }
        }

        @Override
        public String getClassName()
        {
            return type.getSimpleName();
        }

        @Override
        public Object getDefaultValue(Class<?> hint)
        {
            return target == null ? type.getName() : target.toString();
        }
    }

    /** A host method as a script function. */
    static final class HostMethod extends AbstractJSObject
    {
        private final HostObject host;
        private final String name;

        HostMethod(HostObject host, String name)
        {
            this.host = host;
            this.name = name;
        }

        @Override
        public boolean isFunction()
        {
            return true;
        }

        @Override
        public Object call(Object thiz, Object... args)
        {
            Method fallback = null;
            for (Method m : host.type.getMethods()) {
                if (!m.getName().equals(name) || !host.member(m))
                    continue;
                Class<?>[] p = m.getParameterTypes();
                boolean withPrincipal = p.length > 0 && p[0] == Principal.class;
                int wanted = p.length - (withPrincipal ? 1 : 0);
                if (wanted != args.length)
                    continue;
                if (fallback == null)
                    fallback = m;
                if (convertible(p, withPrincipal ? 1 : 0, args))
                    return host.invoke(m, args);
            }
            if (fallback != null)
                return host.invoke(fallback, args);
            throw new HostFailure(new TypeException("noSuchMethod"));
        }

        private static boolean convertible(Class<?>[] p, int shift, Object[] args)
        {
            for (int i = shift; i < p.length; i++) {
                Object a = args[i - shift];
                Class<?> t = p[i];
                if (a == null || ScriptObjectMirror.isUndefined(a)) {
                    if (t.isPrimitive())
                        return false;
                    continue;
                }
                if (t == Object.class || t.isInstance(a))
                    continue;
                boolean number = a instanceof Number;
                if ((t == int.class || t == long.class || t == double.class || t == float.class || t == Integer.class
                        || t == Long.class || t == Double.class) && number)
                    continue;
                if ((t == boolean.class || t == Boolean.class) && a instanceof Boolean)
                    continue;
                if (t == String.class && (a instanceof CharSequence))
                    continue;
                if (t == XonaPattern.class && a instanceof CharSequence)
                    continue;
                return false;
            }
            return true;
        }

        @Override
        public String getClassName()
        {
            return "Function";
        }

        @Override
        public Object getDefaultValue(Class<?> hint)
        {
            return "function " + name + "() { [host code] }";
        }
    }
}
