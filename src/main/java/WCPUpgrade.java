/*
 * A Swing applet, also runnable as a standalone window through main, that guides a user through a
 * firmware update of a display processor reached by IP address. The first screen posts an "id"
 * command over HTTP and shows the reply. Next then swaps in a second screen where the user picks a
 * .tgz file, uploads it by FTP and, after a confirmation, starts a Task background worker. The
 * worker saves the device settings locally, posts "confirmufw", polls with checkMW until the
 * device answers again, then uploads and imports the saved settings, reporting to a progress bar
 * and a log area. The static IPAddress set on connect is shared by the upload, the polling and the
 * worker, and the static firstTime flag records whether the second-screen panels have been built
 * yet.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

/**
 * Two screens share one GridBagLayout grid. The first screen uses header row 0, middle1Panel row
 * 1, middle2Panel row 2 and footer row 3. The second uses middle3Panel row 1, middle4Panel row 2,
 * middle5Panel row 3 and moves the footer to row 4. Hidden panels take no space, so only the
 * visible set is laid out.
 */
public class WCPUpgrade extends JApplet {

    private JPanel headerPanel = new JPanel();
    private JPanel middle1Panel = new JPanel();
    private JPanel middle2Panel = new JPanel();
    private JPanel middle3Panel = new JPanel();
    private JPanel middle4Panel = new JPanel();
    private JPanel middle5Panel = new JPanel();
    private JPanel footerPanel = new JPanel();
    private JLabel logoLabel = new JLabel();
    private JLabel titleLabel = new JLabel();
    private JLabel ipaddressLabel = new JLabel();
    private JTextField ipaddressTextField = new JTextField(10);
    private JButton connectButton = new JButton("Connect");
    private JButton nextButton = new JButton(" Next ");
    private JButton upgradeButton = new JButton(" Update ");
    private JTextField fileTextField = new JTextField(10);
    private JButton openFileButton = new JButton(" Open ");
    private JButton previousButton = new JButton(" Previous ");
    private JLabel footerLabel = new JLabel();
    private JLabel infoLabel = new JLabel();
    private JLabel mwInfoLabel = new JLabel();
    private JTextArea mwTextArea = new JTextArea(20, 40);
    Border bdr = BorderFactory.createLineBorder(Color.BLACK);
    /**
     * Shared by every top-level add, and mutated in place. Each add sets gridx, gridy, fill and
     * weighty again, so a value left over from the previous add never leaks into the next row's
     * placement.
     */
    GridBagConstraints c = new GridBagConstraints();
    /**
     * Empty until the first Connect click, which stores the text field's value here whether or not
     * the device answers.
     */
    public static String IPAddress = "";
    private JProgressBar pb = new JProgressBar(0, 100);
    private JTextArea progressTextArea = new JTextArea(20, 40);
    JLabel progressLabel = new JLabel();
    public int progressValue = 0;
    /**
     * True while middle3Panel, middle4Panel and middle5Panel have not been built.
     * nextButtonActionPerformed builds them on the first click and then clears the flag.
     * initComponents sets it back to true.
     */
    public static boolean firstTime = true;
    /**
     * Null until the first confirmed update. It is kept so a second Update click can be refused
     * while the worker is still running.
     */
    private Task task;
    protected String newline = "\n";

    /**
     * Runs the applet outside a browser. init builds the components, then the applet's content
     * pane is shown inside a JFrame, and closing that frame ends the JVM.
     */
    public static void main(String[] args) {

        WCPUpgrade applet = new WCPUpgrade();
        //Alloc new applet from command line
        applet.init(); //Initialization
        JFrame jFrame = new JFrame("WCP Update"); //Create a frame
        // The frame shows the applet's content pane directly, so the applet object itself is never
        // placed in a window.
        jFrame.setContentPane(applet.getContentPane());
        jFrame.setJMenuBar(applet.getJMenuBar());
        jFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE); //Close
        //exits using the system call exit
        jFrame.setSize(725, 950);

