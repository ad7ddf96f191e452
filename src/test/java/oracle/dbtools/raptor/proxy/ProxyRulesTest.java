/*
 * Checks the proxy package's helpers and small parts against fixed inputs. Covered are ProxyUtils'
 * formatting of calls, arguments and argument maps, the shortening of package names, picking the
 * significant caller from a stack and stepping log levels. It also covers the marker for an absent
 * message key, the paths and open time of proxy contexts, and the tooltip cell renderer. Only
 * contextPathsAndOpenDuration opens a database, through TestSupport.connect.
 */
package oracle.dbtools.raptor.proxy;

import static oracle.dbtools.raptor.proxy.TestSupport.connect;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

import oracle.dbtools.raptor.proxy.stmtlogging.TableCellWithTooltip;

class ProxyRulesTest {

    @Test
    void proxyUtilsFormatsCallsArgumentsAndMaps() throws Exception {
        Method setString = PreparedStatement.class.getMethod("setString", int.class, String.class);
        // With hiding off, every array element is formatted, even the third value beyond the
        // method's two parameters: the int bare, the string quoted, and null as null.
        assertEquals("setString(1,\"x\",null)", ProxyUtils.formatMethodCall(setString, new Object[] {1, "x", null}, false));
        // With hiding on, the arguments collapse to "..." whatever they hold.
        assertEquals("setString(...)", ProxyUtils.formatMethodCall(setString, new Object[] {1, "x"}, true));
        // A null argument array gives empty parentheses rather than "...".
        assertEquals("setString()", ProxyUtils.formatMethodCall(setString, null, true));

        assertEquals("true", ProxyUtils.formatArg(true));
        // A Throwable is expected to format as its bare message, without its class name.
        assertEquals("boom", ProxyUtils.formatArg(new IllegalStateException("boom")));
        assertNull(ProxyUtils.formatArg(null));
        // A toString that throws is expected to yield "?" instead of passing the exception on.
        assertEquals("?", ProxyUtils.formatArg(new Object() {
            @Override
            public String toString() {
                throw new IllegalStateException();
            }
        }));

        Map<Object, String> args = new LinkedHashMap<>();
        // An empty map and a null map both give null, not an empty string.
        assertNull(ProxyUtils.formatArgMap(args));
        assertNull(ProxyUtils.formatArgMap(null));
        // Values go in already formatted. Keys are formatted on output, so 1 stays bare and "name"
        // gets quotes. The LinkedHashMap keeps insertion order, so the expected text is stable.
        args.put(1, "\"a\"");
        args.put("name", null);
        assertEquals("1=\"a\", \"name\"=null", ProxyUtils.formatArgMap(args));
    }

