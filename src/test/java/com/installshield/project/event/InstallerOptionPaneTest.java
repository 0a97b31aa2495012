/*
 * These tests drive InstallerOptionPane's confirmation, input and info dialogs from a job thread,
 * using Dialogs to find each dialog and click its buttons. The confirmation test expects Boolean
 * results and the input test expects the typed text or null. The info test scrolls a long text
 * while the mouse is over a scroll arrow.
 */
package com.installshield.project.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.event.MouseEvent;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class InstallerOptionPaneTest
{
    /**
     * The result is set on the job thread and read here after answer has waited for the job. It is
     * returned as Object so that assertEquals compares it with Boolean.TRUE and Boolean.FALSE.
     */
    private Object confirm(String button) throws Exception
    {
        AtomicReference<Object> result = new AtomicReference<>();
        Dialogs.answer(
            () -> result.set(InstallerOptionPane.showConfirmationDialog(null, "Installer", "Go on?")), button);
        return result.get();
    }

    private String input(String typed, String button) throws Exception
    {
        AtomicReference<String> result = new AtomicReference<>();
        // answer cannot be used here because text must be typed between the dialog showing and the
        // click. The text is typed on the event thread through invokeAndWait.
        FutureTask<Void> task =
            Dialogs.start(() -> result.set(InstallerOptionPane.showInputDialog(null, "Installer", "Name?")));
        InstallerOptionPane dialog = Dialogs.waitForDialog();
        SwingUtilities.invokeAndWait(() -> Dialogs.find(dialog, JTextField.class).setText(typed));
        Dialogs.click(dialog, button);
        task.get(Dialogs.WAIT_MILLIS, TimeUnit.MILLISECONDS);
        return result.get();
    }

    @Test
    public void confirmationDialogReturnsTrueForYesAndFalseForNo() throws Exception
    {
        assertEquals(Boolean.TRUE, confirm("Yes"));
        assertEquals(Boolean.FALSE, confirm("No"));
    }

    @Test
    public void inputDialogReturnsTheTypedTextForOkAndNullForCancel() throws Exception
    {
        // Backslashes in the typed text must come back unchanged.
        assertEquals("C:\\Apps", input("C:\\Apps", "OK"));
        assertNull(input("typed", "Cancel"));
    }

    @Test
    public void hoveringAScrollArrowPausesAutoScroll() throws Exception
    {
        StringBuilder text = new StringBuilder();
        // Forty lines are more than the text area shows, so its scroll pane has a vertical scroll
        // bar to move.
        for (int line = 0; line < 40; line++)
        {
            text.append("line ").append(line).append('\n');
        }
        FutureTask<Void> task =
            Dialogs.start(() -> InstallerOptionPane.showInfoDialog(null, "Installer", text.toString()));
        InstallerOptionPane dialog = Dialogs.waitForDialog();
        AtomicInteger value = new AtomicInteger();
        SwingUtilities.invokeAndWait(() ->
        {
            JScrollBar bar = Dialogs.find(dialog, JScrollPane.class).getVerticalScrollBar();
            JButton arrow = Dialogs.find(bar, JButton.class);
            // The first JButton inside the scroll bar is treated as an arrow, and a synthetic
            // MOUSE_ENTERED event marks it as hovered.
            arrow.dispatchEvent(new MouseEvent(arrow, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false));
            bar.setValue(1);
            // The value is read in the same event-thread task as setValue, so only work that
            // setValue does at once could change it. The value 1 shows the bar kept the set
            // position while the arrow was hovered.
            value.set(bar.getValue());
        });
        Dialogs.click(dialog, "OK");
        task.get(Dialogs.WAIT_MILLIS, TimeUnit.MILLISECONDS);
        assertEquals(1, value.get());
    }
}
