/*
 * Validates XML files against one of four schemas and lists the problems found in a window. Each
 * open-menu item first builds a Xerces DOM builder bound to its schema and stores it in parser,
 * then lets the user pick a file, which a background thread reads into lines and parses. The
 * parser reports each problem to handleError, which logs it to standard error and appends a
 * friendlier entry built from errorType on the message and errorTable on the offending source
 * line. errorCount and elines are reset for each file and shared between processXML and
 * handleError, and Save messages writes the text area out to a chosen file.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import org.apache.xerces.dom.ASDOMImplementationImpl;
import org.apache.xerces.dom3.as.ASModel;
import org.apache.xerces.dom3.as.DOMASBuilder;
import org.apache.xerces.dom3.as.DOMImplementationAS;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;

/**
 * The frame is also the DOM error handler, so configureParser can register the window itself with
 * each builder it creates.
 */
public class MagValidator4 extends JFrame implements DOMErrorHandler
{
	// Various settings for the parser

	protected static final String NAMESPACES_FEATURE_ID = "http://xml.org/sax/features/namespaces";
	/**
	 * Together with the next two features, this makes the builder validate each document against
	 * the XML Schema set in configureParser, with full constraint checking of the schema itself.
	 */
	protected static final String VALIDATION_FEATURE_ID = "http://xml.org/sax/features/validation";
	protected static final String SCHEMA_VALIDATION_FEATURE_ID = "http://apache.org/xml/features/validation/schema";
	protected static final String SCHEMA_FULL_CHECKING_FEATURE_ID = "http://apache.org/xml/features/validation/schema-full-checking";

	// The text area where error messages are displayed
	private JTextArea messages;

	// Original file lines
	private Vector lines;

	// Parser used for Process
	private DOMASBuilder parser;

	// File Path
	private File file;

	// Error Counter
	private int errorCount;

	// Line number of the last reported error
	public int elines;

