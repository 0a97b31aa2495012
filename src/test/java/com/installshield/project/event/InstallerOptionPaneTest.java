package com.installshield.project.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class InstallerOptionPaneTest
{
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
        FutureTask<Void> task =
            Dialogs.start(() -> result.set(InstallerOptionPane.showInputDialog(null, "Installer", "Name?")));
        InstallerOptionPane dialog = Dialogs.waitForDialog();
        SwingUtilities.invokeAndWait(() -> Dialogs.find(dialog, JTextField.class).setText(typed));
        Dialogs.click(dialog, button);
        task.get(20, TimeUnit.SECONDS);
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
        assertEquals("C:\\Apps", input("C:\\Apps", "OK"));
        assertNull(input("typed", "Cancel"));
    }
}
