/*
 * Exposes a Properties object as a variable set whose values are trees of SimpleContext nodes. The
 * constructor splits each key on runs of dots. The first segment becomes a local variable holding
 * the root node, each further segment becomes a child in the previous node's map, and the last
 * node receives the property value after Velocity evaluation. Lookups, updates and removals try
 * the local map first and then the parent chain, while definitions always go into the local map.
 */
package com.dallara.wf;

import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.situate.sel.UndefinedVariableException;
import com.dallara.wf.helper.SimpleContext;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

public class JavaPropertiesVariableSet extends AbstractVariableSet {

    /**
     * Holds the same object the caller passed in, so clone rebuilds from it and clear empties it
     * for the caller as well.
     */
    private final Properties initProps;
    private final Map<String, Object> props = new HashMap();
    private final VelocityEngine templateEngine;

    public JavaPropertiesVariableSet(VelocityEngine templateEngine,
            AbstractVariableSet parent, Properties props) {
        super(parent);
        this.initProps = props;
        this.templateEngine = templateEngine;
        reformat(props);
    }
    
    // Required public constructors and methods.

    public void clear() {
        initProps.clear();
        props.clear();
    }

    public boolean isDefined(String name) {
        if (props.containsKey(name)) {
            return true;
        } else if (this.getParent() != null) {
            return getParent().isDefined(name);
        }
        return false;        
    }

    public void defineVariable(String name, Object value) {
        props.put(name, value);
    }

    /**
     * Changes the value in the nearest set in the chain that defines the name, and throws
     * UndefinedVariableException when none does; unlike defineVariable it never creates a local
     * entry.
     */
    public void setVariable(String name, Object value)
            throws UndefinedVariableException, ReadOnlyVariableSetException {
        if (props.containsKey(name)) {
            props.put(name, value);
        } else if (this.getParent() != null) {
            this.getParent().setVariable(name, value);
        } else {
            throw new UndefinedVariableException();
        }
    }

    public Object getVariable(String name)
            throws UndefinedVariableException {
        if (props.containsKey(name)) {
            return props.get(name);
        } else if (this.getParent() != null) {
            return this.getParent().getVariable(name);
        } else {
            throw new UndefinedVariableException(name + "undefined variable");
        }
    }

    public AbstractVariableSet getSubSet(String name)
            throws UndefinedVariableException {
        // Subsets are not kept: this always returns null, and defineSubSet and setSubSet below do
        // nothing.
        return null;
    }

    public void unsetVariable(String name) {
        // Removes the name from the nearest set that holds it; an undefined name is silently
        // ignored.
        if (props.containsKey(name)) {
            props.remove(name);
        } else if (this.getParent() != null) {
            this.getParent().unsetVariable(name);
        }
    }

    public Object clone() {
        // Rebuilds from a copy of the original properties with the same engine and parent.
        // Variables defined, changed or removed after construction are not carried over, and
        // values are evaluated again.
        JavaPropertiesVariableSet varSet =
                new JavaPropertiesVariableSet(templateEngine, getParent(),
                (Properties) initProps.clone());
        return varSet;
    }

    public String[] getLocalVariables() {
        Set<String> keys = this.props.keySet();
        return keys.toArray(new String[] {});
    }

    public void defineSubSet(String string, AbstractVariableSet avs)
            throws ReadOnlyVariableSetException {
    }

    public void setSubSet(String string, AbstractVariableSet avs)
            throws ReadOnlyVariableSetException, UndefinedVariableException {
    }

    private void reformat(Properties propsIn) {
        Set keys = propsIn.keySet();
        for (Object kObj : keys) {
            String k = (String) kObj;
            // Any key with a non-dot character yields at least one segment, so plain keys also
            // become single-node chains; for example, "port" defines a variable port whose node
            // prints the evaluated value.
            if (k.split("\\.+").length > 0) {
                createSimpleContext(k, propsIn.getProperty(k));
            } else {
                props.put(k, propsIn.get(k));
            }
        }
    }

    private String evaluate(String value) {
        String result = value;
        // Without an engine the value is kept as written. On any of the caught errors the result
        // is still the raw value, because it is replaced only after evaluate returns.
        if (templateEngine != null) {
            StringWriter sw = new StringWriter();
            try {
                templateEngine.evaluate(this.getContext(), sw,
                        "Evaluating Java Property Value", value);
                result = sw.toString();
            } catch (ParseErrorException ex) {
            } catch (MethodInvocationException ex) {
            } catch (ResourceNotFoundException ex) {
            } catch (IOException ex) {
            }
        }
        return result;
    }

    void createSimpleContext(String name, String value) {
        String[] names = name.split("\\.+");
        SimpleContext prevCtx = null;

        for (int i = 0; i < names.length; i++) {
            SimpleContext sc = null;
            // Only the first segment is looked up among variables, including the parent chain. An
            // existing SimpleContext found there is reused and then also defined locally, so keys
            // "a" and "a.b" build one tree whichever comes first. A value that is not a
            // SimpleContext is replaced locally by a new node.
            if (i == 0 && isDefined(names[0])) {
                try {
                    Object definedObj = getVariable(names[0]);
                    if (definedObj instanceof SimpleContext) {
                        sc = (SimpleContext) definedObj;
                    }
                } catch (UndefinedVariableException ignored) {
                }
            }
            if (sc == null) {
                // A child created by an earlier key is reused, so "a.b.c" and "a.b.d" share node
                // b.
                if (prevCtx != null && prevCtx.get(names[i]) != null) {
                    sc = (SimpleContext) prevCtx.get(names[i]);
                } else {
                    // A node with a map of children and a value that is evaluated once when it is
                    // set; toString gives that value, or null for a node whose own key was never
                    // set.
                    sc = new SimpleContext() {

                        Map<String, Object> map = new HashMap<String, Object>();
                        private String value;

                        public void put(String name, Object value) {
                            map.put(name, value);
                        }

                        public Object get(String name) {
                            return map.get(name);
                        }

                        public void setValue(String value) {
                            this.value =
                                    JavaPropertiesVariableSet.this.evaluate(value);
                        }

                        public String toString() {
                            return this.value;
                        }
                    };
                }

                if (prevCtx != null) {
                    prevCtx.put(names[i], sc);
                }
            }
            // Only the root is defined as a variable; deeper nodes can be reached only through
            // their parents' maps.
            if (i == 0) {
                defineVariable(names[i], sc);
            }
            prevCtx = sc;
        }
        if (prevCtx != null) {
            // Only the last node receives a value here; intermediate nodes get a value only from
            // their own keys, if such keys exist.
            prevCtx.setValue(value);
        }
    }
}
