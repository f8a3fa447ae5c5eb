package com.dallara.situate.sel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dallara.situate.Principal;
import com.dallara.situate.PrincipalName;

import org.junit.Test;

/** The expression language stand-in: templates, host objects with the caller's Principal, syntax errors. */
public class ParserTest
{
    /** A host object: every method takes the caller's Principal first. */
    public static class Host
    {
        Principal seen;

        public String getName(Principal p)
        {
            seen = p;
            return p.getLoginUser().getName();
        }

        public String greet(Principal p, String who)
        {
            seen = p;
            return "hello " + who;
        }
    }

    private final Principal alice = new Principal(new PrincipalName("alice", "sit-test", false), new String[0], null);

    @Test
    public void expandsTemplate() throws Exception
    {
        CVariableSet vs = new CVariableSet();
        vs.defineVariable("x", 1);
        Result r = Strings.expand(alice, "task/t/field", "a${x}b", vs, 0, 3);
        assertTrue(r.isSuccessful());
        assertEquals("a1b", r.getExpressionResult().getString());
    }

    @Test
    public void callsHostMethodsWithPrincipal() throws Exception
    {
        Parser.registerPrototype(Host.class);
        Host host = new Host();
        CVariableSet vs = new CVariableSet(Parser.buildRootVarSet());
        vs.defineVariable("h", host);
        Parser p = new Parser("task/t/param", "h.greet('bob') + ' / ' + h.name", vs);
        assertTrue(p.parse().isSuccessful());
        Result r = p.executeExpression(alice, vs);
        assertTrue(r.isSuccessful());
        assertEquals("hello bob / alice", r.getExpressionResult().getString());
        assertSame(alice, host.seen);
    }

    @Test
    public void reportsSyntaxErrorWithLocation()
    {
        Parser p = new Parser("edge/e1/expression", "1 +\n* 2", new VariableSet());
        Result r = p.parse();
        assertFalse(r.isSuccessful());
        assertEquals("SyntaxError", r.getFirstError().getTypeAsString());
        assertEquals("edge/e1/expression:2", r.getFirstError().getTraceback()[0].toString());
    }
}
