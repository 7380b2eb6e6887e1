/*
 * Test helper that starts the real client shell once against the in-process server and then helps
 * tests drive it. A daemon thread polls the open windows every 30 ms, answers each shown
 * JOptionPane (OK for plain message boxes, YES otherwise) and records each pane's message once in
 * a shared list, which messages() drains. The remaining methods run code on the event thread, find
 * and click components, read table cells and reach private fields and methods by reflection. start
 * must come first; each later call returns the same shell and clears the collected messages.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.ShellFrame;
import seltevo.billing.server.ipn.ServerFixture;

import java.awt.Component;
import java.awt.Container;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import ru.seltevo.common.client.BGButtonPanelOkCancel;

/**
 * The client as the shell starts it against the in-process server; message boxes are answered
 * (confirmations with YES) and their texts collected.
 */
public class ClientFixture
{
    /**
     * Created once per JVM by start and shared by every test.
     */
    public static ShellFrame shell;
    /**
     * Guarded by locking the list itself: the watcher thread adds to it, and start and messages()
     * clear it.
     */
    public static final List<String> messages = new ArrayList<String>();
    /**
     * Panes already recorded; each pane is answered on every poll while it shows, but its text is
     * recorded only once.
     */
    private static final Set<JOptionPane> answered = ConcurrentHashMap.newKeySet();

    /**
     * Synchronized so that two callers cannot both build a server and a shell.
     */
    public static synchronized ShellFrame start()
        throws Exception
    {
        if (shell == null)
        {
            // The server comes first, because the service URL below needs its port.
            ServerFixture.start();
            System.setProperty("ws.url", "http://127.0.0.1:" + ServerFixture.wsPort);
            // A new temporary file on each run gives the client its own config path.
            System.setProperty("client.config", File.createTempFile("client", ".properties").getPath());
            shell = new ShellFrame(ServerFixture.base, "ipn", 1);
            Thread watcher = new Thread("dialogs")
            {
                public void run()
                {
                    while (true)
                    {
                        // Any showing dialog is searched for its first option pane; dialogs
                        // without one give null, and answer ignores them.
                        for (Window w : Window.getWindows())
                        {
                            if (w instanceof JDialog && w.isShowing())
                                answer(find((JDialog)w, JOptionPane.class));
                        }
                        try
                        {
                            Thread.sleep(30);
                        }
                        catch (InterruptedException e)
                        {
                            // An interrupt is the only way out of the loop.
                            return;
                        }
                    }
                }
            };
            // As a daemon, the endless watcher does not keep the JVM alive after the tests end.
            watcher.setDaemon(true);
            watcher.start();
        }
        synchronized (messages)
        {
            // Messages from earlier tests are dropped, so a test sees only its own.
            messages.clear();
        }
        return shell;
    }