        jFrame.setLocationRelativeTo(null); // Center the window 
        jFrame.setVisible(true);
        applet.start();
    }

    /**
     * Called to initialize the applet
     */
    public void init() {
        try {
            // invokeAndWait blocks until initComponents has finished on the event thread, so init
            // returns only after the UI exists. Any exception, such as an interrupt or a failure
            // inside initComponents, is printed and init still returns normally.
            java.awt.EventQueue.invokeAndWait(new Runnable() {

                public void run() {
                    initComponents();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Called standardly after the applet has been init()'ed
     */
    @Override
    public void start() {
        System.out.println("starting...");

    }

    /**
     * Called standardly by the applet-start
     */
    public void stop() {
        System.out.println("stopping...");
    }

    /**
     * Called standardly by the applet-end
     */
    @Override
    public void destroy() {
        System.out.println("preparing to unload...");
    }

    /**
     * Builds the first screen: a header with logo and title, the IP entry row with Connect, and
     * the information area with a disabled Next button, followed by the footer.
     */
    private void initComponents() {
        firstTime = true;
        setPreferredSize(new Dimension(600, 800));
        setMinimumSize(getPreferredSize());
        setLayout(new GridBagLayout());
        Border bdr0 = BorderFactory.createLineBorder(Color.BLACK);


        headerPanel.setLayout(new GridBagLayout());
        headerPanel.setBackground(Color.DARK_GRAY);
        headerPanel.setBorder(bdr0);
        GridBagConstraints headerpanelc = new GridBagConstraints();

        // The image is looked up relative to this class's location on the classpath.
        logoLabel.setIcon(new ImageIcon(getClass().getResource("rgbwcplogo.gif")));
        headerpanelc.gridx = 0;
        headerpanelc.gridy = 0;
        headerPanel.add(logoLabel, headerpanelc);

        titleLabel.setText("     FIRMWARE  UPDATE  ASSISTANT     ");
        titleLabel.setFont(new Font("Elephant", Font.BOLD, 24));
        titleLabel.setBackground(Color.WHITE);
        titleLabel.setForeground(Color.WHITE);
        headerpanelc.weightx = 0.1;
        headerpanelc.gridx = 1;
        headerpanelc.gridy = 0;
        headerpanelc.insets = new Insets(0, 10, 0, 10);

        headerPanel.add(titleLabel, headerpanelc);

        c.gridx = 0;
        c.gridy = 0;

        c.fill = c.BOTH;
        add(headerPanel, c);


        middle1Panel.setLayout(new GridBagLayout());
        GridBagConstraints middle1Panelpanelc = new GridBagConstraints();
        ipaddressLabel.setText("Enter the IP Address of the Display Processor : ");
        ipaddressLabel.setFont(new Font("Times New Roman", Font.BOLD, 14));
        // This one constraints object is reused for all three controls in the row. Only gridx and
        // insets change between adds, so weighty 0.1 applies to each of them.
        middle1Panelpanelc.weighty = 0.1;
        middle1Panelpanelc.gridx = 0;
        middle1Panelpanelc.gridy = 0;
        middle1Panelpanelc.insets = new Insets(0, 5, 0, 0);
        middle1Panel.add(ipaddressLabel, middle1Panelpanelc);
        middle1Panel.setBorder(bdr0);
        middle1Panelpanelc.gridx = 1;
        middle1Panelpanelc.gridy = 0;
        middle1Panelpanelc.insets = new Insets(0, 15, 0, 0);
        middle1Panel.add(ipaddressTextField, middle1Panelpanelc);
        middle1Panelpanelc.gridx = 2;
        middle1Panelpanelc.gridy = 0;
        middle1Panelpanelc.insets = new Insets(0, 30, 0, 0);
        middle1Panel.add(connectButton, middle1Panelpanelc);

        // The handler runs on the event thread, so the window does not respond while the HTTP
        // probe is waiting for a reply.
        connectButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                connectButtonActionPerformed(ae);
            }
        });

        // Rows 1 and 2 each take weight 0.5 and the footer takes 0.1, so nearly all extra height
        // goes to the two middle panels. The header gets none.
        c.weighty = 0.5;
        c.gridx = 0;
        c.gridy = 1;
        c.fill = c.BOTH;
        add(middle1Panel, c);



        middle2Panel.setLayout(new GridBagLayout());
        GridBagConstraints middle2Panelpanelc = new GridBagConstraints();
        middle2Panel.setBorder(bdr0);
        middle2Panelpanelc.weightx = 0.1;
        middle2Panelpanelc.gridx = 0;
        middle2Panelpanelc.gridy = 0;

        mwInfoLabel.setText("Display Processor Information");
        mwInfoLabel.setFont(new Font("Times New Roman", Font.BOLD, 14));

        middle2Panel.add(mwInfoLabel, middle2Panelpanelc);

        middle2Panelpanelc.insets = new Insets(30, 0, 0, 0);

        middle2Panelpanelc.gridx = 0;
        middle2Panelpanelc.gridy = 1;
        mwTextArea.setEditable(false);
        middle2Panel.add(mwTextArea, middle2Panelpanelc);



        middle2Panelpanelc.gridx = 0;
        middle2Panelpanelc.gridy = 2;
        middle2Panel.add(nextButton, middle2Panelpanelc);
        // Only a successful Connect enables Next, so the update screen cannot be reached until the
        // device has answered the "id" probe.
        nextButton.setEnabled(false);
        nextButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                nextButtonActionPerformed(ae);

            }
        });

        c.weighty = 0.5;
        c.gridx = 0;
        c.gridy = 2;
        c.fill = c.BOTH;
        add(middle2Panel, c);

        footerPanel.setBackground(Color.DARK_GRAY);
        footerPanel.setBorder(bdr0);
        footerLabel.setText("@ Copyright 2014 Example Vision Inc , 100 Sample Avenue Anytown, CA 00000 555-0100 fax 555-0199");
        footerLabel.setFont(new Font("Times New Roman", Font.BOLD, 12));
        footerLabel.setBackground(Color.WHITE);
        footerLabel.setForeground(Color.WHITE);
        footerPanel.add(footerLabel);
        c.weighty = 0.1;
        c.gridx = 0;
        c.gridy = 3;
        c.fill = c.BOTH;
        add(footerPanel, c);
        setVisible(true);

    }

    /**
     * The first call builds the second screen's panels and adds them over the hidden first-screen
     * rows. Later calls only reset the fields and show those panels again. The listeners for Open,
     * Update and Previous are attached inside the first branch only, so each button gets exactly
     * one listener however often Next is clicked.
     */
    private void nextButtonActionPerformed(ActionEvent ae) {
        if (firstTime) {

            middle1Panel.setEnabled(false);
            middle1Panel.setVisible(false);
            middle2Panel.setEnabled(false);
            middle2Panel.setVisible(false);
            // Marks the layout as stale, so the hidden panels and the panels added below are
            // arranged at the next validation.
            invalidate();


            middle3Panel.setLayout(new GridBagLayout());


            middle3Panel.setBorder(bdr);
            GridBagConstraints middle3Panelpanelc = new GridBagConstraints();
            middle3Panelpanelc.insets = new Insets(40, 5, 0, 0);
            middle3Panelpanelc.gridx = 0;
            middle3Panelpanelc.gridy = 0;
            middle3Panelpanelc.fill = middle3Panelpanelc.BOTH;

            infoLabel.setText(" Choose the Update File : ");

            middle3Panel.add(infoLabel, middle3Panelpanelc);



            middle3Panelpanelc.insets = new Insets(40, 30, 0, 30);
            middle3Panelpanelc.gridx = 1;
            middle3Panelpanelc.gridy = 0;
            middle3Panelpanelc.fill = middle3Panelpanelc.BOTH;
            // The field is read-only, so the only way to set a path is through openFile's chooser.
            fileTextField.setEditable(false);

            middle3Panel.add(fileTextField, middle3Panelpanelc);



            middle3Panelpanelc.weightx = 0.0;
            middle3Panelpanelc.insets = new Insets(40, 0, 0, 5);
            middle3Panelpanelc.gridx = 2;
            middle3Panelpanelc.gridy = 0;
            middle3Panelpanelc.fill = middle3Panelpanelc.BOTH;
            middle3Panel.add(openFileButton, middle3Panelpanelc);
            openFileButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent ae) {
                    openButtonActionPerformed(ae);
                }
            });

            middle3Panelpanelc.insets = new Insets(50, 50, 10, 150);
            middle3Panelpanelc.gridx = 1;
            middle3Panelpanelc.gridy = 1;
            middle3Panelpanelc.fill = middle3Panelpanelc.BOTH;
            // Stays disabled until openFile has put a path in the field.
            upgradeButton.setEnabled(false);
            upgradeButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent ae) {
                    upgradeButtonActionPerformed(ae);
                }
            });
            middle3Panel.add(upgradeButton, middle3Panelpanelc);




            c.weighty = 0.15;
            c.gridx = 0;
            c.gridy = 1;
            c.fill = c.BOTH;
            // Takes row 1, the same row as the now-hidden middle1Panel.
            add(middle3Panel, c);



            middle4Panel.setLayout(new GridBagLayout());


            middle4Panel.setBorder(bdr);
            GridBagConstraints middle4Panelpanelc = new GridBagConstraints();
            middle4Panelpanelc.insets = new Insets(0, 150, 0, 0);
            middle4Panelpanelc.gridx = 0;
            middle4Panelpanelc.gridy = 0;
            middle4Panelpanelc.fill = middle4Panelpanelc.BOTH;

            progressLabel.setText(" Progress Monitor ");
            progressLabel.setFont(new Font("Times New Roman", Font.BOLD, 14));
            middle4Panel.add(progressLabel, middle4Panelpanelc);




            middle4Panelpanelc.insets = new Insets(30, 0, 0, 0);
            middle4Panelpanelc.gridx = 0;
            middle4Panelpanelc.gridy = 1;
            middle4Panelpanelc.fill = middle4Panelpanelc.BOTH;
            middle4Panel.add(pb, middle4Panelpanelc);




            middle4Panelpanelc.gridx = 0;
            middle4Panelpanelc.gridy = 2;
            middle4Panelpanelc.fill = middle4Panelpanelc.BOTH;
            // Caps the log area at the applet's preferred size of 600 by 800.
            progressTextArea.setMaximumSize(getPreferredSize());
            progressTextArea.setEditable(false);
            progressTextArea.setWrapStyleWord(true);
            progressTextArea.setLineWrap(true);
            progressTextArea.setAutoscrolls(true);
            middle4Panel.add(progressTextArea, middle4Panelpanelc);

            c.weighty = 0.25;
            c.gridx = 0;
            c.gridy = 2;
            c.fill = c.BOTH;
            add(middle4Panel, c);



            middle5Panel.setLayout(new GridBagLayout());

            middle5Panel.setBorder(bdr);

            GridBagConstraints middle5Panelpanelc = new GridBagConstraints();

            middle5Panelpanelc.weighty = 0.05;
            middle5Panelpanelc.weightx = 1.0;
            middle5Panelpanelc.gridx = 0;
            middle5Panelpanelc.gridy = 0;
            middle5Panel.add(previousButton, middle5Panelpanelc);

            previousButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent ae) {
                    previousButtonActionPerformed(ae);
                }
            });

            c.weighty = 0.1;
            c.gridx = 0;
            c.gridy = 3;
            c.fill = c.BOTH;
            // middle5Panel takes row 3, where the footer was, so the footer is added again below
            // at row 4.
            add(middle5Panel, c);

            footerPanel.setBackground(Color.DARK_GRAY);
            footerPanel.setBorder(bdr);
            // Adding a component that already has a parent first removes it from that parent. The
            // footer label and footer panel therefore move rather than appear twice.
            footerLabel.setText("@ Copyright 2010 Example Vision Inc , 100 Sample Avenue Anytown, CA 00000 555-0100 fax 555-0199");
            footerLabel.setFont(new Font("Times New Roman", Font.BOLD, 12));
            footerLabel.setBackground(Color.WHITE);
            footerLabel.setForeground(Color.WHITE);
            footerPanel.add(footerLabel);
            c.weighty = 0.1;
            c.gridx = 0;
            c.gridy = 4;
            c.fill = c.BOTH;
            add(footerPanel, c);
            setVisible(true);

            firstTime = false;

        } else {
            // Clears the progress bar, the chosen path and the log, and disables Update until a
            // new file is picked. It then shows the second screen again after Previous hid it.
            middle1Panel.setEnabled(false);
            middle1Panel.setVisible(false);
            middle2Panel.setEnabled(false);
            middle2Panel.setVisible(false);
            pb.setValue(0);
            fileTextField.setText("");
            fileTextField.repaint();
            progressTextArea.setText("");
            progressTextArea.repaint();
            upgradeButton.setEnabled(false);
            openFileButton.setEnabled(true);
            middle3Panel.setEnabled(true);
            middle3Panel.setVisible(true);
            middle4Panel.setEnabled(true);
            middle4Panel.setVisible(true);
            middle5Panel.setEnabled(true);
            middle5Panel.setVisible(true);

            firstTime = false;

        }
    }

    /**
     * Checks the chosen name, logs into the device by FTP and uploads the file under its base
     * name. It then disconnects and asks whether to start the update worker. If the FTP connect
     * returns false, the method ends with only the "initializing" line logged.
     */
    private void upgradeButtonActionPerformed(ActionEvent ae) {

        // One update at a time: a click while a Task still runs does nothing.
        if (task != null && !task.isDone()) {
            return;
        }
        String filename = fileTextField.getText();
        // Takes the name after the last separator; for example /tmp/fw/pkg.tgz gives pkg.tgz. The
        // test is "contains", so a name like a.tgz.bak also passes.
        if (filename.substring(filename.lastIndexOf(File.separator) + 1).contains(".tgz")) {

            progressTextArea.append("initializing......");
            progressTextArea.append(newline);

            WCPFTPClient ftpc = new WCPFTPClient();
            if (ftpc.connect(IPAddress, "USERNAME", "PASSWORD")) {


                // STATUS_OK from SetRemoteFile counts as a good upload; any other value
                // is treated as failed.
                if (ftpc.SetRemoteFile(filename.substring(filename.lastIndexOf(File.separator) + 1), filename) == WCPFTPClient.STATUS_OK) {
                    progressTextArea.append("File " + filename + " has been moved to the display processor");
                    // updateUI reinstalls the component's UI delegate from the current look and
                    // feel, which also relays out and repaints it.
                    progressTextArea.updateUI();
                    middle4Panel.updateUI();
                    ftpc.disconnect();
                    // The confirmation dialog blocks the event thread until the user answers.
                    int yesno = JOptionPane.showConfirmDialog(new JApplet(), "Do you want to start the Update process ?", "Title", JOptionPane.YES_NO_OPTION);

                    if (yesno == JOptionPane.YES_OPTION) {
                        // Instance of your task
                        task = new Task();
                        // Start task (non-blocking)
                        task.execute();
                    } else {
                        // Answering No clears the whole log, including the message that the file
                        // was copied.
                        progressTextArea.setText("");
                        progressTextArea.repaint();
                    }
                }else{
                    progressTextArea.append("Copy failed !!");
                    ftpc.disconnect();
                }


            }


        } else {
            JOptionPane.showMessageDialog(new JApplet(), "Please upload a valid file");
        }
    }

    /**
     * Returns to the first screen with an empty information area. Connect is enabled and Next
     * disabled, so the device must answer again before the update screen can be reopened.
     * IPAddress keeps its last value until then.
     */
    private void previousButtonActionPerformed(ActionEvent ae) {

        middle3Panel.setEnabled(false);
        middle3Panel.setVisible(false);
        middle4Panel.setEnabled(false);
        middle4Panel.setVisible(false);
        middle5Panel.setEnabled(false);
        middle5Panel.setVisible(false);

        middle1Panel.setEnabled(true);
        middle1Panel.setVisible(true);
        middle2Panel.setEnabled(true);
        middle2Panel.setVisible(true);

        mwTextArea.setText("");
        mwTextArea.repaint();
        connectButton.setEnabled(true);
        nextButton.setEnabled(false);
        invalidate();


    }

    private void openButtonActionPerformed(ActionEvent ae) {
        openFile();
    }

    /**
     * Probes the device by posting "id" to a fixed form path. The connect timeout is 5000 and the
     * library's default port is used.
     */
    private void connectButtonActionPerformed(ActionEvent ae) {
        // Stored before the probe, so a failed probe still leaves this address in place for later
        // use.
        IPAddress = ipaddressTextField.getText();
        WCPHttpClient wcpHc = new WCPHttpClient(ipaddressTextField.getText(), "/goform/MiloGoForm/MiloGoForm");
        wcpHc.SetConnectTimeout(5000);
        wcpHc.SetPort(WCPHttpClient.DEFAULT_PORT_NUMBER);


        String IDReply = wcpHc.DoPostCmd("id");
        // A null reply, or any reply containing "Error" or "error", counts as failure. For
        // example, "error: timeout" shows the sorry message and leaves Next disabled. Any other
        // text is shown as the device information.
        if (IDReply == null || IDReply.contains("Error")|| IDReply.contains("error")) {
            mwTextArea.setText("Sorry not able to connect to display processor with IPAddress: " + ipaddressTextField.getText());
        } else {
            connectButton.setEnabled(false);
            nextButton.setEnabled(true);


            mwTextArea.setText(IDReply);
            middle2Panel.updateUI();
        }


    }

    /**
     * Lets the user choose the update file, then puts its absolute path in the field and enables
     * Update.
     */
    private void openFile() {
        JFileChooser chooser = new JFileChooser();

        int status = chooser.showOpenDialog(this);
        // Only a cancel returns early. Any other status goes on to read the selection, and an
        // exception there is reported in an error dialog while Update stays as it was.
        if (status == JFileChooser.CANCEL_OPTION) {
            return;
        }
        try {
            File file = chooser.getSelectedFile();
            fileTextField.setText(file.getAbsolutePath());
            upgradeButton.setEnabled(true);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(),
                    "File error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Reports whether the device answers "id" at all: any non-null reply counts as up, with no
     * check for error text as Connect makes. Each call takes at least 20 seconds, because it
     * sleeps before returning. It is only called from Task's background thread, so the sleep does
     * not freeze the window.
     */
    private boolean checkMW() {
        WCPHttpClient wcpHc = new WCPHttpClient(IPAddress, "/goform/MiloGoForm/MiloGoForm");
        wcpHc.SetConnectTimeout(2000);
        wcpHc.SetPort(WCPHttpClient.DEFAULT_PORT_NUMBER);


        boolean mwStatus;

        String IDReply = wcpHc.DoPostCmd("id");

        if (IDReply != null) {
            mwStatus = true;
        } else {
            mwStatus = false;
        }
        // Give the display processor time before the next poll
        try {
            Thread.sleep(20000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }


        return mwStatus;
    }

    /**
     * Invoked when task's progress property changes.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if ("progress" == evt.getPropertyName()) {
            int progress = ((Integer) evt.getNewValue()).intValue();
            pb.setValue(progress);
            progressTextArea.append(String.format(
                    "Completed %d%% of task.\n", task.getProgress()));
        }
    }

    /**
     * The actual long running task.  This runs in a SwingWorker thread.
     */
    class Task extends SwingWorker<Void, Void> {

        /*
         * Main task. Executed in background thread.
         */
        @Override
        public Void doInBackground() {
            File temp = new File(System.getProperty("java.io.tmpdir"));
            String filename = "export.txt";
            append(newline);
            WCPHttpClient exportclient = new WCPHttpClient(IPAddress, "/goform/MiloGoForm/MiloGoForm");
            exportclient.SetConnectTimeout(50000);
            exportclient.SetPort(WCPHttpClient.DEFAULT_PORT_NUMBER);
            String response = exportclient.DoPostCmd("settingsexport");
            
            // Only an exactly empty reply counts as a successful export. A null reply or any text
            // ends the task with the failure message.
            if ("".equals(response)) {
                int pval = 10;
                setValue(pval);



                WCPFTPClient ftpc = new WCPFTPClient();

                // Uses the same fixed credentials as the upload in upgradeButtonActionPerformed.
                if (ftpc.connect(IPAddress, "USERNAME", "PASSWORD")) {
                    append(
                            "Exporting the settings to the local computer.....");
                    append(newline);



                    // The local copy is built with the system's separator in the temp directory.
                    if (ftpc.GetRemoteFile("export.txt", temp + File.separator + filename) == WCPFTPClient.STATUS_OK) {
                        // A download that reports STATUS_OK still has to leave the file on disk
                        // before the update is confirmed.
                        if (new File(temp + File.separator + filename).exists()) {
                            append("Settings Exported !!");
                            append(newline);
                            WCPHttpClient confirmclient = new WCPHttpClient(IPAddress, "/goform/MiloGoForm/MiloGoForm");
                            confirmclient.SetConnectTimeout(20000);
                            confirmclient.SetPort(WCPHttpClient.DEFAULT_PORT_NUMBER);
                            // The reply to the confirm command is not checked; waiting for the
                            // device is left to the polling loop below.
                            confirmclient.DoPostCmd("confirmufw");
                            append("Updating and Restarting display processor might take some time.Please be patient....");
                            append(newline);
                            // Each failed poll adds 10 to pval, but the bar and the log only
                            // change while pval is below 90. Tracing it: the first failure shows
                            // 10 again and pval becomes 20, later failures show 20 up to 80, and
                            // once pval reaches 90 the bar stays at 80 until the final 100. The
                            // loop ends only when checkMW gets a reply.
                            while (!checkMW()) {

                                if (pval < 90) {
                                    setValue(pval);
                                    append(pval + "% Completed");
                                    append(newline);

                                }
                                pval = pval + 10;
                            }


                            append(
                                    "System settings are being restored....");
                            append(newline);
                            updateUI(progressTextArea);
                            updateUI(middle4Panel);

                            // The FTP session opened before the device restarted is closed, and a
                            // new one is opened to the restarted device. The result of this
                            // connect is not checked.
                            ftpc.disconnect();

                            ftpc.connect(IPAddress, "USERNAME", "PASSWORD");
                            // Sends the saved settings back under the same remote name that was
                            // downloaded earlier.
                            if (ftpc.SetRemoteFile("export.txt", temp + File.separator + filename) == WCPFTPClient.STATUS_OK) {
                                WCPHttpClient importclient = new WCPHttpClient(IPAddress, "/goform/MiloGoForm/MiloGoForm");
                                importclient.SetConnectTimeout(50000);
                                importclient.SetPort(WCPHttpClient.DEFAULT_PORT_NUMBER);
                               // As with the export, only an empty reply counts as a successful
                               // import.
                               if("".equals(importclient.DoPostCmd("settingsimport"))){
                                append("Settings imported !!");
                                append(newline);
                               }
                               else{
                                   append("Settings import failed !!");
                                   append(newline);
                               }


                            } else {
                                append("Problems importing settings ");
                                append(newline);
                                updateUI(progressTextArea);
                                updateUI(middle4Panel);

                            }

                            // Reached after either outcome of the upload and import above, so the
                            // bar is set to 100 and the success lines are logged in both cases.
                            pval = 100;
                            setValue(pval);
                            append("100% Completed");
                            append(newline);

                            append(
                                    "Update successful and the display processor is ready to access now!!");
                            append(newline);
                            updateUI(progressTextArea);
                            updateUI(middle4Panel);
                        } else {
                            append("Problems creating export setting file , update process terminated !!");

                        }

                    } else {
                        append("Problems exporting settings  , update process terminated !!");
                        append(newline);
                        updateUI(progressTextArea);
                        updateUI(middle4Panel);
                    }
                } else {
                    append("Sorry not able to establish FTP connection at this point!!");

                }
                // Runs whether or not the first FTP connect succeeded.
                ftpc.disconnect();
            }
            else {
                append("Settings Export Failed , update process terminated !!");
            }
            // Runs on every path. File.delete just returns false when the export never created the
            // file.
            new File(temp + File.separator + filename).delete();
            return null;
        }

        /*
         * The background thread changes no Swing component itself: each change is handed to the
         * event thread, in order.
         */
        private void append(final String text) {
            // The event queue is first in, first out, so log lines appear in the order the worker
            // wrote them.
            SwingUtilities.invokeLater(() -> progressTextArea.append(text));
        }

        private void setValue(final int value) {
            // Values passed here stay within the bar's 0 to 100 range; the largest is 100, set
            // after the import.
            SwingUtilities.invokeLater(() -> pb.setValue(value));
        }

        private void updateUI(final JComponent component) {
            // Queued like append, so the relayout runs after the log lines that were queued before
            // it.
            SwingUtilities.invokeLater(component::updateUI);
        }
    }
}
