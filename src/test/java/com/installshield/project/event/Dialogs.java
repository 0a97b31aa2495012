package com.installshield.project.event;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Answers the modal InstallerOptionPane dialogs that a job shows: the job runs on its own thread
 * while the test thread waits for each dialog, reads its text and clicks one of its buttons.
 */
final class Dialogs
{
    static final long WAIT_MILLIS = 20000;

    private Dialogs() {}

    /** Runs the job, clicks the named button of each dialog it shows in turn, and gives their texts. */
    static List<String> answer(Runnable job, String... buttons) throws Exception
    {
        FutureTask<Void> task = start(job);
        List<String> texts = new ArrayList<>();
        for (String button : buttons)
        {
            InstallerOptionPane dialog = waitForDialog();
            texts.add(find(dialog, JTextArea.class).getText());
            click(dialog, button);
        }
        // A dialog left unanswered keeps the job blocked, and this times out.
        task.get(WAIT_MILLIS, TimeUnit.MILLISECONDS);
        return texts;
    }

    static FutureTask<Void> start(Runnable job)
    {
        FutureTask<Void> task = new FutureTask<>(job, null);
        new Thread(task, "job").start();
        return task;
    }

    static InstallerOptionPane waitForDialog() throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        while (System.currentTimeMillis() < deadline)
        {
            for (Window window : Window.getWindows())
            {
                if (window instanceof InstallerOptionPane && window.isShowing())
                {
                    // Lets setVisible reach its modal wait before the dialog is closed.
                    Thread.sleep(200);
                    return (InstallerOptionPane) window;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog showed");
    }

    static void click(InstallerOptionPane dialog, String label) throws Exception
    {
        SwingUtilities.invokeAndWait(() ->
        {
            for (JButton button : findAll(dialog, JButton.class))
            {
                if (button.getText().equals(label))
                {
                    button.doClick();
                    return;
                }
            }
            throw new AssertionError("no button " + label);
        });
    }

    static <T extends Component> T find(Container container, Class<T> type)
    {
        List<T> found = findAll(container, type);
        if (found.isEmpty())
        {
            throw new AssertionError("no " + type.getSimpleName());
        }
        return found.get(0);
    }

    private static <T extends Component> List<T> findAll(Container container, Class<T> type)
    {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents())
        {
            if (type.isInstance(component))
            {
                found.add(type.cast(component));
            }
            if (component instanceof Container)
            {
                found.addAll(findAll((Container) component, type));
            }
        }
        return found;
    }
}
