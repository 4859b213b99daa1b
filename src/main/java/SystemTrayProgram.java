import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileSystemView;

public class SystemTrayProgram {

	/**
	 * Number of timer ticks since the timer started.
	 */
	private static int time;
	private static Timer timer;
	// Ticks and cloud reads run one at a time on this thread, off the event thread, so a slow count
	// service does not freeze the tray menu.
	private static final ExecutorService checker = Executors.newSingleThreadExecutor();

	/** website menu names */
	private static final String nkuwebmailLabel = "NKU Webmail",
			blackboardLabel = "BlackBoard";
	private static final String xkcdLabel = "XKCD",
			spikedMathLabel = "Spiked Math";
	private static final String kickassLabel = "Kick Ass Torrents";
	private static final String smilProjectLabel = "SMIL Project",
			smilCloudLabel = "Cloud Link";
	private static final String downloadsLabel = "My Downloads";

	/** paths */
	private static final String myDocumentsLabel = "My Documents",
			myImagesLabel = "My Picutes";

	// last known number of files on the cloud
	private static int numOfFilesOnCloud;

	public static void main(String[] args) {

		// The chooser is used only to get the FileSystemView whose default and home directories
		// are printed.
		JFileChooser fileChooser = new JFileChooser();
		FileSystemView fileSystemView = fileChooser.getFileSystemView();

		System.out.println(fileSystemView.getDefaultDirectory());
		System.out.println(fileSystemView.getHomeDirectory());

		// This runs after the file chooser is already built, so that chooser keeps the earlier
		// look and feel. Any failure is only printed, and the program continues with the current
		// look and feel.
		try {
			UIManager
					.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (UnsupportedLookAndFeelException ex) {
			ex.printStackTrace();
		} catch (IllegalAccessException ex) {
			ex.printStackTrace();
		} catch (InstantiationException ex) {
			ex.printStackTrace();
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
		}

		// The first count is read on the checker ahead of every tick, so the first check compares
		// against the real count rather than 0.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				setupTray();
				checker.execute(() -> numOfFilesOnCloud = getNumberOfFilesOnCloud());
				checkForNewFilesOnCloud();

			}
		});

	}

	static TrayIcon trayIcon = null;

	/** Setup tray */
	public static void setupTray() {

		// Without tray support nothing is built and trayIcon stays null.
		if (SystemTray.isSupported()) {
			// get the SystemTray instance
			SystemTray tray = SystemTray.getSystemTray();
			// load an image
			URL imgURL = SystemTrayProgram.class.getResource("images/tray.png");
			// Getting image from path
			Image image = Toolkit.getDefaultToolkit().getImage(imgURL);
			// create the popup menu for the tray icon
			PopupMenu popup = new PopupMenu();
			// create a tray icon
			trayIcon = new TrayIcon(image, "My Tray", popup);
			// create a mouse listener
			MouseListener mouseListener = new MouseListener() {
				public void mouseClicked(MouseEvent e) {
					System.out.println("Tray Icon - Mouse clicked!");
				}

				public void mouseEntered(MouseEvent e) {
					System.out.println("Tray Icon - Mouse entered!");
				}

				public void mouseExited(MouseEvent e) {
					System.out.println("Tray Icon - Mouse exited!");
				}

				public void mousePressed(MouseEvent e) {
					System.out.println("Tray Icon - Mouse pressed!");
				}

				public void mouseReleased(MouseEvent e) {
					System.out.println("Tray Icon - Mouse released!");
				}
			};

			// listener for the Exit menu item
			ActionListener exitListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					System.out.println("Exiting...");
					// Status 0 ends the JVM, which stops the timer and removes the tray icon with
					// it.
					System.exit(0);
				}
			};

			ActionListener actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
				}
			};

			/** Add action listeners for menu items */
			ActionListener websiteMenuListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String url = "";
					String currentUser = System.getProperty("user.name");
					// Items are told apart only by label, so two items with the same label open
					// the same location, as both My Downloads items do.
					MenuItem item = (MenuItem) (e.getSource());

					if (nkuwebmailLabel.equals(item.getLabel())) {
						url = "https://webmail.nku.edu";
					} else if (blackboardLabel.equals(item.getLabel())) {
						url = "https://learnonline.nku.edu/webapps/portal/frameset.jsp";
					}

					else if (xkcdLabel.equals(item.getLabel())) {
						url = "http://xkcd.com/";
					} else if (spikedMathLabel.equals(item.getLabel())) {
						url = "http://spikedmath.com/";
					}

					else if (kickassLabel.equals(item.getLabel())) {
						url = "http://kickasstorrents.com";
					}

					else if (smilProjectLabel.equals(item.getLabel())) {
						url = "http://project.example/player/";
					} else if (smilCloudLabel.equals(item.getLabel())) {
						url = "https://appengine.google.com/dashboard?&app_id=YOUR_APP_ID";
					} else if (downloadsLabel.equals(item.getLabel())) {
						// Folders are built from the user.name property, e.g. user "u1" gives
						// "C:/Users/u1/Downloads".
						url = "C:/Users/" + currentUser + "/Downloads";
					}

					else if (myDocumentsLabel.equals(item.getLabel())) {
						url = "C:/Users/" + currentUser + "/Documents";
					} else if (myImagesLabel.equals(item.getLabel())) {
						url = "C:/Users/" + currentUser + "/Pictures";
					}

					Desktop desktop = Desktop.getDesktop();

					try {
						URI location = new URI(url);
						desktop.browse(location);
					} catch (URISyntaxException uriEx) {
						uriEx.printStackTrace();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
			};

			// menu item for Exit
			MenuItem exitItem = new MenuItem("Exit");
			exitItem.addActionListener(exitListener);

			// popup menu for websites
			Menu websites = new Menu("websites");

			// menu items for basic paths
			MenuItem myImagesItem = new MenuItem(myImagesLabel);
			myImagesItem.addActionListener(websiteMenuListener);
			MenuItem myDocsItem = new MenuItem(myDocumentsLabel);
			myDocsItem.addActionListener(websiteMenuListener);
			MenuItem myDownloadsItem = new MenuItem(downloadsLabel);
			myDownloadsItem.addActionListener(websiteMenuListener);

			// Setting up
			popup.add(websites);
			popup.addSeparator();
			popup.add(myImagesItem);
			popup.add(myDocsItem);
			popup.add(myDownloadsItem);
			popup.addSeparator();
			popup.add(exitItem);

			// websites submenu
			MenuItem nkuwebmailItem = new MenuItem(nkuwebmailLabel);
			nkuwebmailItem.addActionListener(websiteMenuListener);
			websites.add(nkuwebmailItem);
			MenuItem blackboardItem = new MenuItem(blackboardLabel);
			blackboardItem.addActionListener(websiteMenuListener);
			websites.add(blackboardItem);

			websites.addSeparator();
			MenuItem xkcdItem = new MenuItem(xkcdLabel);
			xkcdItem.addActionListener(websiteMenuListener);
			websites.add(xkcdItem);
			MenuItem spikedMathItem = new MenuItem(spikedMathLabel);
			spikedMathItem.addActionListener(websiteMenuListener);
			websites.add(spikedMathItem);

			websites.addSeparator();
			MenuItem kickassItem = new MenuItem(kickassLabel);
			kickassItem.addActionListener(websiteMenuListener);
			websites.add(kickassItem);

			websites.addSeparator();
			MenuItem smilProjectItem = new MenuItem(smilProjectLabel);
			smilProjectItem.addActionListener(websiteMenuListener);
			websites.add(smilProjectItem);
			MenuItem smilCloudItem = new MenuItem(smilCloudLabel);
			smilCloudItem.addActionListener(websiteMenuListener);
			websites.add(smilCloudItem);

			websites.addSeparator();
			MenuItem downloadsItem = new MenuItem(downloadsLabel);
			downloadsItem.addActionListener(websiteMenuListener);
			websites.add(downloadsItem);

			// Tray icon setup actions
			trayIcon.setImageAutoSize(true);
			trayIcon.addActionListener(actionListener);
			trayIcon.addMouseListener(mouseListener);
			trayIcon.setToolTip("Home Grown System Tray Program");

			/*
			 * Add the System Tray Program, or catch exception if program could
			 * not be added.
			 */
			try {
				// If adding fails, only an error is printed and the program keeps running with no
				// icon.
				tray.add(trayIcon);
			} catch (AWTException e) {
				System.err.println("TrayIcon could not be added.");
			}

		}
	}

	private static void checkForNewFilesOnCloud() {

		// Specify the action to be performed on every timer tick
		final ActionListener tick = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				/**
				 * Check here if cloud has changed, and if so, send message to
				 * user. If not, do nothing.
				 */
				time++;
				// The timer ticks every 1000 ms, so the count is fetched only on every fifth tick:
				// ticks 5, 10 and 15 fall about 5, 10 and 15 seconds after start.
				if (time % 5 == 0) {
					int numOfFiles = getNumberOfFilesOnCloud();
					// An unchanged count matches neither branch and shows no message.
					if (numOfFiles > numOfFilesOnCloud) {
						String message = "Someone just added a file to the cloud. "
								+ "There are now "
								+ numOfFiles + " on the cloud.";
						if (trayIcon != null) {
							trayIcon.displayMessage("Status of Cloud", message,
									TrayIcon.MessageType.INFO);
						}
						System.out.println(message);

						// Saving the new count makes later checks compare against it, so one
						// upload gives one message instead of one every five seconds.
						numOfFilesOnCloud = numOfFiles;
					} else if (numOfFiles < numOfFilesOnCloud) {

						// The lower count becomes the baseline, so the next upload after a cleanup
						// is reported from this number.
						numOfFilesOnCloud = numOfFiles;

						String message = "Someone just cleaned up our cloud. "
								+ "There are now "
								+ numOfFiles
								+ " on the cloud."
								+ " Feel free to upload more files.";
						if (trayIcon != null) {
							trayIcon.displayMessage("Status of Cloud", message,
									TrayIcon.MessageType.INFO);
						}
					}
				}
			}
		};
		timer = new Timer(1000, e -> checker.execute(() -> tick.actionPerformed(e)));
		// Timer ticks every second; the cloud is checked every 5 ticks
		timer.start();
	}

	private static int getNumberOfFilesOnCloud() {
		try {
			// Create a URL object
			URL countFilesURL = new URL(System.getProperty("cloud.count.url", "http://cloud-count.example/count"));

			// Create an InputStream object with the above URL, and store the
			// website contents into the InputStream object
			InputStream inputStream = countFilesURL.openStream();

			// Create a BufferedReader to stream data from the InputStream and
			// parse it accordingly
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inputStream));

			// Read the first line
			String line;
			try {
				line = reader.readLine();
			} finally {
				// Close BufferedReader, also when the read fails
				reader.close();
			}

			// Parse the file count
			if (line != null) {
				// The first line must hold only a decimal integer such as "42"; any other text
				// makes parseInt throw NumberFormatException, which is not among the exceptions
				// caught here.
				return Integer.parseInt(line);
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A failed or empty read gives the last known count, so the check shows nothing.
		return numOfFilesOnCloud;
	}
}
