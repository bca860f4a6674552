/*
 * JUnit tests that start the program through its main method, find the window it shows and work
 * its menu items on the Swing event thread. For each file-opening item, a temporary XML file is
 * written, the file chooser the item opens is answered with that file, and the test polls until
 * the window title reads "Done" plus the path, then reads the message area. Exit and window
 * closing are checked in a child JVM that runs this class's own main, so ending that process
 * leaves the test runner alive. Helper methods walk the component tree to find menu items and
 * components, and poll with a timeout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Drives the window as main builds it, answering the file choosers and dialogs its menu items open.
public class MagValidator4Test
{
	// Transmitter part of T4 and T4a files; trnmtr_nbr stands on line 3 once the root tag is added.
	private static final String T619 = "<trnmtr_nbr>MM123456</trnmtr_nbr>\n<trnmtr_tcd>1</trnmtr_tcd>\n<lang_cd>E</lang_cd>\n"
			+ "<l1_nm>Acme</l1_nm>\n<cty_nm>Ottawa</cty_nm>\n<prov_cd>ON</prov_cd>\n<cntry_cd>CAN</cntry_cd>\n"
			+ "<pstl_cd>K1A0B1</pstl_cd>\n<CNTC>\n<cntc_nm>Jo</cntc_nm>\n<cntc_area_cd>613</cntc_area_cd>\n"
			+ "<cntc_phn_nbr>5550000</cntc_phn_nbr>\n<cntc_extn_nbr>1</cntc_extn_nbr>\n"
			+ "<cntc_email_area>jo@acme.ca</cntc_email_area>\n</CNTC>\n";

	private static final String ROE = "<PayrollExtract>\n<ROE>\n<B3>P1</B3>\n<B5>123456789RP0001</B5>\n<B6>B</B6>\n"
			+ "<B8>123456789</B8>\n<B9>\n<FN>Ann</FN>\n<LN>Lee</LN>\n<A1>1 Main St</A1>\n<PC>K1A0B1</PC>\n</B9>\n"
			+ "<B10>2024-01-02</B10>\n<B11>2024-06-28</B11>\n<B12>2024-06-29</B12>\n"
			+ "<B15C>\n<PP>1</PP>\n<AMT>1000.00</AMT>\n</B15C>\n</ROE>\n</PayrollExtract>\n";

	/**
	 * The whole message area text expected when a file has no faults.
	 */
	private static final String DONE = "Processing complete.  0 errors.";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MagValidator4 app;

	@Before
	public void start()
	{
		MagValidator4.main(new String[0]);
		// Any window main created is found by looking for the showing instance.
		app = frame();
	}

	@After
	public void stop()
	{
		// Disposing stops this window from showing, so the next test's lookup picks up only its
		// own new window.
		app.dispose();
	}

	@Test
	public void startGivesFileAndHelpMenus()
	{
		assertEquals("File", app.getJMenuBar().getMenu(0).getText());
		assertEquals("Help", app.getJMenuBar().getMenu(1).getText());
		for (String name : Arrays.asList("Open T4", "Open T4a", "Open RL", "Open ROE", "Save messages", "Exit", "About"))
		{
			assertEquals(name, item(app, name).getText());
		}
	}

	@Test
	public void openT4() throws Exception
	{
		assertEquals(DONE, open("Open T4", "<T4>\n" + T619 + "</T4>"));
		assertEquals("Error line 3: You cannot have blank data for field: Transmitter Number\nProcessing complete.  1 errors.",
				open("Open T4", "<T4>\n" + T619.replace("MM123456", "") + "</T4>"));
	}

	@Test
	public void openT4a() throws Exception
	{
		assertEquals(DONE, open("Open T4a", "<T4A>\n" + T619 + "</T4A>"));
		assertTrue(open("Open T4a", "<T4A>\n" + T619.replace("<cntc_email_area>jo@acme.ca</cntc_email_area>\n", "") + "</T4A>")
				.startsWith("Error line 16: You cannot have blank data for field: Contact E-mail Address\n"));
	}

	@Test
	public void openRl() throws Exception
	{
		String rl = "<Transmission>\n<Annee>2024</Annee>\n<NoReleve>R1</NoReleve>\n<No>1234567890</No>\n</Transmission>";
		assertEquals(DONE, open("Open RL", rl));
		assertTrue(open("Open RL", rl.replace("R1", "")).startsWith("Error line 4: You cannot have blank data for field: Releve Number\n"));
	}

	@Test
	public void openRoe() throws Exception
	{
		assertEquals(DONE, open("Open ROE", ROE));
		assertTrue(open("Open ROE", ROE.replace("2024-01-02", "2024-13-02"))
				.startsWith("Error line 14: The date value is not valid for field: First Day Worked\n"));
	}

	@Test
	public void saveMessagesWritesEachLine() throws Exception
	{
		File saved = new File(folder.getRoot(), "saved.txt");
		// invokeAndWait sets the text before the menu click is queued, so the saved file holds it.
		SwingUtilities.invokeAndWait(() -> find(app, JTextArea.class).setText("a\nb"));
		click("Save messages");
		choose(saved);
		// read gives null until the file can be read, so polling goes on until both lines are
		// there.
		waitFor(() -> Arrays.asList("a", "b").equals(read(saved)));
	}

	@Test
	public void aboutShowsNameAndVersion() throws Exception
	{
		click("About");
		waitFor(() -> showing(JOptionPane.class) != null);
		JOptionPane pane = showing(JOptionPane.class);
		assertTrue(pane.getMessage().toString().startsWith("Payroll XML Magnetic Submission Validator 4.0\n"));
		// Closing the dialog's window keeps it out of later showing() lookups.
		SwingUtilities.getWindowAncestor(pane).dispose();
	}

	@Test
	public void exitAndClosingEndTheProcessWithStatusZero() throws Exception
	{
		for (String way : Arrays.asList("Exit", "close"))
		{
			// Same Java home and class path, so the child can load this class and the program.
			String java = System.getProperty("java.home") + "/bin/java";
			Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "MagValidator4Test", way)
					.inheritIO().start();
			// waitFor gives false if the child is still running after 60 seconds; each way is
			// named in the failure message.
			assertTrue(way, child.waitFor(60, TimeUnit.SECONDS));
			assertEquals(way, 0, child.exitValue());
		}
	}

	// Started in a child JVM by the test above: ends the program by its Exit item or by closing its window.
	public static void main(String[] args)
	{
		MagValidator4.main(new String[0]);
		MagValidator4 app = frame();
		// Runs on the event thread after main's window is found.
		SwingUtilities.invokeLater(() ->
		{
			if (args[0].equals("Exit"))
			{
				item(app, "Exit").doClick();
			}
			else
			{
				// Sends the same event that pressing the window's close button would send.
				app.dispatchEvent(new WindowEvent(app, WindowEvent.WINDOW_CLOSING));
			}
		});
	}

	@Test
	public void errorTypeFirstMatchWinsAndUnknownPassesThrough()
	{
		// Both messages start alike; the one naming an expected element gives the blank-data
		// prefix, and a message with no match comes back unchanged.
		assertEquals("You cannot have blank data for field: ",
				app.errorType("The content of element 'CNTC' is not complete. One of '{cntc_email_area}' is expected."));
		assertEquals("The following is not completed for: ", app.errorType("The content of element 'B9' is not complete."));
		assertEquals("Premature end of file.", app.errorType("Premature end of file."));
	}

	@Test
	public void errorTableLastMatchWinsAndRawLineWhenNothingMatches()
	{
		// A line holding both B14 and CD gives the recall code label, and a line with no known tag
		// comes back as it was.
		assertEquals("Expected Recall Code", app.errorTable("<B14><CD>A</CD>"));
		assertEquals("Employer Identification Number", app.errorTable("<No>1</No>"));
		assertEquals("<Other>1</Other>", app.errorTable("<Other>1</Other>"));
	}

	@Test
	public void onlyFirstProblemOfALineCountsAndFatalErrorStopsTheParse() throws Exception
	{
		String text = open("Open T4", "<T4>\n" + T619.replace("MM123456", "").replace("</trnmtr_tcd>", "</tcd>")
				.replace("ON", "") + "</T4>");
		assertTrue(text, text.startsWith("Error line 3: You cannot have blank data for field: Transmitter Number\nFatal Error line 4: "));
		assertTrue(text, text.contains("\nFailedError processing file: "));
		assertEquals(text, 3, text.split("\n").length);
	}

	// Clicks the item, answers its file chooser with a new file holding xml and returns the messages once done.
	private String open(String name, String xml) throws Exception
	{
		File file = folder.newFile();
		Files.writeString(file.toPath(), "<?xml version=\"1.0\"?>\n" + xml);
		click(name);
		choose(file);
		waitFor(() -> app.getTitle().equals("Done " + file.getPath()));
		return find(app, JTextArea.class).getText();
	}

	private void click(String name)
	{
		// invokeLater returns at once, so the test thread can go on to answer whatever the click
		// opens.
		SwingUtilities.invokeLater(() -> item(app, name).doClick());
	}

	private void choose(File file) throws Exception
	{
		waitFor(() -> showing(JFileChooser.class) != null);
		JFileChooser chooser = showing(JFileChooser.class);
		SwingUtilities.invokeAndWait(() ->
		{
			chooser.setSelectedFile(file);
			// Accepts the chosen file as if the user pressed the approve button.
			chooser.approveSelection();
		});
	}

	private static MagValidator4 frame()
	{
		// getFrames also lists disposed windows from earlier tests; only a showing one is taken.
		for (Frame frame : Frame.getFrames())
		{
			if (frame instanceof MagValidator4 && frame.isShowing())
			{
				return (MagValidator4) frame;
			}
		}
		throw new AssertionError("no window");
	}

	private static JMenuItem item(MagValidator4 app, String name)
	{
		// The first item in menu order whose text matches is returned; an unknown name fails the
		// test.
		for (int m = 0; m < app.getJMenuBar().getMenuCount(); m++)
		{
			for (Component c : app.getJMenuBar().getMenu(m).getMenuComponents())
			{
				if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(name))
				{
					return (JMenuItem) c;
				}
			}
		}
		throw new AssertionError("no item " + name);
	}

	private static <T> T showing(Class<T> type)
	{
		for (Window window : Window.getWindows())
		{
			// Only showing windows are searched, so choosers and dialogs that have already closed
			// are skipped.
			T found = window.isShowing() ? find(window, type) : null;
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	private static <T> T find(Container container, Class<T> type)
	{
		// Depth first in component order; a matching container is returned without searching
		// inside it.
		for (Component c : container.getComponents())
		{
			if (type.isInstance(c))
			{
				return type.cast(c);
			}
			T found = c instanceof Container ? find((Container) c, type) : null;
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	private static List<String> read(File file)
	{
		try
		{
			return Files.readAllLines(file.toPath());
		}
		catch (Exception e)
		{
			// Any failure, such as a file not yet written, gives null instead of an exception.
			return null;
		}
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Up to 300 checks 100 ms apart, about 30 seconds; the last check asserts, so a timeout
		// fails the test.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(done.getAsBoolean());
	}
}