	// Build the GUI for the XML Validator
	public void buildGUI()
	{
		// File menu

		JMenuItem openT4Item = new JMenuItem("Open T4");
		openT4Item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				// Calling update with the area's own Graphics paints the message at once, because
				// configureParser then blocks the event thread while the schema loads and a normal
				// repaint would only appear after it returns.
				messages.setText("Loading, please wait. This may take up to a minute");
				messages.update(messages.getGraphics());
				// The builder must be configured before openFile, since the parse thread uses
				// whatever builder parser holds at that moment.
				configureParser("T4");
				messages.setText("Loading Complete");
				openFile();
			}
		});
		JMenuItem openT4aItem = new JMenuItem("Open T4a");
		openT4aItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				messages.setText("Loading, please wait. This may take up to a minute");
				messages.update(messages.getGraphics());
				// Same sequence as the previous item, binding the builder to the T4A schema key.
				configureParser("T4A");
				messages.setText("Loading Complete");
				openFile();
			}
		});

		JMenuItem openRlItem = new JMenuItem("Open RL");
		openRlItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				messages.setText("Loading, please wait. This may take up to a minute.");
				messages.update(messages.getGraphics());
				// Same sequence, using the RL schema key.
				configureParser("RL");
				messages.setText("Loading Complete");
				openFile();
			}
		});

		JMenuItem openRoeItem = new JMenuItem("Open ROE");
		openRoeItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				messages.setText("Loading, please wait. This may take up to a minute.");
				messages.update(messages.getGraphics());
				// Same sequence, using the ROE schema key.
				configureParser("ROE");
				messages.setText("Loading Complete");
				openFile();
			}
		});

		JMenuItem saveItem = new JMenuItem("Save messages");
		saveItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				// Writes whatever the text area holds at the moment, including partial results
				// while a parse is still running.
				saveMessages();
			}
		});

		JMenuItem exitItem = new JMenuItem("Exit");
		exitItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				exitApplication();
			}
		});

		JMenu fileMenu = new JMenu("File");
		fileMenu.add(openT4Item);
		fileMenu.add(openT4aItem);
		fileMenu.add(openRlItem);
		fileMenu.add(openRoeItem);
		fileMenu.add(saveItem);
		fileMenu.addSeparator();
		fileMenu.add(exitItem);

		// Help menu

		JMenuItem aboutItem = new JMenuItem("About");
		aboutItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				showAbout();
			}
		});

		JMenu helpMenu = new JMenu("Help");
		helpMenu.add(aboutItem);

		// Menu bar

		JMenuBar menuBar = new JMenuBar();
		menuBar.add(fileMenu);
		menuBar.add(helpMenu);
		setJMenuBar(menuBar);

		// Viewer

		messages = new JTextArea();
		// Twenty rows by eighty columns sets the preferred size that pack uses at the end of
		// buildGUI.
		messages.setRows(20);
		messages.setColumns(80);
		messages.setEditable(false);

		JScrollPane scrollPane = new JScrollPane(messages);
		scrollPane.setBorder(BorderFactory.createCompoundBorder(
		BorderFactory.createEmptyBorder(6, 6, 6, 6), BorderFactory.createEtchedBorder()));
		getContentPane().add(scrollPane);

		// Listen for window closing

		addWindowListener(new WindowAdapter()
		{
			// Closing the window ends the process through the same path as the Exit menu item.
			public void windowClosing(WindowEvent evt)
			{
				exitApplication();
			}
		});

		pack();

	} // buildGUI()

	// EXIT
	private void exitApplication()
	{
		System.exit(0);
	}

	// FILE TO USE
	private void openFile()
	{
		JFileChooser fileChooser = new JFileChooser();
		// Cancelling or closing the chooser returns early, leaving file and the current messages
		// untouched.
		if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
		{
			return;
		}
		file = fileChooser.getSelectedFile();
		final File chosen = file;

		// Parsing runs off the event thread so the window stays responsive, and the title bar
		// shows the path before and after processing. One file is processed at a time, since
		// lines, errorCount and elines are shared with handleError.
		Thread processThread = new Thread()
		{
			public void run()
			{
				synchronized (MagValidator4.class)
				{
					setTitle("Processing " + chosen.getPath());
					messages.setText("");
					processXML(chosen.getPath());
					setTitle("Done " + chosen.getPath());
				}
			}
		};
		processThread.start();

	} // openFile()

	// FILE TO SAVE
	private void saveMessages()
	{
		JFileChooser fileChooser = new JFileChooser();
		if (fileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
		{
			return;
		}
		file = fileChooser.getSelectedFile();
		try
		{
			// The text is split at each newline and every piece is written with println, so the
			// saved file uses the platform line separator; for "a\nb" the loop writes a, and the
			// check after it writes the trailing b, while empty text gives an empty file.
			PrintWriter pw = new PrintWriter(new FileWriter(file));
			// Write the messages line by line
			String text = messages.getText();
			int start = 0;
			while (start < text.length())
			{
				int nl = text.indexOf("\n", start);
				if (nl == -1)
				{
					break;
				}
				pw.println(text.substring(start, nl));
				start = nl + 1;
			}
			if (start < text.length())
			{
				pw.println(text.substring(start));
			}
			pw.close();
		}
		catch (IOException ex)
		{
			// Write failures are shown in a dialog rather than in the message area, so the
			// messages stay as they were.
			JOptionPane.showMessageDialog(this, "Cannot save file " + file.getPath() + ":\n" + ex.getMessage());
		}

	} // saveMessages()

	// ABOUT SCREEN
	private void showAbout()
	{
		JOptionPane.showMessageDialog(this,
				"Payroll XML Magnetic Submission Validator 4.0\n" + "This program uses the Xerces-J 2 XML libraries\n"
						+ "provided by the Apache XML project: xml.apache.org", "About", JOptionPane.INFORMATION_MESSAGE);
	}

	// PROCESS THE FILE
	private void processXML(String xmlURI)
	{
		// Both values are per file; resetting elines stops the first error of this file from being
		// taken as a repeat of the previous file's last error line.
		errorCount = 0;
		elines = 0;
		try
		{
			// lines must be filled before parsing, because handleError looks up the offending
			// source line by its number in this vector.
			lines = loadFile(xmlURI); // get the file in a vector for use later
										// on
		}
		catch (IOException ex)
		{
			JOptionPane.showMessageDialog(this, "Cannot open file " + xmlURI + ":\n" + ex.getMessage(), "Open file",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The path is handed to the parser as a URI, where a '#' would start a fragment, so each
		// one is escaped as %23 to keep the whole file name.
		try
		{
			// Errors are reported via the error handler attached to the parser
			parser.parseURI(xmlURI.replace("#", "%23"));
		}
		catch (Exception ex)
		{
			// An exception from the parser ends processing without the summary line, so the error
			// count is not shown in that case.
			messages.append("Failed");
			messages.append("Error processing file: " + ex.getMessage());
			return;
		}
		messages.append("Processing complete.  " + errorCount + " errors.");

	} // processXML()

	/** Configures the parser. */
	private DOMASBuilder configureParser(String schemaType)
	{
		// get the Xerces DOM implementation with abstract schema support
		DOMImplementationAS impl = (DOMImplementationAS) ASDOMImplementationImpl.getDOMImplementation();
		// create the builder
		DOMASBuilder builder = impl.createDOMASBuilder();
		// define configuration object
		DOMConfiguration config = builder.getDomConfig();
		// set error handle
		config.setParameter("error-handler", this);
		// give the builder a grammar pool of its own: the shared default pool keeps the first
		// schema without a namespace, and every later schema load would get that one back
		config.setParameter("http://apache.org/xml/properties/internal/grammar-pool", new XMLGrammarPoolImpl());
		// set validation feature
		config.setParameter(NAMESPACES_FEATURE_ID, Boolean.TRUE);
		config.setParameter(VALIDATION_FEATURE_ID, Boolean.TRUE);

		// Schema validation plus full checking makes the builder enforce the grammar attached
		// below rather than only well-formedness.
		config.setParameter(SCHEMA_VALIDATION_FEATURE_ID, Boolean.TRUE);
		config.setParameter(SCHEMA_FULL_CHECKING_FEATURE_ID, Boolean.valueOf(true));

		try
		{
			ASModel inputSchema = null;
			// Each key maps to one schema file given as a relative path, and these four keys are
			// the ones the menu items pass.
			if (schemaType.equals("T4"))
			{
				inputSchema = builder.parseASURI("xsd/T619_T4.xsd");
			}
			else if (schemaType.equals("T4A"))
			{
				inputSchema = builder.parseASURI("xsd/T619_T4A.xsd");
			}
			else if (schemaType.equals("RL"))
			{
				inputSchema = builder.parseASURI("rlxsd/Transmission.xsd");
			}
			else if (schemaType.equals("ROE"))
			{
				inputSchema = builder.parseASURI("roexsd/PayrollExtractXmlV2.xsd");
			}

			// Attaching the parsed schema makes later parseURI calls on this builder validate
			// against it.
			builder.setAbstractSchema(inputSchema);
			System.out.println("Loaded Parser");
		}
		catch (Exception se)
		{
			se.printStackTrace();
			// Any failure to load a schema prints the trace and ends the whole program with status
			// 1.
			System.exit(1);
		}

		// Kept in the field for processXML; the menu handlers ignore the returned builder.
		parser = builder;
		return builder;

	} // configureParser()

	// LOAD TEXT FILE
	private Vector loadFile(String xmlURI) throws IOException
	{
		Vector v = new Vector();
		// The plain, unescaped path is read here, one element per line without terminators, so
		// index i holds source line i + 1.
		BufferedReader br = new BufferedReader(new FileReader(xmlURI));
		String line;
		while ((line = br.readLine()) != null)
		{
			v.add(line);
		}
		br.close();
		return v;
	}

	// MAIN
	public static void main(String[] args)
	{
		try
		{
			// Uses the platform look and feel when it can be set; any failure silently keeps the
			// default.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e)
		{
			// ignore
		}
		MagValidator4 app = new MagValidator4();
		app.buildGUI();
		// The GUI is built before the frame is shown so pack has sized it to the text area.
		app.show();
	}

	/**
	 * This method is called on the error handler when it encounters a recoverable error.
	 * 
	 * @param error The error object that describes the error. This object will never be <code>null</code>.
	 * @return If this method returns <code>true</code> the parser will continue; otherwise, the parser will terminate
	 *         as if the fatal error method was called.
	 * @see DOMError
	 */
	public boolean handleError(org.w3c.dom.DOMError error)
	{

		String systemId = null;
		String severityString = "Warning";
		int repeatedLine = 0;
		// print document location
		System.err.print("[");
		// Maps the DOM severity to the label used in the text-area entry; an unexpected value
		// keeps Warning.
		switch (error.getSeverity())
		{
			case DOMError.SEVERITY_WARNING:
				severityString = "Warning";
				break;
			case DOMError.SEVERITY_ERROR:
				severityString = "Error";
				break;
			case DOMError.SEVERITY_FATAL_ERROR:
				severityString = "Fatal Error";
				break;
		}
		System.err.print("] ");
		// Only the file name after the last slash of the location URI is printed.
		systemId = error.getLocation().getUri();
		if (systemId != null)
		{
			int index = systemId.lastIndexOf('/');
			if (index != -1)
			{
				systemId = systemId.substring(index + 1);
			}
			System.err.print(systemId);
		}
		System.err.print(':');
		System.err.print(error.getLocation().getLineNumber());
		if (elines == error.getLocation().getLineNumber())
		{
			repeatedLine = 1;
		}
		elines = error.getLocation().getLineNumber();
		System.err.print(':');
		System.err.print(error.getLocation().getColumnNumber());
		System.err.print(": ");
		System.err.print(error.getMessage());
		System.err.println();
		System.err.flush();
		// report only the first error on each line
		int line = error.getLocation().getLineNumber();
		// Line numbers outside the loaded file, such as -1 when the location is unknown, are
		// logged to standard error only and are neither shown nor counted; the method then returns
		// false only for fatal errors, which stops the parse.
		if (line > 0 && line <= lines.size())
		{
			// The entry joins the prefix from errorType with the field name from errorTable for
			// the source line, or the raw message and raw line when no rule matches.
			String errorText = errorType(error.getMessage());
			String fieldName = errorTable((String) lines.elementAt(line - 1));
			if (repeatedLine != 1)
			{
				messages.append(severityString + " line " + error.getLocation().getLineNumber() + ": " + errorText + fieldName
						+ "\n");
				errorCount++;
			}
		}
		// continue processing unless the error is fatal

		return error.getSeverity() != DOMError.SEVERITY_FATAL_ERROR;

	}

	/* Function to Explain Typical Errors */
	public String errorType(String error)
	{
		String description = "";

		// Tests run in order and the first match wins; for example, a message containing Value ''
		// yields the blank-data text, which handleError follows with a field name.
		if (error.contains("Value ''"))
		{
			description = "You cannot have blank data for field: ";
		}
		else if (error.contains("value ''"))
		{
			description = "You cannot have blank data for field: ";
		}
		else if (error.contains("'' is not a valid value"))
		{
			description = "You cannot have blank data for field: ";
		}
		else if (error.contains("Value '   -'"))
		{
			description = "You cannot have blank data for field: ";
		}
		else if (error.contains("{cntc_email_area"))
		{
			description = "You cannot have blank data for field: ";
		}
		else if (error.contains("not complete"))
		{
			description = "The following is not completed for: ";
		}
		else if (error.contains("valid value for 'date'"))
		{
			description = "The date value is not valid for field: ";
		}
		// With no match the parser's own message is returned, so the entry keeps the original
		// text.
		if (description.equals(""))
		{
			return error;
		}
		else
		{
			return description;
		}
	}

	/* Function to Name the Field on a Line */
	public String errorTable(String tline)
	{
		// Unlike errorType, every test here runs and a later match overwrites an earlier one, so
		// the last matching test in this list decides the name.
		String table = "";
		if (tline.contains("<trnmtr_nbr"))
		{
			table = "Transmitter Number";
		}
		if (tline.contains("<trnmtr_tcd"))
		{
			table = "Transmitter Type Indicator";
		}
		if (tline.contains("<lang_cd"))
		{
			table = "Language of Communication indicator";
		}
		if (tline.contains("<l1_nm"))
		{
			table = "Transmitter Name - line 1";
		}
		if (tline.contains("<l2_nm"))
		{
			table = "Transmitter Name - line 2";
		}
		if (tline.contains("<cty_nm"))
		{
			table = "City Name";
		}
		if (tline.contains("<prov_cd"))
		{
			table = "Province Code";
		}
		if (tline.contains("<cntry_cd"))
		{
			table = "Country Code";
		}
		if (tline.contains("<pstl_cd"))
		{
			table = "Postal Code";
		}
		if (tline.contains("<cntc_nm"))
		{
			table = "Contact Name";
		}
		if (tline.contains("<cntc_area_cd"))
		{
			table = "Contact Phone Area Code";
		}
		if (tline.contains("<cntc_phn_nbr"))
		{
			table = "Contact Telephone Number";
		}
		if (tline.contains("<cntc_extn_nbr"))
		{
			table = "Contact Extension Number";
		}
		if (tline.contains("<cntc_email_area"))
		{
			table = "Contact E-mail Address";
		}
		if (tline.contains("</CNTC"))
		{
			table = "Contact E-mail Address";
		}
		if (tline.contains("<pprtr_1_sin"))
		{
			table = "Proprietor #1 Social Insurance Number";
		}
		if (tline.contains("<pprtr_2_sin"))
		{
			table = "Proprietor #2 Social Insurance Number";
		}
		/* Employer Information */
		if (tline.contains("<B2"))
		{
			table = "Serial Number of ROE amended or replaced";
		}
		if (tline.contains("<B3"))
		{
			table = "employer's Payroll Reference Number";
		}
		if (tline.contains("<B5"))
		{
			table = "CRA Payroll Account Number";
		}
		if (tline.contains("<B6"))
		{
			table = "Pay Period Type";
		}
		/* Employee Information */
		if (tline.contains("<B8"))
		{
			table = "social Insurance Number";
		}
		if (tline.contains("</B9"))
		{
			table = "Employee's Information";
		}
		if (tline.contains("<FN"))
		{
			table = "Employee's First Name";
		}
		if (tline.contains("<MN"))
		{
			table = "Employee's Initial";
		}
		if (tline.contains("<LN"))
		{
			table = "Employee's Last Name";
		}
		if (tline.contains("<A1"))
		{
			table = "Employee's Address Line 1";
		}
		if (tline.contains("<A2"))
		{
			table = "Employee's Address Line 2";
		}
		if (tline.contains("<A3"))
		{
			table = "Employee's Address Line 3";
		}
		if (tline.contains("<PC"))
		{
			table = "Employee's Postal Code";
		}
		/* Employment Information */
		if (tline.contains("<B10"))
		{
			table = "First Day Worked";
		}
		if (tline.contains("<B11"))
		{
			table = "Last day for which paid";
		}
		if (tline.contains("<B12"))
		{
			table = "Final Pay Period Ending Date";
		}
		if (tline.contains("<B14"))
		{
			table = "Expected Recall Information";
		}
		if (tline.contains("<CD"))
		{
			table = "Expected Recall Code";
		}
		if (tline.contains("<DT"))
		{
			table = "Expected recall Date";
		}
		/* Insurable Earnings Information */
		if (tline.contains("<B15C"))
		{
			table = "Insurable Earnings Information";
		}
		if (tline.contains("<B15C"))
		{
			table = "Pay Period Information";
		}
		if (tline.contains("<PP"))
		{
			table = "Pay Period Information";
		}
		if (tline.contains("<AMT"))
		{
			table = "Insurable Earnings - Amount";
		}
		if (tline.contains("<FN"))
		{
			table = "Employee's First Name";
		}
		if (tline.contains("<Annee"))
		{
			table = "Taxation Year";
		}
		if (tline.contains("<NoReleve"))
		{
			table = "Releve Number";
		}
		if (tline.contains("<No>"))
		{
			table = "Employer Identification Number";
		}

		// When no test matches, the raw source line is returned in place of a field name.
		if (table.equals(""))
		{
			return tline;
		}
		else
		{
			return table;
		}
	}

	protected static final boolean DEFAULT_SCHEMA_FULL_CHECKING = false;
}