    private static void answer(final JOptionPane pane)
    {
        if (pane == null)
            return;
        // answered again while it shows: the dialog's componentShown resets an early answer
        if (answered.add(pane))
        {
            synchronized (messages)
            {
                // String.valueOf also covers messages that are components or other objects.
                messages.add(String.valueOf(pane.getMessage()));
            }
        }
        // The value is set on the event thread, as Swing requires; setting a value on an option
        // pane closes the dialog it was shown in.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                pane.setValue(pane.getOptionType() == JOptionPane.DEFAULT_OPTION ? JOptionPane.OK_OPTION : JOptionPane.YES_OPTION);
            }
        });
    }

    /**
     * Like Runnable, but a step may throw checked exceptions.
     */
    public interface Step
    {
        void run() throws Exception;
    }

    /** Runs the step on the event thread, as the shell's own handlers run; its failure is rethrown. */
    public static void ui(final Step step)
        throws Exception
    {
        // A one-element array lets the anonymous Runnable hand back what it caught.
        final Throwable[] failure = new Throwable[1];
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                try
                {
                    step.run();
                }
                catch (Throwable t)
                {
                    failure[0] = t;
                }
            }
        });
        // A caught Exception is rethrown as it is, and anything else is rethrown as an Error.
        if (failure[0] instanceof Exception)
            throw (Exception)failure[0];
        if (failure[0] != null)
            throw (Error)failure[0];
    }

    /** On the event thread: lets the events queued so far (such as an editor's hide) run first. */
    public static void flush()
    {
        // The secondary loop keeps dispatching events while enter blocks. The exit request is
        // queued behind everything already waiting, so enter returns only after those events have
        // run.
        SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
        SwingUtilities.invokeLater(loop::exit);
        loop.enter();
    }

    public static List<String> messages()
    {
        // Copies and clears under one lock, so each call returns the messages gathered since the
        // previous call and none goes missing in between.
        synchronized (messages)
        {
            List<String> copy = new ArrayList<String>(messages);
            messages.clear();
            return copy;
        }
    }

    /** The first component of the type inside c (c itself included), depth first. */
    public static <T> T find(Component c, Class<T> type)
    {
        // Depth first in component order; the first match wins, so for nested panes the outermost
        // comes back.
        if (type.isInstance(c))
            return type.cast(c);
        if (c instanceof Container)
        {
            for (Component child : ((Container)c).getComponents())
            {
                T t = find(child, type);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    /** Clicks the button with the text (or action command) inside c. */
    public static void click(Component c, String text)
    {
        // The first button found depth first whose text or action command equals text is the one
        // clicked.
        final AbstractButton b = button(c, text);
        if (b == null)
            throw new AssertionError("no button " + text);
        // on the event thread: a modal message box shown from another thread may never return
        if (SwingUtilities.isEventDispatchThread())
            b.doClick(0);
        else
        {
            try
            {
                SwingUtilities.invokeAndWait(new Runnable()
                {
                    public void run()
                    {
                        b.doClick(0);
                    }
                });
            }
            catch (Exception e)
            {
                // invokeAndWait wraps the click's failure, and its cause is what gets passed on.
                throw new RuntimeException(e.getCause());
            }
        }
    }

    /** Clicks the button in the OK/Cancel row placed directly in the container. */
    public static void clickRow(Container c, String text)
    {
        // Only direct children are searched, so a button row nested deeper is not found.
        for (Component child : c.getComponents())
        {
            if (child instanceof BGButtonPanelOkCancel)
            {
                click(child, text);
                return;
            }
        }
        throw new AssertionError("no button row");
    }

    private static AbstractButton button(Component c, String text)
    {
        // Exact equality with either the text or the action command; there is no partial match.
        if (c instanceof AbstractButton && (text.equals(((AbstractButton)c).getText()) || text.equals(((AbstractButton)c).getActionCommand())))
            return (AbstractButton)c;
        if (c instanceof Container)
        {
            for (Component child : ((Container)c).getComponents())
            {
                AbstractButton b = button(child, text);
                if (b != null)
                    return b;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object o, String name)
        throws Exception
    {
        // The cast is unchecked, so a wrong type fails only where the caller uses the value.
        return (T)field(o.getClass(), name).get(o);
    }

    private static Field field(Class<?> c, String name)
        throws Exception
    {
        // Walks from the object's class up to Object; a subclass field hides a superclass field of
        // the same name.
        for (; c != null; c = c.getSuperclass())
        {
            for (Field f : c.getDeclaredFields())
            {
                if (f.getName().equals(name))
                {
                    // Private fields become readable.
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static Object call(Object o, String name, Object... args)
        throws Exception
    {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
        {
            for (Method m : c.getDeclaredMethods())
            {
                // Matches on name and argument count only, not on argument types; in the most
                // derived class that has a match, the first such method getDeclaredMethods lists
                // is called.
                if (m.getName().equals(name) && m.getParameterCount() == args.length)
                {
                    m.setAccessible(true);
                    // Whatever the method throws arrives wrapped in InvocationTargetException.
                    return m.invoke(o, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Selects the table row whose column holds the value; returns the row. */
    public static int select(JTable table, int column, String value)
    {
        for (int row = 0; row < table.getRowCount(); row++)
        {
            // A substring match: the value "1" also selects a row holding "10" if that row comes
            // first.
            if (String.valueOf(table.getValueAt(row, column)).contains(value))
            {
                table.setRowSelectionInterval(row, row);
                return row;
            }
        }
        // Reached when no row matches; the selection is left as it was.
        throw new AssertionError("no row " + value);
    }

    /** The values of a column, one string per row. */
    public static List<String> column(JTable table, int column)
    {
        List<String> values = new ArrayList<String>();
        // A null cell appears as the string "null".
        for (int row = 0; row < table.getRowCount(); row++)
            values.add(String.valueOf(table.getValueAt(row, column)));
        return values;
    }
}
