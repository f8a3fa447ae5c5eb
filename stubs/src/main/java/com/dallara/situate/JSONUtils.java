// Stand-in for the platform library's JSON mapping helper (com.dallara.situate is not in the repository), built on Jackson.
package com.dallara.situate;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * JSON writing (JBuilder) and reading (JReader) for JSONSupport beans.
 * Flag 2 of create/convertToJSON gives indented output; other flags give compact output.
 * A Date is written as an ISO-8601 instant in UTC ("2018-01-19T12:10:00Z"); dateFromString and parse read it back.
 */
public class JSONUtils
{
    public static final int FLAG_INDENT = 2;

    /**
     * Member naming the concrete class of a bean that extends another JSON bean (a WorkflowConfigObject or
     * SubSchedule subclass), so that reading it as the declared base class builds the subclass.
     */
    static final String CLASS_MEMBER = "javaClass";

    private static final JsonNodeFactory NODES = JsonNodeFactory.withExactBigDecimals(true);

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN)
            .setNodeFactory(NODES);

    private static final DateTimeFormatter DATE_PARSER = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            .optionalStart().appendOffset("+HH:MM", "Z").optionalEnd()
            .optionalStart().appendOffset("+HHMM", "Z").optionalEnd()
            .optionalStart().appendOffset("+HH", "Z").optionalEnd()
            .toFormatter();

    public static JBuilder create()
    {
        return new JBuilder(0, null);
    }

    public static JBuilder create(int flags, Locale locale)
    {
        return new JBuilder(flags, locale);
    }

    /** JSON text of o (a JSONSupport bean, Attributes, collection, map, array or plain value). */
    public static String convertToJSON(int flags, Locale locale, Object o) throws NoJSONMappingException
    {
        JBuilder b = new JBuilder(flags, locale);
        b.root = b.toNode(o);
        return b.toString();
    }

    /** Reads one object of type c (no-arg constructor + decodeJSON) from the stream. */
    public static <T> T convertFromJSON(Class<T> c, InputStream in) throws JSONException
    {
        JsonNode node;
        try {
            node = MAPPER.readTree(in);
        } catch (IOException e) {
            throw new JSONException("Unable to parse JSON: " + e.getMessage(), e);
        }
        return fromNode(c, node, null);
    }

    /** Inverse of append(key, Date): null for null or empty text. */
    public static Date dateFromString(String s) throws JSONException
    {
        if (s == null || s.isEmpty())
            return null;
        try {
            return parse(s);
        } catch (ParseException e) {
            throw new JSONException("Not a date: " + s, e);
        }
    }

    /** Parses milliseconds since the epoch, or an ISO-8601 local date-time with an offset (Z, +01:00, +0100 or +01). */
    public static Date parse(String s) throws ParseException
    {
        if (s == null)
            throw new ParseException("null date", 0);
        String t = s.trim();
        if (t.matches("-?\\d+"))
            return new Date(Long.parseLong(t));
        try {
            return Date.from(Instant.from(DATE_PARSER.parse(t)));
        } catch (DateTimeException e) {
            ParseException pe = new ParseException("Not an ISO-8601 date with offset: " + s, 0);
            pe.initCause(e);
            throw pe;
        }
    }

    static String formatDate(Date d)
    {
        return DateTimeFormatter.ISO_INSTANT.format(d.toInstant());
    }

    /** s as a quoted JSON string. */
    static String quote(String s)
    {
        return "\"" + new String(JsonStringEncoder.getInstance().quoteAsString(s)) + "\"";
    }

    static String write(JsonNode node, boolean indent)
    {
        try {
            return indent ? MAPPER.writer(SerializationFeature.INDENT_OUTPUT).writeValueAsString(node) : MAPPER.writeValueAsString(node);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Converts a JSON node to an instance of c. */
    @SuppressWarnings("unchecked")
    static <T> T fromNode(Class<T> c, JsonNode n, Locale locale) throws JSONException
    {
        if (n == null || n.isNull() || n.isMissingNode())
            return null;
        Object v;
        if (c == String.class)
            v = n.isValueNode() ? n.asText() : n.toString();
        else if (c == Integer.class || c == int.class)
            v = Integer.valueOf(toInt(n));
        else if (c == Long.class || c == long.class)
            v = Long.valueOf(toLong(n));
        else if (c == Boolean.class || c == boolean.class)
            v = Boolean.valueOf(toBoolean(n));
        else if (c == Double.class || c == double.class)
            v = Double.valueOf(toDouble(n));
        else if (c == BigDecimal.class)
            v = n.isNumber() ? n.decimalValue() : new BigDecimal(n.asText());
        else if (c == Date.class)
            v = dateFromString(n.asText());
        else if (c == Attributes.class || c == AnyMap.class)
            v = toAttributes(n);
        else if (c == Attribute.class || c == Any.class)
            v = toAttribute(n);
        else if (JSONSupport.class.isAssignableFrom(c)) {
            if (!n.isObject())
                throw new JSONException("Expected a JSON object for " + c.getName() + ", found " + n.getNodeType());
            JSONSupport bean;
            try {
                JsonNode cn = n.get(CLASS_MEMBER);
                if (cn != null && cn.isTextual()) {
                    Class<?> k = Class.forName(cn.asText(), false, c.getClassLoader());
                    if (c.isAssignableFrom(k))
                        c = (Class<T>) k;
                }
                Constructor<T> ctor = c.getDeclaredConstructor();
                ctor.setAccessible(true);
                bean = (JSONSupport) ctor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new JSONException("Unable to create " + c.getName() + ": " + e, e);
            }
            bean.decodeJSON(new JReader((ObjectNode) n, locale));
            v = bean;
        } else
            throw new JSONException("No JSON mapping for " + c.getName());
        return (T) v;
    }

    private static int toInt(JsonNode n) throws JSONException
    {
        if (n.isNumber())
            return n.asInt();
        if (n.isBoolean())
            return n.asBoolean() ? 1 : 0;
        try {
            return Integer.parseInt(n.asText().trim());
        } catch (NumberFormatException e) {
            throw new JSONException("Not an integer: " + n);
        }
    }

    private static long toLong(JsonNode n) throws JSONException
    {
        if (n.isNumber())
            return n.asLong();
        try {
            return Long.parseLong(n.asText().trim());
        } catch (NumberFormatException e) {
            throw new JSONException("Not a long: " + n);
        }
    }

    private static double toDouble(JsonNode n) throws JSONException
    {
        if (n.isNumber())
            return n.asDouble();
        try {
            return Double.parseDouble(n.asText().trim());
        } catch (NumberFormatException e) {
            throw new JSONException("Not a number: " + n);
        }
    }

    private static boolean toBoolean(JsonNode n) throws JSONException
    {
        if (n.isBoolean())
            return n.booleanValue();
        if (n.isNumber())
            return n.asInt() != 0;
        String t = n.asText();
        if ("true".equalsIgnoreCase(t))
            return true;
        if ("false".equalsIgnoreCase(t))
            return false;
        throw new JSONException("Not a boolean: " + n);
    }

    static Attributes toAttributes(JsonNode n) throws JSONException
    {
        if (!n.isObject())
            throw new JSONException("Expected a JSON object, found " + n.getNodeType());
        Attributes a = new Attributes();
        Iterator<Map.Entry<String, JsonNode>> it = n.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            a.setAttribute(e.getKey(), toAttribute(e.getValue()));
        }
        return a;
    }

    static Attribute toAttribute(JsonNode n) throws JSONException
    {
        if (n == null || n.isNull())
            return new Attribute();
        if (n.isObject())
            return new Attribute(Any.TYPE_MAP, toAttributes(n));
        if (n.isArray()) {
            AttributeArray aa = new AttributeArray();
            for (JsonNode e : n)
                aa.add(toAttribute(e));
            return new Attribute(Any.TYPE_ARRAY, aa);
        }
        if (n.isBoolean())
            return new Attribute(Any.TYPE_BOOLEAN, Boolean.valueOf(n.booleanValue()));
        if (n.isIntegralNumber()) {
            if (n.canConvertToInt())
                return new Attribute(n.intValue());
            return new Attribute(n.longValue());
        }
        if (n.isNumber()) {
            return new Attribute(n.doubleValue());
        }
        return new Attribute(n.asText());
    }

    /**
     * Writer. startObject/endObject nest: a startObject right after append(key, bean) opens the value of key, inside
     * an array it adds an element, and inside an open object with no pending key it continues that object (so a
     * subclass's encodeJSON can call super.encodeJSON between its own startObject and endObject).
     */
    public static class JBuilder
    {
        private final int flags;
        private final Locale locale;
        private JsonNode root;
        private final Deque<JsonNode> stack = new ArrayDeque<JsonNode>();
        private String pendingKey;

        JBuilder(int flags, Locale locale)
        {
            this.flags = flags;
            this.locale = locale;
        }

        public Locale getLocale()
        {
            return locale;
        }

        public JBuilder startObject()
        {
            JsonNode top = stack.peek();
            ObjectNode node;
            if (top == null) {
                node = NODES.objectNode();
                root = node;
            } else if (top.isArray()) {
                node = ((ArrayNode) top).addObject();
            } else if (pendingKey != null) {
                node = ((ObjectNode) top).putObject(pendingKey);
                pendingKey = null;
            } else {
                node = (ObjectNode) top;
            }
            stack.push(node);
            return this;
        }

        public JBuilder endObject()
        {
            if (!stack.isEmpty())
                stack.pop();
            return this;
        }

        /** Adds key: value to the open object. */
        public JBuilder append(String key, Object value) throws NoJSONMappingException
        {
            if (stack.isEmpty())
                startObject();
            ObjectNode top = (ObjectNode) stack.peek();
            if (value instanceof JSONSupport) {
                // the bean writes its own object as the value of key
                pendingKey = key;
                int depth = stack.size();
                ((JSONSupport) value).encodeJSON(this);
                while (stack.size() > depth)
                    stack.pop();
                if (pendingKey != null) {
                    // the bean wrote nothing
                    top.putNull(key);
                    pendingKey = null;
                }
                markClass(top.get(key), value);
            } else {
                top.set(key, toNode(value));
            }
            return this;
        }

        /** Inside an open object, merges the members of value (a bean or map) into it; otherwise writes value. */
        public JBuilder append(Object value) throws NoJSONMappingException
        {
            JsonNode node = toNode(value);
            JsonNode top = stack.peek();
            if (top == null)
                root = node;
            else if (top.isArray())
                ((ArrayNode) top).add(node);
            else if (node.isObject())
                ((ObjectNode) top).setAll((ObjectNode) node);
            else
                throw new NoJSONMappingException("A " + value.getClass().getName() + " has no members to add to an object");
            return this;
        }

        JsonNode toNode(Object v) throws NoJSONMappingException
        {
            if (v == null)
                return NODES.nullNode();
            if (v instanceof String)
                return NODES.textNode((String) v);
            if (v instanceof Integer || v instanceof Short || v instanceof Byte)
                return NODES.numberNode(((Number) v).intValue());
            if (v instanceof Long)
                return NODES.numberNode((Long) v);
            if (v instanceof Double)
                return NODES.numberNode((Double) v);
            if (v instanceof Float)
                return NODES.numberNode((Float) v);
            if (v instanceof BigDecimal)
                return NODES.numberNode((BigDecimal) v);
            if (v instanceof BigInteger)
                return NODES.numberNode((BigInteger) v);
            if (v instanceof Boolean)
                return NODES.booleanNode((Boolean) v);
            if (v instanceof Character)
                return NODES.textNode(v.toString());
            if (v instanceof Date)
                return NODES.textNode(formatDate((Date) v));
            if (v instanceof DirName || v instanceof DirNameEntry)
                return NODES.textNode(v.toString());
            if (v instanceof JSONSupport) {
                JBuilder sub = new JBuilder(flags, locale);
                ((JSONSupport) v).encodeJSON(sub);
                markClass(sub.root, v);
                return sub.root == null ? NODES.nullNode() : sub.root;
            }
            if (v instanceof AnyMap) {
                AnyMap m = (AnyMap) v;
                ObjectNode o = NODES.objectNode();
                for (String k : m.getAttributeNames())
                    o.set(k, toNode(m.getAttribute(k)));
                return o;
            }
            if (v instanceof AnyArray) {
                ArrayNode a = NODES.arrayNode();
                for (Any e : (AnyArray) v)
                    a.add(toNode(e));
                return a;
            }
            if (v instanceof Any)
                return anyToNode((Any) v);
            if (v instanceof Collection) {
                ArrayNode a = NODES.arrayNode();
                for (Object e : (Collection<?>) v)
                    a.add(toNode(e));
                return a;
            }
            if (v instanceof Map) {
                ObjectNode o = NODES.objectNode();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
                    o.set(String.valueOf(e.getKey()), toNode(e.getValue()));
                return o;
            }
            if (v.getClass().isArray()) {
                ArrayNode a = NODES.arrayNode();
                int n = Array.getLength(v);
                for (int i = 0; i < n; i++)
                    a.add(toNode(Array.get(v, i)));
                return a;
            }
            throw new NoJSONMappingException("No JSON mapping for " + v.getClass().getName());
        }

        /** Adds CLASS_MEMBER to the object written for bean when its class extends another JSON bean. */
        private static void markClass(JsonNode node, Object bean)
        {
            if (node instanceof ObjectNode && JSONSupport.class.isAssignableFrom(bean.getClass().getSuperclass()))
                ((ObjectNode) node).put(CLASS_MEMBER, bean.getClass().getName());
        }

        private JsonNode anyToNode(Any a) throws NoJSONMappingException
        {
            try {
                switch (a.getType()) {
                    case Any.TYPE_NULL:
                    case Any.TYPE_UNDEFINED:
                        return NODES.nullNode();
                    case Any.TYPE_BOOLEAN:
                        return NODES.booleanNode(a.getBoolean());
                    case Any.TYPE_INT32:
                        return NODES.numberNode(a.getInt32());
                    case Any.TYPE_INT64:
                        return NODES.numberNode(a.getInt64());
                    case Any.TYPE_FLOAT:
                        return NODES.numberNode(a.getFloat());
                    case Any.TYPE_DOUBLE:
                        return NODES.numberNode(a.getDouble());
                    case Any.TYPE_STRING:
                        return NODES.textNode(a.getString());
                    case Any.TYPE_BIGDECIMAL:
                        return NODES.numberNode(a.getBigDecimal().getBigDecimal());
                    case Any.TYPE_MAP:
                        return toNode(a.getMap());
                    case Any.TYPE_ARRAY:
                        return toNode(a.getArray());
                    default:
                        return toNode(a.getObject());
                }
            } catch (TypeException e) {
                throw new NoJSONMappingException("No JSON mapping for a value of type " + a.getTypeAsString());
            }
        }

        /** The JSON text written so far. */
        @Override
        public String toString()
        {
            return write(root == null ? NODES.nullNode() : root, (flags & FLAG_INDENT) != 0);
        }
    }

    /** Reader over one JSON object; each read throws NoJSONMemberException when the key is absent. */
    public static class JReader
    {
        private final ObjectNode node;
        private final Locale locale;

        JReader(ObjectNode node, Locale locale)
        {
            this.node = node;
            this.locale = locale;
        }

        public boolean hasMember(String key)
        {
            return node.has(key);
        }

        private JsonNode member(String key) throws NoJSONMemberException
        {
            JsonNode n = node.get(key);
            if (n == null)
                throw new NoJSONMemberException("No JSON member \"" + key + "\"");
            return n;
        }

        public String readString(String key) throws JSONException
        {
            return fromNode(String.class, member(key), locale);
        }

        public int readInt(String key) throws JSONException
        {
            JsonNode n = member(key);
            return n.isNull() ? 0 : toInt(n);
        }

        public long readLong(String key) throws JSONException
        {
            JsonNode n = member(key);
            return n.isNull() ? 0L : toLong(n);
        }

        public double readDouble(String key) throws JSONException
        {
            JsonNode n = member(key);
            return n.isNull() ? 0.0 : toDouble(n);
        }

        public boolean readBoolean(String key) throws JSONException
        {
            JsonNode n = member(key);
            return !n.isNull() && toBoolean(n);
        }

        public boolean[] readBooleanArray(String key) throws JSONException
        {
            JsonNode n = array(key);
            if (n == null)
                return null;
            boolean[] r = new boolean[n.size()];
            for (int i = 0; i < r.length; i++)
                r[i] = toBoolean(n.get(i));
            return r;
        }

        public int[] readIntegerArray(String key) throws JSONException
        {
            JsonNode n = array(key);
            if (n == null)
                return null;
            int[] r = new int[n.size()];
            for (int i = 0; i < r.length; i++)
                r[i] = toInt(n.get(i));
            return r;
        }

        public <T> T readObject(Class<T> c, String key) throws JSONException
        {
            return fromNode(c, member(key), locale);
        }

        @SuppressWarnings("unchecked")
        public <T> T[] readObjectArray(Class<T> c, String key) throws JSONException
        {
            JsonNode n = array(key);
            if (n == null)
                return null;
            T[] r = (T[]) Array.newInstance(c, n.size());
            for (int i = 0; i < r.length; i++)
                r[i] = fromNode(c, n.get(i), locale);
            return r;
        }

        public <T> ArrayList<T> readArrayList(Class<T> c, String key) throws JSONException
        {
            JsonNode n = array(key);
            if (n == null)
                return null;
            ArrayList<T> r = new ArrayList<T>(n.size());
            fill(r, c, n);
            return r;
        }

        public <T> LinkedList<T> readLinkedList(Class<T> c, String key) throws JSONException
        {
            JsonNode n = array(key);
            if (n == null)
                return null;
            LinkedList<T> r = new LinkedList<T>();
            fill(r, c, n);
            return r;
        }

        private <T> void fill(List<T> r, Class<T> c, JsonNode n) throws JSONException
        {
            for (JsonNode e : n)
                r.add(fromNode(c, e, locale));
        }

        /** Sets each non-static, non-transient field of bean (and its superclasses) that has a member of its name. */
        void readFields(Object bean) throws JSONException
        {
            for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || !node.has(f.getName()))
                        continue;
                    JsonNode n = node.get(f.getName());
                    Object v = f.getType().isArray() ? readObjectArray(f.getType().getComponentType(), f.getName())
                            : fromNode(f.getType(), n, locale);
                    if (v == null && f.getType().isPrimitive())
                        continue;
                    try {
                        f.setAccessible(true);
                        f.set(bean, v);
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        throw new JSONException("Unable to set " + c.getName() + "." + f.getName() + ": " + e, e);
                    }
                }
            }
        }

        /** The array under key, or null for a JSON null. */
        private JsonNode array(String key) throws JSONException
        {
            JsonNode n = member(key);
            if (n.isNull())
                return null;
            if (!n.isArray())
                throw new JSONException("JSON member \"" + key + "\" is not an array");
            return n;
        }
    }
}