    @Test
    void proxyUtilsShortensClassesFindsCallersAndStepsLevels() {
        // Package segments are cut to short forms ("oracle" to "o", "dbtools" to "d", "raptor" to
        // "r") while "proxy" and the class name stay whole.
        assertEquals("o.d.r.proxy.X", ProxyUtils.scrubClass("oracle.dbtools.raptor.proxy.X"));
        // Every qualified name in a space-separated string is shortened, with "javatools" becoming
        // "jt" and "ui" kept.
        assertEquals("o.jt.ui j.lang.String", ProxyUtils.scrubClass("oracle.javatools.ui java.lang.String"));
        assertNull(ProxyUtils.scrubClass(null));

        // The four frames model a real stack: the Thread.getStackTrace frame on top, then a
        // proxy-package frame, then an outside caller, then an oracle.javatools frame.
        StackTraceElement top = new StackTraceElement("java.lang.Thread", "getStackTrace", null, 1);
        StackTraceElement own = new StackTraceElement("oracle.dbtools.raptor.proxy.ProxyContext", "init", null, 2);
        StackTraceElement caller = new StackTraceElement("oracle.dbtools.raptor.Worksheet", "run", null, 3);
        StackTraceElement tools = new StackTraceElement("oracle.javatools.Tool", "run", null, 4);
        StackTraceElement[] stack = {top, own, caller, tools};
        // The Thread frame and proxy-package frames are skipped, so the caller is the first other
        // frame, and the caller stack starts from it.
        assertSame(caller, ProxyUtils.getSignificantCaller(stack));
        assertArrayEquals(new StackTraceElement[] {caller, tools}, ProxyUtils.getSignificantCallerStack(stack));
        // A javatools frame counts as the caller when it is the first frame after the top.
        assertSame(tools, ProxyUtils.getSignificantCaller(new StackTraceElement[] {top, tools}));
        // With only proxy frames below the top there is no caller, yet the stack still falls back
        // to every frame after the first.
        assertNull(ProxyUtils.getSignificantCaller(new StackTraceElement[] {top, own}));
        assertArrayEquals(new StackTraceElement[] {own}, ProxyUtils.getSignificantCallerStack(new StackTraceElement[] {top, own}));

        // Levels step one place along FINEST, FINER, FINE, CONFIG, INFO, WARNING, SEVERE, and stay
        // put at either end.
        assertEquals(Level.FINE, ProxyUtils.getHigherLogLevel(Level.FINER));
        assertEquals(Level.SEVERE, ProxyUtils.getHigherLogLevel(Level.SEVERE));
        assertEquals(Level.FINEST, ProxyUtils.getLowerLogLevel(Level.FINER));
        assertEquals(Level.FINEST, ProxyUtils.getLowerLogLevel(Level.FINEST));
        assertEquals(Level.WARNING, ProxyUtils.getLowerLogLevel(Level.SEVERE));
    }

    @Test
    void missingMessageKeyIsMarked() {
        // An unknown key comes back wrapped in exclamation marks rather than failing.
        assertEquals("!ProxyLogger.99!", Messages.getString("ProxyLogger.99"));
    }

    @Test
    void contextPathsAndOpenDuration() throws Exception {
        // A context made from a bare name, with no super context, gets "?" after the name.
        assertEquals("x?", new ProxyContext("x").getPath());
        try (Connection conn = connect("paths")) {
            ProxyContext connContext = ((AbstractProxy) conn).getProxyContext();
            // Two statements are prepared so that the second gets the per-connection number 2 in
            // its path.
            PreparedStatement first = conn.prepareStatement("values 1");
            PreparedStatement second = conn.prepareStatement("values 2");
            ProxyContext context = ((AbstractProxy) second).getProxyContext();
            assertEquals(connContext.getPath() + "-s2", context.getPath());
            assertSame(connContext, context.getSuperContext());
            assertEquals("paths", context.getConnectionName());

            // The duration is -1 while open. The first close fixes it, so a second close 5 ms
            // later must leave it unchanged.
            assertEquals(-1, context.getOpenDuration());
            second.close();
            long duration = context.getOpenDuration();
            assertTrue(duration >= 0);
            Thread.sleep(5);
            second.close();
            assertEquals(duration, context.getOpenDuration());
            first.close();
        }
    }

    @Test
    void tooltipCellsShortenTextAndEscapeTheTooltip() {
        TableCellWithTooltip renderer = new TableCellWithTooltip();
        // One row with five columns, so both column 4 and column 3 can be rendered.
        JTable table = new JTable(1, 5);
        String args = "1=\"<java.lang.String>\"\n2=3";
        JLabel label = (JLabel) renderer.getTableCellRendererComponent(table, args, false, false, 0, 4);
        // The cell text shortens the package name and keeps the newline. The tooltip keeps the
        // full name, escapes the angle brackets, turns the newline into <br> and wraps everything
        // in html.
        assertEquals("1=\"<j.lang.String>\"\n2=3", label.getText());
        assertEquals("<html>1=\"&lt;java.lang.String&gt;\"<br>2=3</html>", label.getToolTipText());

        // A 250-character value stays whole in the cell, but its tooltip is cut to 200 characters
        // followed by a <br>... line.
        label = (JLabel) renderer.getTableCellRendererComponent(table, "x".repeat(250), false, false, 0, 3);
        assertEquals("x".repeat(250), label.getText());
        assertEquals("<html>" + "x".repeat(200) + "<br>...</html>", label.getToolTipText());
    }
}
