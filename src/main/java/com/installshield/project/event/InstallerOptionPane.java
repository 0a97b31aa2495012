package com.installshield.project.event;

import com.installshield.util.LocalizedStringResolver;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * This is an alternative to JOptionPane. It can be used in place of JOptionPane
 * as it provides the functionality of JOptionPane but can wrap long text unlike
 * JOptionPane. It is able to simulate the behavior of JOptionPane because of the
 * similar behavior of the methods InstallerOptionPane.showConfirmationDialog(...),
 * InstallerOptionPane.showErrorDialog(...), InstallerOptionPane.showInfoDialog(...),
 * InstallerOptionPane.showWarningDialog(...), and InstallerOptionPane.showInputDialog(...)
 */
public final class InstallerOptionPane extends JDialog implements AdjustmentListener
{	
	private JTextArea textArea;
	private JScrollPane scrollPane;
	private boolean autoScroll = true;
	private boolean autoScrollToBottomEnabled = true;
	
	public static final int INFORMATION_MESSAGE = 1;
	public static final int ERROR_MESSAGE = 2;
	public static final int WARNING_MESSAGE = 3;
	public static final int CONFIRMATION_MESSAGE = 4;
	public static final int INPUT_MESSAGE = 5;
	
	//used for return in confirmation and input messages
	private Object result;

	/**
	 * This method will display a modal information dialog when visible is set to true
	 */
	public static void showInfoDialog(final JFrame frame, final String title, final String message)
	{				
		// The dialog is modal, so setVisible(true) blocks until one of its buttons closes it.
		new InstallerOptionPane(frame, title, message, INFORMATION_MESSAGE).setVisible(true);
	}
	
	/**
	 * This method will display a modal error message dialog when visible is set to true
	 */
	public static void showErrorDialog(final JFrame frame, final String title, final String message)
	{		
		new InstallerOptionPane(frame, title, message, ERROR_MESSAGE).setVisible(true);
	}
	
	/**
	 * This method will display a modal waning message dialog when visible is set to true
	 */
	public static void showWarningDialog(final JFrame frame, final String title, final String message)
	{		
		new InstallerOptionPane(frame, title, message, WARNING_MESSAGE).setVisible(true);
	}
	
	/**
	 * This method will display a modal confirmation dialog when visible is set to true
	 * @return True when yes is clicked, false when no is clicked
	 */
	public static boolean showConfirmationDialog(final JFrame frame, final String title, final String message)
	{
		InstallerOptionPane aDialog = new InstallerOptionPane(frame, title, message, CONFIRMATION_MESSAGE);
		aDialog.setVisible(true);		
		// The window close button does nothing, so Yes or No has always set result before
		// setVisible returns, and the cast never sees null.
		return ((Boolean)aDialog.result).booleanValue();
	}
	
	/**
	 * This method will display a modal input dialog when visible is set to true.
	 * @return The value entered by the user. Null if cancel is selected.
	 */
	public static String showInputDialog(final JFrame frame, final String title, final String message)
	{
		InstallerOptionPane aDialog = new InstallerOptionPane(frame, title, message, INPUT_MESSAGE);
		aDialog.setVisible(true);
		// Cancel closes without touching result, so it stays null. OK returns the field text,
		// which may be empty.
		return (String)aDialog.result;
	}
			
	/**
	 * Handle all actions close the dialog. This is used as a common means of closing all the components.
	 */
	private ActionListener closer = new ActionListener()
	{
		public void actionPerformed(ActionEvent evt) 
		{				
			InstallerOptionPane.this.close();
		}
	};
	
	/**
	 * Close the dialog.
	 */
	void close()
	{
		// Dispose after hiding releases the native window; each static helper builds a fresh
		// dialog per call.
		super.setVisible(false);
		super.dispose();
	}
	
	/**
	 * type must be one of the five message constants. Any other value gets no icon and no buttons.
	 */
	private InstallerOptionPane(final JFrame frame, final String title, final String message, final int type)
	{
		super(frame, title, true);
						
		//the dialog can only be closed with its buttons
		super.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
				
		//this will appear on top
		super.setAlwaysOnTop(true);
		
		JComponent contentPane = (JComponent)getContentPane();
		contentPane.setLayout(new BorderLayout(6, 6));
		contentPane.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));		
		contentPane.setBackground(Color.LIGHT_GRAY);	
		
		Icon icon = getIcon(type);
		
		if(icon != null)
		{
			JLabel iconLabel = new JLabel(icon);
			JPanel iPanel = new JPanel();
			iPanel.setBackground(Color.LIGHT_GRAY);
			iPanel.add(iconLabel);
			contentPane.add(iPanel, BorderLayout.WEST);
		}
		
		JPanel panel = new JPanel();
		panel.setBackground(Color.LIGHT_GRAY);
		
		contentPane.add(panel, BorderLayout.CENTER);		
		
		//wrap the text inside of to textarea
		textArea = new JTextArea(message);				
		textArea.setEditable(false);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);						
		
		//the scroll pane for the text area
		scrollPane = new JScrollPane();
        // The viewport is fixed at 500x100. Longer text wraps at word boundaries and scrolls
        // vertically instead of growing the dialog.
        scrollPane.setPreferredSize(new Dimension(500, 100));
		scrollPane.getViewport().add(textArea);
		
		// Keeps the text pinned to the bottom or top until the user scrolls; see
		// adjustmentValueChanged.
		scrollPane.getVerticalScrollBar().addAdjustmentListener(this);
				
		setVerticalScrollButtonListener();
		
		panel.add(scrollPane);
				
		//create the buttons panel
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setBackground(Color.LIGHT_GRAY);
		
		contentPane.add(buttonsPanel, BorderLayout.SOUTH);
		
		switch(type)
		{
			case INFORMATION_MESSAGE:
			case ERROR_MESSAGE : 
			case WARNING_MESSAGE :
			{
				OptionButton okButton = new OptionButton(LocalizedStringResolver.resolve("com.installshield.wizard.i18n.WizardResources", "ok"));
				// Enter closes the dialog while OK has focus; the default button below covers
				// Enter when focus is elsewhere.
				okButton.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "okAction");
				okButton.getActionMap().put("okAction", new AbstractAction()
				{
					public void actionPerformed(ActionEvent evt) 
					{						
						closer.actionPerformed(evt);
					}
				});			
				
				//make it the default button
				super.getRootPane().setDefaultButton(okButton);
				okButton.addActionListener(closer);
				buttonsPanel.add(okButton);				
				break;
			}			
			
			case CONFIRMATION_MESSAGE :
			{
				OptionButton jbYes = new OptionButton(LocalizedStringResolver.resolve("com.installshield.wizard.i18n.WizardResources", "yes"));
				OptionButton jbNo = new OptionButton(LocalizedStringResolver.resolve("com.installshield.wizard.i18n.WizardResources", "no"));
												
				jbYes.addActionListener(new ActionListener() 
				{				
					public void actionPerformed(ActionEvent evt) 
					{
						result = Boolean.TRUE;			
						closer.actionPerformed(evt);
					}
				});
				
				jbNo.addActionListener(new ActionListener() 
				{				
					public void actionPerformed(ActionEvent evt) 
					{
						result = Boolean.FALSE;			
						closer.actionPerformed(evt);
					}
				});
								
				buttonsPanel.add(jbYes);
				buttonsPanel.add(jbNo);				
				break;
			}
			
			case INPUT_MESSAGE :
			{
				final JTextField input = new JTextField(10);
				panel.add(input);
				
				OptionButton okButton = new OptionButton("OK");
				OptionButton cancelButton = new OptionButton("Cancel");
								
				okButton.addActionListener(new ActionListener() 
				{				
					public void actionPerformed(ActionEvent evt) 
					{
						result = input.getText();			
						closer.actionPerformed(evt);
					}
				});
				
				cancelButton.addActionListener(closer);
								
				buttonsPanel.add(okButton);
				buttonsPanel.add(cancelButton);				
				break;
			}
		}
		
		// Pack first so the preferred size read below reflects the laid-out content.
		super.pack();				
		
		//center the dialog
		int dialogWidth = super.getPreferredSize().width;
		int dialogHeight = super.getPreferredSize().height;
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();			
				
		// For a 1280x1024 screen and a 560x200 dialog this gives (360, 412).
		setLocation(screenSize.width/2 - dialogWidth/2, screenSize.height/2 - dialogHeight/2);
	}
	
	public static Icon getIcon(int type)
	{
		Icon icon = null;
		
		switch(type)
		{
			case INFORMATION_MESSAGE : icon = UIManager.getIcon("OptionPane.informationIcon"); break;
			case ERROR_MESSAGE : icon = UIManager.getIcon("OptionPane.errorIcon"); break;			
			case WARNING_MESSAGE : icon = UIManager.getIcon("OptionPane.warningIcon"); break;
			case CONFIRMATION_MESSAGE :
			case INPUT_MESSAGE : icon = UIManager.getIcon("OptionPane.questionIcon"); break;
		}
		
		return icon;
	}
	
	/**
	 * This controls whether the text area automatically scrolls to the bottom rather than the top.
	 * By default this is enabled.
	 */
	public void enableAutoScrollToBottom(boolean state)
	{
		autoScrollToBottomEnabled = state;
	}
	
	private boolean autoScrollToBottom()
	{
		// Scroll to the bottom only when it is enabled and the user has not paused auto scrolling.
		return autoScrollToBottomEnabled && autoScroll;
	}
	
	/**
	 * Implement AdjustmentListener. 
	 * If scroll bar moves to the end then automatically scroll down.
	 */
	public void adjustmentValueChanged(AdjustmentEvent evt)
	{		
		JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
		
		//stop auto scrolling while the value is being adjusted
		if(scrollBar.getValueIsAdjusting())
		{
			// A drag in progress pauses auto scrolling until the bar is released at an end.
			autoScroll = false;
			return;
		}
				
		int max = scrollBar.getMaximum();
		int extent = scrollBar.getVisibleAmount();
		
		int value = scrollBar.getValue();
		
		if(autoScroll)
		{
			if(autoScrollToBottom())
			{
				// The scroll bar model clamps max to max - extent, the last page. This setValue
				// fires one more event, and the chain ends once the value stops changing.
				scrollBar.setValue(max);
			}
			
			else scrollBar.setValue(0);
		}
		
		else
		{				
			// A paused scroll resumes only when the user leaves the bar at the very top or bottom.
			if((value == max-extent) || (value == 0))
			{
				autoScroll = true;
			}
		}
	}

    private void setVerticalScrollButtonListener()
    {
    	final JScrollBar vScrollBar = scrollPane.getVerticalScrollBar();    
    
    	if (vScrollBar == null)
    	{
    		return;
    	}
    
    	MouseAdapter mouseAdapter = new MouseAdapter()
    	{
    		public void mouseEntered(MouseEvent evt)
    		{
    			// Hovering over the bar pauses auto scrolling so it does not fight the user.
    			autoScroll = false;
    		}
    
    		public void mouseExited(MouseEvent evt)
    		{
				int max = vScrollBar.getMaximum();
				int extent = vScrollBar.getVisibleAmount();
		
				int value = vScrollBar.getValue();
				
				if((value == max-extent) || (value == 0))
				{
					autoScroll = true;
				}
    		}        
    	};
    	
        Component[] components = vScrollBar.getComponents();
        
        for (int i = 0; i < components.length; i++)
        {
            Component aComponent = components[i];
    
            // The scroll bar's arrow buttons get the hover listener.
            if (aComponent instanceof JButton)
            {
            	aComponent.addMouseListener(mouseAdapter);
            }
        }
    }
    
    class OptionButton extends JButton
	{
		OptionButton(final String name)
		{
			super(name);
			// Matches the LIGHT_GRAY background of the dialog panels.
			super.setBackground(Color.LIGHT_GRAY);
		}
	}
}
