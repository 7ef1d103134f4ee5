/*
 * Runs a Swing window that drives an external Signer.exe to sign an arbitrary file, or to sign and
 * encrypt an XML declaration whose name and content are checked first. The constructor unpacks the
 * executable, certificate and twelve schema resources beside the jar, then lists certificate
 * aliases by running Signer.exe and parsing its last output line as JSON. Browse stages a copy of
 * the chosen file in in\ (declaration mode) or in\sign_files\ (file mode), and PathXML carries
 * that staged name to the process button. The process button must come after Browse: it runs
 * Signer.exe on the staged copy, moves the result into out\, deletes the staging folder and opens
 * Explorer on the result.
 */
package signertest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultListModel;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

public class MainWindow extends javax.swing.JFrame {

    private static final long serialVersionUID = -2131535173651553549L;

    /**
     * Appended to the window title in the constructor.
     */
    private static final String version = "1.0.20";

    /**
     * Staging folder for inputs, set in the constructor to the jar's folder plus "\in\", so it
     * already ends with a backslash. Declaration inputs are copied directly into it, and file-mode
     * inputs go into its sign_files subfolder.
     */
    private String IN_FOLDER = "";
    /**
     * Result folder ("\out\" under the jar folder). The process methods create it on demand and
     * copy Signer.exe output into it.
     */
    private String OUT_FOLDER = "";
    /**
     * Folder that holds the running jar; Signer.exe and the certificate file are unpacked here and
     * the executable is launched from here.
     */
    private File BASE_FOLDER;
    /**
     * Folder the twelve schemas are unpacked to; validateAgainstXSD reads "N.xsd" files from it by
     * plain concatenation, so it must keep its trailing backslash.
     */
    private String XSD_FOLDER = "";
    /**
     * Counts automatic re-runs of LoadSertWindows after Signer.exe reports a non-zero error. Only
     * RefreshCertsBtnActionPerformed resets it, so a success does not restore the retry budget.
     */
    private int loadRetries = 0;
    /**
     * Set once when the class loads, from Keys.getVendorInsertedKey(). It selects the prefilled
     * PIN, and whether Signer.exe gets an extra "-lib" library path when listing, signing and
     * encrypting.
     */
    private static Keys.KeyVendor keyVendor = Keys.getVendorInsertedKey();

    /**
     * Builds the form, then derives every working folder from the location of the code source. On
     * Windows it also unpacks resources and fills the certificate list; on other systems it skips
     * those steps and the list stays empty.
     */
    public MainWindow() {
        initComponents();
        this.setLocationRelativeTo(null);
        this.setTitle("SignerGUI " + version);

        // Grouping the two radio buttons here, after initComponents, is what makes the mode choice
        // exclusive; initComponents only creates them and preselects the declaration button.
        buttonGroup1.add(declarationRadioBtn);
        buttonGroup1.add(fileRadioBtn);

        // Prefills the PIN field with a default that depends on the detected token vendor. The
        // user can overwrite it before pressing the process button.
        if (keyVendor == Keys.KeyVendor.JACARTA) {
            PinCodeBox.setText("0987654321");
        } else {
            PinCodeBox.setText("12345678");
        }
        
        // The code-source location is a URL path, so characters such as spaces arrive
        // percent-encoded. Decoding the parent folder as UTF-8 turns "%20" back into a space, so
        // the Windows paths built below point at real folders.
        String myJarPath = MainWindow.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        String dirPath;

        try {
            dirPath = URLDecoder.decode(new File(myJarPath).getParent(), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is always supported by the JVM, so this fallback to the undecoded parent path
            // is only a formal requirement of the checked exception.
            dirPath = new File(myJarPath).getParent();
        }
        
        // The paths are joined with backslashes and end with one, matching the Windows-only work
        // below; later code appends file names directly to these strings.
        IN_FOLDER = dirPath + "\\in\\";
        OUT_FOLDER = dirPath + "\\out\\";
        XSD_FOLDER = dirPath + "\\xsd\\";
        BASE_FOLDER = new File(dirPath + "\\");

        // Unpacking and certificate loading only happen on Windows, because they launch Signer.exe
        // and use backslash paths.
        OSDetector.OSType type = OSDetector.getOperatingSystemType();
        if (type == OSDetector.OSType.Windows) {
            copyFilesWindows("Signer.exe");
            copyFilesWindows("fsrar.cer");

            // Files.createDirectory fails if the parent is missing. The parent here is the jar
            // folder, which exists, so only an I/O problem such as missing permissions ends in the
            // dialog.
            Path path = Paths.get(XSD_FOLDER);
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                try {
                    Files.createDirectory(path);
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(null, ex.getLocalizedMessage());
                }
            }

            // Each call overwrites the schema on disk from the bundled copy, so the files always
            // match the jar. openXmlAndValidate maps declaration prefixes to these numbered names:
            // D1..D7 to 1..7, N1..N3 to 8..10, R1 to 11 and R2 to 12.
            copyXsdFiles("1.xsd");
            copyXsdFiles("2.xsd");
            copyXsdFiles("3.xsd");
            copyXsdFiles("4.xsd");
            copyXsdFiles("5.xsd");
            copyXsdFiles("6.xsd");
            copyXsdFiles("7.xsd");
            copyXsdFiles("8.xsd");
            copyXsdFiles("9.xsd");
            copyXsdFiles("10.xsd");
            copyXsdFiles("11.xsd");
            copyXsdFiles("12.xsd");

            // Runs last, because it launches the Signer.exe that copyFilesWindows has just
            // written.
            LoadSertWindows();
        }
    }

    /**
     * Copies the classpath resource "signer/res/<resName>" to BASE_FOLDER, replacing any file
     * already there. Errors are shown in a dialog instead of being thrown, so the constructor
     * carries on with the next resource.
     */
    private void copyFilesWindows(String resName) {
        InputStream resStream = MainWindow.class.getClassLoader().getResourceAsStream("signer/res/" + resName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(BASE_FOLDER + "\\" + resName);

            byte[] buf = new byte[4406525];
            // Reads chunk by chunk until read returns -1 and writes exactly count bytes each time,
            // so a short read never copies stale buffer bytes.
            int count = resStream.read(buf);
            while (count != -1) {
                fos.write(buf, 0, count);
                count = resStream.read(buf);
            }
        } catch (FileNotFoundException ex) {
            JOptionPane.showMessageDialog(MainWindow.this, ex.getLocalizedMessage());
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(MainWindow.this, ex.getLocalizedMessage());
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(MainWindow.this, ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Same copy loop as copyFilesWindows, but reading from "signer/XSD/" and writing into
     * XSD_FOLDER, so validateAgainstXSD can open the schemas as plain files.
     */
    private void copyXsdFiles(String xsdName) {
        InputStream resStream = MainWindow.class.getClassLoader().getResourceAsStream("signer/XSD/" + xsdName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(XSD_FOLDER + "\\" + xsdName);

            byte[] buf = new byte[2325839];
            int count = resStream.read(buf);
            while (count != -1) {
                fos.write(buf, 0, count);
                count = resStream.read(buf);
            }
        } catch (FileNotFoundException ex) {
            JOptionPane.showMessageDialog(MainWindow.this, ex.getLocalizedMessage());
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(MainWindow.this, ex.getLocalizedMessage());
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(MainWindow.this, ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Runs Signer.exe to list the token's certificate aliases and hands its final output line to
     * parseJson, which fills CertLists. It can be re-entered through parseJson's retry branch.
     */
    private void LoadSertWindows() {
        Runtime rt = Runtime.getRuntime();
        try {
            // The list is emptied before the external call, so stale aliases disappear even if the
            // call or parsing fails.
            DefaultListModel listModel = new DefaultListModel();
            CertLists.setModel(listModel);
            String command = BASE_FOLDER + "\\Signer.exe";
            
            String response = "";
            Process process;
            // Both variants pass "-lj". Vendors other than JACARTA also get "-lib" followed by a
            // fixed library path. The array form of exec passes each element as a separate
            // argument.
            if (keyVendor == Keys.KeyVendor.JACARTA) {
                process = rt.exec(new String[]{command, "-lj"});
            } else {
                String path = "C:/Windows/System32/rtPKCS11ECP-replica.dll";
                process = rt.exec(new String[]{command, "-lib", path, "-lj"});
            }

            System.out.println(process.toString());
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;
            // Every line is echoed to the console, but only the last one is kept, so Signer.exe is
            // expected to print its JSON answer as its final line.
            while ((line = reader.readLine()) != null) {
                System.out.println(line);
                response = line;
            }
            // Waiting only after stdout has been read to its end keeps the child process from
            // stalling on a full output pipe.
            process.waitFor();
            parseJson(response);
        } catch (InterruptedException | IOException ex) {
            JOptionPane.showMessageDialog(MainWindow.this, ex.getLocalizedMessage());
        }
    }

    /**
     * Turns Signer.exe's JSON reply into list entries. The "error" field decides between filling
     * the list, retrying LoadSertWindows, or reporting the error code.
     */
    private void parseJson(String json) {
        // A plain-text token-not-found message is checked before any JSON parsing, because that
        // reply is not the expected JSON object.
        if (json.contains("Token JaCarta not found")) {
            JOptionPane.showMessageDialog(this, "Не найден установленный токен!");
        } else {
            Gson gson = new GsonBuilder().create();

            // Gson maps the reply onto Cert. Malformed JSON becomes null, and so does an empty
            // response string, so both end up in the unexpected-response dialog below.
            Cert certs;
            try {
                certs = gson.fromJson(json, Cert.class
                );
            } catch (JsonSyntaxException ex) {
                certs = null;
            }

            // A reply that parses but lacks "error" is handled the same way as unparseable text.
            // The raw line is shown to the user.
            if (certs == null || certs.error == null) {
                JOptionPane.showMessageDialog(this, "Signer.exe вернул неожиданный ответ: " + json);
            } else if (Integer.parseInt(certs.error) == 0) {
                CertLists.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);

                DefaultListModel listModel = new DefaultListModel();

                // A success reply without arrAlias leaves the list empty; setSelectedIndex(0) then
                // selects nothing, because JList ignores indexes beyond the model size.
                if (certs.arrAlias != null) {
                    for (String item : certs.arrAlias) {
                        System.out.println(item);
                        listModel.addElement(item);
                    }
                }
                CertLists.setModel(listModel);
                // Preselecting the first alias lets the user sign straight away with the only
                // certificate in the common one-certificate case.
                CertLists.setSelectedIndex(0);
            } else if (loadRetries++ < 3) {
                LoadSertWindows();
            } else {
                JOptionPane.showMessageDialog(this, "Не удалось получить список сертификатов (код ошибки " + certs.error + ").");
            }
        }
    }

    /**
     * Creates every widget, sets fonts and texts, wires the listeners to the handler methods, and
     * lays the form out with GroupLayout. The declaration radio button starts selected, which
     * matches the initial process-button caption meaning "encrypt".
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        jScrollPane2 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();
        jLabel1 = new javax.swing.JLabel();
        PathXML = new javax.swing.JTextField();
        openXMLBtn = new javax.swing.JButton();
        jLabel2 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        CertLists = new javax.swing.JList<>();
        jLabel3 = new javax.swing.JLabel();
        PinCodeBox = new javax.swing.JPasswordField();
        ProccessBtn = new javax.swing.JButton();
        RefreshCertsBtn = new javax.swing.JButton();
        Copyright = new javax.swing.JLabel();
        declarationRadioBtn = new javax.swing.JRadioButton();
        fileRadioBtn = new javax.swing.JRadioButton();
        jLabel4 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        jLabel6 = new javax.swing.JLabel();

        jTextArea1.setColumns(20);
        jTextArea1.setRows(5);
        jScrollPane2.setViewportView(jTextArea1);

        // Closing the window exits the JVM, so a Signer.exe or Explorer process started with
        // waitFor blocks until it ends.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("SignerGUI");
        setBackground(new java.awt.Color(255, 255, 255));
        setFont(new java.awt.Font("Tahoma", 0, 14)); // NOI18N
        setResizable(false);

        jLabel1.setFont(new java.awt.Font("Tahoma", 0, 14)); // NOI18N
        jLabel1.setText("Выберите файл");

        // The path field is read-only. Only the Browse handlers write to it, and they store just
        // the file name, which the process methods then append to IN_FOLDER.
        PathXML.setEditable(false);
        PathXML.setBackground(new java.awt.Color(255, 255, 255));
        PathXML.setFont(new java.awt.Font("Tahoma", 0, 14)); // NOI18N
        PathXML.setDisabledTextColor(new java.awt.Color(204, 204, 204));

        openXMLBtn.setBackground(new java.awt.Color(204, 204, 204));
        openXMLBtn.setFont(new java.awt.Font("Tahoma", 0, 14)); // NOI18N
        openXMLBtn.setText("ОБЗОР");
        // Browse dispatches on the current mode inside openXMLBtnActionPerformed, so the same
        // button serves both file types.
        openXMLBtn.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openXMLBtnActionPerformed(evt);
            }
        });

        jLabel2.setFont(new java.awt.Font("Tahoma", 0, 14)); // NOI18N
        jLabel2.setText("Пин-код (ГОСТ)");

        CertLists.setFont(new java.awt.Font("Tahoma", 0, 14)); // NOI18N
        jScrollPane1.setViewportView(CertLists);

        jLabel3.setFont(new java.awt.Font("Tahoma", 0, 14)); // NOI18N
        jLabel3.setText("Выберите сертификат");

        PinCodeBox.setFont(new java.awt.Font("Tahoma", 0, 14)); // NOI18N

        ProccessBtn.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        ProccessBtn.setText("ЗАШИФРОВАТЬ");
        ProccessBtn.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ProccessBtnActionPerformed(evt);
            }
        });

        RefreshCertsBtn.setBackground(new java.awt.Color(204, 204, 204));
        RefreshCertsBtn.setFont(new java.awt.Font("Tahoma", 0, 14)); // NOI18N
        RefreshCertsBtn.setText("ОБНОВИТЬ");
        RefreshCertsBtn.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                RefreshCertsBtnActionPerformed(evt);
            }
        });

        Copyright.setForeground(new java.awt.Color(0, 51, 255));
        Copyright.setText("ПримерСофт © 2019");
        Copyright.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                CopyrightMouseClicked(evt);
            }
        });

        declarationRadioBtn.setFont(new java.awt.Font("Tahoma", 0, 14)); // NOI18N
        // Preselecting declaration mode here agrees with the "encrypt" caption set on ProccessBtn
        // above. declarationRadioBtnStateChanged keeps the two in step afterwards.
        declarationRadioBtn.setSelected(true);
        declarationRadioBtn.setText("Декларация");
        declarationRadioBtn.addChangeListener(new javax.swing.event.ChangeListener() {
            @Override
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                declarationRadioBtnStateChanged(evt);
            }
        });

        fileRadioBtn.setFont(new java.awt.Font("Tahoma", 0, 14)); // NOI18N
        fileRadioBtn.setText("Файл");

        jLabel4.setFont(new java.awt.Font("Tahoma", 0, 14)); // NOI18N
        jLabel4.setText("Режим работы");

        jLabel5.setFont(new java.awt.Font("Tahoma", 1, 24)); // NOI18N
        jLabel5.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel5.setText("SignerGUI");
        jLabel5.setFocusable(false);
        jLabel5.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);

        jLabel6.setText("<html>Электронная подпись формируется только с использованием сертификата,<br> выданного удостоверяющим центром Московского филиала АО \"ПримерСофт\" </html>");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel5, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(jLabel1)
                                    .addComponent(jLabel3)
                                    .addComponent(jLabel2)
                                    .addComponent(jLabel4))
                                .addGap(18, 18, 18)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 275, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(PathXML, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 275, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(PinCodeBox, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 275, javax.swing.GroupLayout.PREFERRED_SIZE))
                                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                        .addComponent(declarationRadioBtn)
                                        .addGap(18, 18, 18)
                                        .addComponent(fileRadioBtn)))
                                .addGap(35, 35, 35)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                                    .addComponent(RefreshCertsBtn, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(openXMLBtn, javax.swing.GroupLayout.PREFERRED_SIZE, 115, javax.swing.GroupLayout.PREFERRED_SIZE)))
                            .addGroup(layout.createSequentialGroup()
                                .addGap(225, 225, 225)
                                .addComponent(ProccessBtn, javax.swing.GroupLayout.PREFERRED_SIZE, 160, javax.swing.GroupLayout.PREFERRED_SIZE)))
                        .addGap(0, 24, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel6, javax.swing.GroupLayout.PREFERRED_SIZE, 466, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(Copyright)))
                .addContainerGap())
        );
        // Vertical order, top to bottom: title, mode radios, file row, certificate list with the
        // refresh button, PIN row, process button, footer.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jLabel5)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(declarationRadioBtn)
                    .addComponent(fileRadioBtn)
                    .addComponent(jLabel4))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(PathXML, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(openXMLBtn))
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                            .addGap(60, 60, 60)
                            .addComponent(jLabel3, javax.swing.GroupLayout.PREFERRED_SIZE, 27, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addGap(52, 52, 52))
                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 109, javax.swing.GroupLayout.PREFERRED_SIZE)))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(64, 64, 64)
                        .addComponent(RefreshCertsBtn, javax.swing.GroupLayout.PREFERRED_SIZE, 38, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addGap(42, 42, 42)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2, javax.swing.GroupLayout.PREFERRED_SIZE, 27, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(PinCodeBox, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(ProccessBtn, javax.swing.GroupLayout.PREFERRED_SIZE, 37, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel6, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(Copyright))
                .addGap(38, 38, 38))
        );

        PathXML.getAccessibleContext().setAccessibleName("PathXML");
        openXMLBtn.getAccessibleContext().setAccessibleName("");
        openXMLBtn.getAccessibleContext().setAccessibleDescription("");
        getAccessibleContext().setAccessibleDescription("");

        // pack sizes the frame from the layout. The constructor calls setLocationRelativeTo after
        // this, so centring uses the final size.
        pack();
    }

    /**
     * Declaration mode only accepts XML files whose name and schema check pass. File mode accepts
     * any file.
     */
    private void openXMLBtnActionPerformed(java.awt.event.ActionEvent evt) {
        if (declarationRadioBtn.isSelected()) {
            openXmlAndValidate();
        } else {
            openFile();
        }
    }

    /**
     * Stages any user-chosen file for signing by copying it into IN_FOLDER\sign_files. The shown
     * name in PathXML is what proccesFile later uses to find that copy.
     */
    private void openFile() {
        JFileChooser fileopen = new JFileChooser();
        String txt = "Открыть файл";
        int ret = fileopen.showDialog(this, txt);
        if (ret == JFileChooser.APPROVE_OPTION) {
            File file = fileopen.getSelectedFile();
            // Cancelling the chooser skips everything, so the previous PathXML value and the
            // staged copy stay as they were.
            PathXML.setText(file.getName().trim());

            // in\ must be created before in\sign_files, because Files.createDirectory does not
            // create missing parents.
            Path path = Paths.get(IN_FOLDER);
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                try {
                    Files.createDirectory(path);
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(MainWindow.this, ex.getLocalizedMessage());
                }
            }

            path = Paths.get(IN_FOLDER + "\\sign_files\\");
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                try {
                    Files.createDirectory(path);
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(MainWindow.this, ex.getLocalizedMessage());
                }
            }
            try {
                // REPLACE_EXISTING lets the same file be browsed twice, or a same-named file
                // replace an earlier staged one.
                Files.copy(file.getAbsoluteFile().toPath(), new File(IN_FOLDER + "\\sign_files\\" + file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(MainWindow.this, ex.getLocalizedMessage());
            }
            
        }
    }

    /**
     * Lets the user pick an XML declaration, checks its name against the required pattern, takes
     * the form code from the name's prefix, validates the content against the matching schema, and
     * only then copies it into IN_FOLDER for proccessDeclaration.
     */
    private void openXmlAndValidate() {
        JFileChooser fileopen = new JFileChooser();

        // Removing the "All files" filter limits the chooser to the .xml extension filter.
        fileopen.setAcceptAllFileFilterUsed(false);
        FileNameExtensionFilter filter = new FileNameExtensionFilter("XML file", "xml");
        fileopen.addChoosableFileFilter(filter);

        String txt = "Открыть файл";
        int ret = fileopen.showDialog(this, txt);
        if (ret == JFileChooser.APPROVE_OPTION) {
            File file = fileopen.getSelectedFile();
            PathXML.setText(file.getName().trim());

            Path path = Paths.get(IN_FOLDER);
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                try {
                    Files.createDirectory(path);
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(MainWindow.this, ex.getLocalizedMessage());
                }
            }

            // The name must be: one letter, one or two digits, "_", 10 or 12 digits, "_", 3
            // digits, "_", 8 digits, "_", then an 8-4-4-4-12 block of uppercase hex digits. The
            // hyphens are optional and the block may be wrapped in braces or parentheses, followed
            // by one character and a three-letter extension. Lowercase hex fails this check.
            Pattern p = Pattern.compile("^[A-Za-z]\\d{1,2}_(\\d{10}|\\d{12})_\\d{3}_\\d{8}_[{|\\(]?[0-9A-F]{8}[-]?([0-9A-F]{4}[-]?){3}[0-9A-F]{12}[\\)|}]?.[A-Za-z]{3}$");
            Matcher valid = p.matcher(PathXML.getText());
            // A name that fails is cleared from PathXML, so the process button's empty-field check
            // blocks a run on a rejected file.
            if (!valid.matches()) {
                JOptionPane.showMessageDialog(this, "Имя файла имеет недопустимый формат!");
                PathXML.setText("");
            } else {
                boolean isValid = false;
                String NumFormStr;
                // The two patterns tell a one-digit form number from a two-digit one. For example
                // "D3_…" yields the code "D3" (two characters) and "D12_…" yields "D12" (three
                // characters).
                Pattern regexOneCiferNumForm = Pattern.compile("^[A-Za-z]\\d{1}_.*");
                Pattern regexTwoCiferNumForm = Pattern.compile("^[A-Za-z]\\d{2}_.*");
                Matcher oneCiferValid = regexOneCiferNumForm.matcher(PathXML.getText());
                Matcher twoCiferValid = regexTwoCiferNumForm.matcher(PathXML.getText());

                if (oneCiferValid.matches()) {
                    System.out.println(file.getName().trim());
                    NumFormStr = file.getName().trim().substring(0, 2);
                } else if (twoCiferValid.matches()) {
                    NumFormStr = file.getName().trim().substring(0, 3);
                }
                else {
                    // The return skips the schema-failure dialog below, unlike the other rejection
                    // paths.
                    JOptionPane.showMessageDialog(this, "Не удалось разобрать номер декларации! Попробуйте еще раз.");
                    return;
                }

                // The switch is case-sensitive. A name starting "d1" passes the pattern above but
                // lands in default. So does any two-digit code such as "D12", because no case
                // lists one.
                switch (NumFormStr) {
                    case "D1":
                        // Every case except R2 narrows the second field to exactly 10 digits. For
                        // example, "D1_012345678901_…" passes the general pattern with 12 digits
                        // but is rejected here.
                        Pattern p12 = Pattern.compile("^[A-Za-z]\\d{1,2}_\\d{10}_\\d{3}_\\d{8}_[{|\\(]?[0-9A-F]{8}[-]?([0-9A-F]{4}[-]?){3}[0-9A-F]{12}[\\)|}]?.[A-Za-z]{3}$");
                        Matcher valid12 = p12.matcher(PathXML.getText());
                        if (!valid12.matches()) {
                            JOptionPane.showMessageDialog(this, "Имя файла имеет недопустимый формат!");
                            PathXML.setText("");
                            
                        } else {
                            isValid = validateAgainstXSD(file.getAbsolutePath(), XSD_FOLDER + "1.xsd");
                            
                        }       break;
                    case "D2":
                        p12 = Pattern.compile("^[A-Za-z]\\d{1,2}_\\d{10}_\\d{3}_\\d{8}_[{|\\(]?[0-9A-F]{8}[-]?([0-9A-F]{4}[-]?){3}[0-9A-F]{12}[\\)|}]?.[A-Za-z]{3}$");
                        valid12 = p12.matcher(PathXML.getText());
                        if (!valid12.matches()) {
                            JOptionPane.showMessageDialog(this, "Имя файла имеет недопустимый формат!");
                            PathXML.setText("");

                        } else {
                            isValid = validateAgainstXSD(file.getAbsolutePath(), XSD_FOLDER + "2.xsd");
                        }       break;
                    case "D3":
                        p12 = Pattern.compile("^[A-Za-z]\\d{1,2}_\\d{10}_\\d{3}_\\d{8}_[{|\\(]?[0-9A-F]{8}[-]?([0-9A-F]{4}[-]?){3}[0-9A-F]{12}[\\)|}]?.[A-Za-z]{3}$");
                        valid12 = p12.matcher(PathXML.getText());
                        if (!valid12.matches()) {
                            JOptionPane.showMessageDialog(this, "Имя файла имеет недопустимый формат!");
                            PathXML.setText("");

                        } else {
                            isValid = validateAgainstXSD(file.getAbsolutePath(), XSD_FOLDER + "3.xsd");
                        }       break;
                    case "D4":
                        p12 = Pattern.compile("^[A-Za-z]\\d{1,2}_\\d{10}_\\d{3}_\\d{8}_[{|\\(]?[0-9A-F]{8}[-]?([0-9A-F]{4}[-]?){3}[0-9A-F]{12}[\\)|}]?.[A-Za-z]{3}$");
                        valid12 = p12.matcher(PathXML.getText());
                        if (!valid12.matches()) {
                            JOptionPane.showMessageDialog(this, "Имя файла имеет недопустимый формат!");
                            PathXML.setText("");

                        } else {
                            isValid = validateAgainstXSD(file.getAbsolutePath(), XSD_FOLDER + "4.xsd");
                        }       break;
                    case "D5":
                        p12 = Pattern.compile("^[A-Za-z]\\d{1,2}_\\d{10}_\\d{3}_\\d{8}_[{|\\(]?[0-9A-F]{8}[-]?([0-9A-F]{4}[-]?){3}[0-9A-F]{12}[\\)|}]?.[A-Za-z]{3}$");
                        valid12 = p12.matcher(PathXML.getText());
                        if (!valid12.matches()) {
                            JOptionPane.showMessageDialog(this, "Имя файла имеет недопустимый формат!");
                            PathXML.setText("");

                        } else {
                            isValid = validateAgainstXSD(file.getAbsolutePath(), XSD_FOLDER + "5.xsd");
                        }       break;
                    case "D6":
                        p12 = Pattern.compile("^[A-Za-z]\\d{1,2}_\\d{10}_\\d{3}_\\d{8}_[{|\\(]?[0-9A-F]{8}[-]?([0-9A-F]{4}[-]?){3}[0-9A-F]{12}[\\)|}]?.[A-Za-z]{3}$");
                        valid12 = p12.matcher(PathXML.getText());
                        if (!valid12.matches()) {
                            JOptionPane.showMessageDialog(this, "Имя файла имеет недопустимый формат!");
                            PathXML.setText("");

                        } else {
                            isValid = validateAgainstXSD(file.getAbsolutePath(), XSD_FOLDER + "6.xsd");
                        }       break;
                    case "D7":
                        p12 = Pattern.compile("^[A-Za-z]\\d{1,2}_\\d{10}_\\d{3}_\\d{8}_[{|\\(]?[0-9A-F]{8}[-]?([0-9A-F]{4}[-]?){3}[0-9A-F]{12}[\\)|}]?.[A-Za-z]{3}$");
                        valid12 = p12.matcher(PathXML.getText());
                        if (!valid12.matches()) {
                            JOptionPane.showMessageDialog(this, "Имя файла имеет недопустимый формат!");
                            PathXML.setText("");

                        } else {
                            isValid = validateAgainstXSD(file.getAbsolutePath(), XSD_FOLDER + "7.xsd");
                        }       break;
                    case "N1":
                        p12 = Pattern.compile("^[A-Za-z]\\d{1,2}_\\d{10}_\\d{3}_\\d{8}_[{|\\(]?[0-9A-F]{8}[-]?([0-9A-F]{4}[-]?){3}[0-9A-F]{12}[\\)|}]?.[A-Za-z]{3}$");
                        valid12 = p12.matcher(PathXML.getText());
                        if (!valid12.matches()) {
                            JOptionPane.showMessageDialog(this, "Имя файла имеет недопустимый формат!");
                            PathXML.setText("");

                        } else {
                            isValid = validateAgainstXSD(file.getAbsolutePath(), XSD_FOLDER + "8.xsd");
                        }       break;
                    case "N2":
                        p12 = Pattern.compile("^[A-Za-z]\\d{1,2}_\\d{10}_\\d{3}_\\d{8}_[{|\\(]?[0-9A-F]{8}[-]?([0-9A-F]{4}[-]?){3}[0-9A-F]{12}[\\)|}]?.[A-Za-z]{3}$");
                        valid12 = p12.matcher(PathXML.getText());
                        if (!valid12.matches()) {
                            JOptionPane.showMessageDialog(this, "Имя файла имеет недопустимый формат!");
                            PathXML.setText("");

                        } else {
                            isValid = validateAgainstXSD(file.getAbsolutePath(), XSD_FOLDER + "9.xsd");
                        }       break;
                    case "N3":
                        p12 = Pattern.compile("^[A-Za-z]\\d{1,2}_\\d{10}_\\d{3}_\\d{8}_[{|\\(]?[0-9A-F]{8}[-]?([0-9A-F]{4}[-]?){3}[0-9A-F]{12}[\\)|}]?.[A-Za-z]{3}$");
                        valid12 = p12.matcher(PathXML.getText());
                        if (!valid12.matches()) {
                            JOptionPane.showMessageDialog(this, "Имя файла имеет недопустимый формат!");
                            PathXML.setText("");

                        } else {
                            isValid = validateAgainstXSD(file.getAbsolutePath(), XSD_FOLDER + "10.xsd");
                        }       break;
                    case "R1":
                        p12 = Pattern.compile("^[A-Za-z]\\d{1,2}_\\d{10}_\\d{3}_\\d{8}_[{|\\(]?[0-9A-F]{8}[-]?([0-9A-F]{4}[-]?){3}[0-9A-F]{12}[\\)|}]?.[A-Za-z]{3}$");
                        valid12 = p12.matcher(PathXML.getText());
                        if (!valid12.matches()) {
                            JOptionPane.showMessageDialog(this, "Имя файла имеет недопустимый формат!");
                            PathXML.setText("");

                        } else {
                            isValid = validateAgainstXSD(file.getAbsolutePath(), XSD_FOLDER + "11.xsd");
                        }       break;
                    case "R2":
                        // R2 is the only code that allows a 12-digit second field. It tries the
                        // 12-digit form first and then falls back to the 10-digit form, and both
                        // lead to 12.xsd.
                        p12 = Pattern.compile("^[A-Za-z]\\d{1,2}_\\d{12}_\\d{3}_\\d{8}_[{|\\(]?[0-9A-F]{8}[-]?([0-9A-F]{4}[-]?){3}[0-9A-F]{12}[\\)|}]?.[A-Za-z]{3}$");
                        valid12 = p12.matcher(PathXML.getText());
                        if (!valid12.matches()) {
                            p12 = Pattern.compile("^[A-Za-z]\\d{1,2}_\\d{10}_\\d{3}_\\d{8}_[{|\\(]?[0-9A-F]{8}[-]?([0-9A-F]{4}[-]?){3}[0-9A-F]{12}[\\)|}]?.[A-Za-z]{3}$");
                            valid12 = p12.matcher(PathXML.getText());
                            if (!valid12.matches()) {
                                JOptionPane.showMessageDialog(this, "Имя файла имеет недопустимый формат!");
                                PathXML.setText("");

                            } else {
                                isValid = validateAgainstXSD(file.getAbsolutePath(), XSD_FOLDER + "12.xsd");
                            }
                        } else {
                            isValid = validateAgainstXSD(file.getAbsolutePath(), XSD_FOLDER + "12.xsd");
                        }       break;
                    // isValid stays false on this path and on every name rejection inside the
                    // cases, so the schema-failure dialog below follows the first message.
                    default:
                        isValid = false;
                        JOptionPane.showMessageDialog(this, "Неправильно указан номер декларации! Попробуйте еще раз.");
                        break;
                }

                if (isValid) {
                    try {
                        // The copy goes straight into IN_FOLDER, not sign_files, because
                        // proccessDeclaration builds its input path as IN_FOLDER plus the PathXML
                        // text.
                        Files.copy(file.getAbsoluteFile().toPath(), new File(IN_FOLDER + file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);

                    } catch (IOException ex) {
                        JOptionPane.showMessageDialog(MainWindow.this, ex.getLocalizedMessage());
                    }
                } else {
                    // Clearing the field on failure makes the process button refuse to run until a
                    // valid file is chosen.
                    PathXML.setText("");
                    JOptionPane.showMessageDialog(this, "Файл не прошёл проверку xsd-схемой!");
                }
            }
        }
    }

    /**
     * Returns true only when the XML at path xml validates against the schema file at path xsd.
     * Any parse, I/O or validation error is shown to the user and gives false.
     */
    private boolean validateAgainstXSD(String xml, String xsd) {
        try {
            SchemaFactory factory
                    = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            // The schema is compiled from disk on each call. The file exists only if the
            // constructor unpacked it, which happens only on Windows.
            Schema schema = factory.newSchema(new StreamSource(new File(xsd)));
            Validator validator = schema.newValidator();
            // An empty ACCESS_EXTERNAL_DTD value is the JAXP setting that allows no protocol for
            // external DTD loading during validation.
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            // validate returns normally on success and throws SAXException on the first fatal
            // problem, so reaching the next line means the document conforms.
            validator.validate(new StreamSource(new File(xml)));
            return true;
        } catch (IOException | SAXException ex) {
            JOptionPane.showMessageDialog(MainWindow.this, ex.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Gives the user a fresh retry budget before reloading the list, so an earlier run of failures
     * does not stop parseJson from retrying.
     */
    private void RefreshCertsBtnActionPerformed(java.awt.event.ActionEvent evt) {
        loadRetries = 0;
        LoadSertWindows();
    }

    /**
     * Dispatches on mode: declaration mode signs and encrypts the staged XML, and file mode only
     * signs the staged file.
     */
    private void ProccessBtnActionPerformed(java.awt.event.ActionEvent evt) {
        if (declarationRadioBtn.isSelected()) {
            try {
                proccessDeclaration();
            } catch (IOException ex) {
                // IOExceptions inside proccessDeclaration are already caught there and shown in a
                // dialog. Only an exception escaping that handling reaches this log entry.
                Logger.getLogger(MainWindow.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            proccesFile();
        }

    }

    /**
     * Opens the vendor web page in the default browser when the platform supports Desktop;
     * otherwise the click does nothing.
     */
    private void CopyrightMouseClicked(java.awt.event.MouseEvent evt) {
        if (Desktop.isDesktopSupported()) {
            try {
                Desktop.getDesktop().browse(new URI("http://signer-vendor.example/"));
            } catch (URISyntaxException | IOException ex) {
                JOptionPane.showMessageDialog(MainWindow.this, ex.getLocalizedMessage());
            }
        }
    }

    /**
     * A ChangeListener fires on rollover, press and arm as well as selection. Because the caption
     * is recomputed from isSelected each time, repeated calls leave the same text: "encrypt" for
     * declaration mode, "sign" for file mode.
     */
    private void declarationRadioBtnStateChanged(javax.swing.event.ChangeEvent evt) {
        if (declarationRadioBtn.isSelected()) {
            ProccessBtn.setText("ЗАШИФРОВАТЬ");
        } else {
            ProccessBtn.setText("ПОДПИСАТЬ");
        }
    }

    /**
     * Signs the file staged by openFile, moves the resulting .sig into OUT_FOLDER\sign_files,
     * deletes the staging folder and shows the result in Explorer.
     */
    private void proccesFile() {
        // The null check must come first, because the next lines call toString on the selected
        // value.
        if (CertLists.getSelectedValue() == null) {
            JOptionPane.showMessageDialog(this, "Заполните все поля и выберите сертификат!");
        } else {
            String alias = CertLists.getSelectedValue().toString();

            // All three inputs must be non-empty. PathXML is empty until Browse succeeds, and it
            // is cleared again after a rejected declaration.
            if (alias.equals("") || String.valueOf(PinCodeBox.getPassword()).equals("") || PathXML.getText().equals("")) {
                JOptionPane.showMessageDialog(this, "Заполните все поля и выберите сертификат!");
            } else {
                try {
                    String passString = new String(PinCodeBox.getPassword());
                    // The "-lib" path is added for every vendor except JACARTA, matching
                    // LoadSertWindows.
                    String lib = "";
                    if (keyVendor != Keys.KeyVendor.JACARTA) {
                        lib = " -lib C:/Windows/System32/rtPKCS11ECP-replica.dll";
                    }

                    // The executable and input paths are wrapped in quotes because the jar folder
                    // may contain spaces after URL decoding.
                    String command = "\"" + BASE_FOLDER + "\\Signer.exe\"";
                    String sign = " -signf ";
                    String sign1 = "\"" + IN_FOLDER + "sign_files\\" + PathXML.getText().trim() + "\"";
                    String cert = " -a ";
                    String cert1 = CertLists.getSelectedValue().toString().trim();
                    String password = " -p ";
                    String password1 = passString.trim();
                    // The command is built as one string for Runtime.exec(String). Argument order
                    // here is -a alias, -p PIN, optional -lib, -signf input path, then
                    // "no_verify".
                    String fullCommand = command + cert + cert1 + password + password1 + lib + sign + sign1 + " no_verify";
                    // The echoed command replaces the PIN with asterisks, so the console log never
                    // shows the real value.
                    System.out.println(command + cert + cert1 + password + "********" + lib + sign + sign1 + " no_verify");
                    
                    String response = "";
                    Process procCommand = Runtime.getRuntime().exec(fullCommand);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(procCommand.getInputStream()));

                    // The inner loop reads stdout until Signer.exe closes it. The outer loop
                    // repeats that until at least one second after the start has passed, and once
                    // the stream has ended each extra readLine just returns null.
                    long start = System.currentTimeMillis();
                    long end = start + 1 * 1000;
                    String line;
                    // Non-empty lines are joined without separators, so the success check below
                    // looks for its marker anywhere in the combined text.
                    while (System.currentTimeMillis() < end) {
                        while ((line = reader.readLine()) != null) {
                            System.out.println(line);
                            if (!line.equals("")) {
                                response = response + line;
                            }
                        }
                    }
                    // Reached after stdout has ended, so waiting here cannot block on unread
                    // output.
                    procCommand.waitFor();

                    // Success is judged only by this text in the output, not by the process exit
                    // code.
                    if (response.contains("Create signature: OK")) {
                        // The code expects Signer.exe to have written "<name>.sig" next to the
                        // staged input. That file is copied under the same name into
                        // out\sign_files.
                        String fileIn = IN_FOLDER + "\\sign_files\\" + PathXML.getText().trim() + ".sig";
                        String fileOut = OUT_FOLDER + "\\sign_files\\" + PathXML.getText().trim() + ".sig";
                        String argument, fileShow;

                        // fileShow is the same target as fileOut, built without the doubled
                        // separator, for the success message and Explorer.
                        fileShow = OUT_FOLDER + "sign_files\\" + PathXML.getText().trim() + ".sig";

                        // out must exist before out\sign_files can be created, because
                        // createDirectory does not make parents.
                        if (!Files.exists(new File(OUT_FOLDER).toPath(), LinkOption.NOFOLLOW_LINKS)) {
                            try {
                                Files.createDirectory(new File(OUT_FOLDER).toPath());
                            } catch (IOException ex) {
                                JOptionPane.showMessageDialog(MainWindow.this, ex.getLocalizedMessage());
                            }
                        }
                        if (!Files.exists(new File(OUT_FOLDER + "\\sign_files\\").toPath(), LinkOption.NOFOLLOW_LINKS)) {
                            try {
                                Files.createDirectory(new File(OUT_FOLDER + "\\sign_files\\").toPath());
                            } catch (IOException ex) {
                                JOptionPane.showMessageDialog(MainWindow.this, ex.getLocalizedMessage());
                            }
                        }

                        // REPLACE_EXISTING lets a signature of a same-named file overwrite an
                        // earlier result in out.
                        Files.copy(new File(fileIn).toPath(), new File(fileOut).toPath(), StandardCopyOption.REPLACE_EXISTING);
                        // Deleting in\sign_files after the copy removes both the staged input and
                        // its .sig. The next openFile recreates the folder.
                        deleteDir(new File(IN_FOLDER + "\\sign_files\\"));

                        JOptionPane.showMessageDialog(MainWindow.this, "Файл успешно подписан! (" + fileShow + ")");

                        // Explorer's "/select," form opens the containing folder with the new file
                        // highlighted. waitFor then blocks until that Explorer process exits.
                        argument = "/select," + fileShow;
                        ProcessBuilder explorer = new ProcessBuilder("explorer.exe", argument);
                        Process proc = explorer.start();
                        proc.waitFor();

                    } else {
                        // Any output without the success marker ends here, including a wrong PIN
                        // or a missing token, and nothing is copied or deleted.
                        JOptionPane.showMessageDialog(this, "Произошла ошибка. Возможно, неверно указан пин-код, отстутсвует ключ JaCarta или он пришёл в негодность.");
                    }

                } catch (InterruptedException | IOException ex) {
                    JOptionPane.showMessageDialog(MainWindow.this, ex.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Has Signer.exe sign and encrypt the declaration staged by openXmlAndValidate. It then copies
     * the resulting .sig.zip.enc into OUT_FOLDER, deletes the whole IN_FOLDER and shows the result
     * in Explorer.
     */
    private void proccessDeclaration() throws IOException {
        if (CertLists.getSelectedValue() == null) {
            JOptionPane.showMessageDialog(this, "Заполните все поля и выберите сертификат!");
        } else {
            String alias = CertLists.getSelectedValue().toString();

            // Same guard as proccesFile: a selected alias, a PIN and a staged file name must all
            // be present.
            if (alias.equals("") || String.valueOf(PinCodeBox.getPassword()).equals("") || PathXML.getText().equals("")) {
                JOptionPane.showMessageDialog(this, "Заполните все поля и выберите сертификат!");
            } else {
                try {
                    String passString = new String(PinCodeBox.getPassword());
                    // Unlike proccesFile, the "-lib" argument goes right after the executable
                    // here, before "-a".
                    String lib = "";
                    if (keyVendor != Keys.KeyVendor.JACARTA) {
                        lib = " -lib C:/Windows/System32/rtPKCS11ECP-replica.dll";
                    }

                    String command = "\"" + BASE_FOLDER + "\\Signer.exe\"";
                    String sign = " -sign ";
                    // The input is the file copied directly into IN_FOLDER by openXmlAndValidate,
                    // named by the PathXML text.
                    String sign1 = " \"" + IN_FOLDER + PathXML.getText().trim() + "\"";
                    String cert = " -a ";
                    String cert1 = CertLists.getSelectedValue().toString().trim();
                    String password = " -p ";
                    String password1 = passString.trim();
                    // This mode uses "-sign" rather than proccesFile's "-signf". The command also
                    // ends with "no_verify" and is tokenised by Runtime.exec(String) in the same
                    // way.
                    String fullCommand = command + lib + cert + cert1 + password + password1 + sign + sign1 + " no_verify";
                    System.out.println(command + lib + cert + cert1 + password + "********" + sign + sign1 + " no_verify");
                    
                    String response = "";
                    Runtime rt = Runtime.getRuntime();
                    Process procCommand = rt.exec(fullCommand);
                    System.out.println(procCommand);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(procCommand.getInputStream()));

                    System.out.println(procCommand);

                    // Same read-then-wait pattern as proccesFile: drain stdout, hold for at least
                    // one second since the start, then waitFor.
                    long start = System.currentTimeMillis();
                    long end = start + 1 * 1000;
                    String line;
                    while (System.currentTimeMillis() < end) {
                        while ((line = reader.readLine()) != null) {
                            System.out.println(line);
                            if (!line.equals("")) {
                                response = response + line;
                            }
                        }
                    }
                    procCommand.waitFor();

                    // Success is detected only by this marker text. The output file's name then
                    // gets ".sig.zip.enc" appended to the staged name; for example "D3_….xml"
                    // becomes "D3_….xml.sig.zip.enc".
                    if (response.contains("Encrypt by gost: OK")) {
                        String fileIn = IN_FOLDER + PathXML.getText().trim() + ".sig.zip.enc";
                        String fileOut = OUT_FOLDER + PathXML.getText().trim() + ".sig.zip.enc";
                        String argument, fileShow;

                        fileShow = OUT_FOLDER + PathXML.getText().trim() + ".sig.zip.enc";

                        // Only out itself is needed here, because declaration results go directly
                        // into OUT_FOLDER and not into a subfolder.
                        if (!Files.exists(new File(OUT_FOLDER).toPath(), LinkOption.NOFOLLOW_LINKS)) {
                            try {
                                Files.createDirectory(new File(OUT_FOLDER).toPath());
                            } catch (IOException ex) {
                                JOptionPane.showMessageDialog(MainWindow.this, ex.getLocalizedMessage());
                            }
                        }

                        // The copy runs before the delete below, so a failed copy throws into the
                        // catch and the staged files stay in place.
                        Files.copy(new File(fileIn).toPath(), new File(fileOut).toPath(), StandardCopyOption.REPLACE_EXISTING);
                        // Removes the entire in folder, including any sign_files contents left
                        // from file mode. The next Browse recreates it.
                        deleteDir(new File(IN_FOLDER));

                        JOptionPane.showMessageDialog(MainWindow.this, "Файл успешно зашифрован!");

                        // Highlights the encrypted result in Explorer and waits for that process
                        // to exit.
                        argument = "/select," + fileShow;
                        ProcessBuilder explorer = new ProcessBuilder("explorer.exe", argument);
                        Process proc = explorer.start();
                        proc.waitFor();

                    } else {
                        JOptionPane.showMessageDialog(this, "Произошла ошибка. Возможно, неверно указан пин-код, отстутсвует токен или он пришёл в негодность.");
                    }

                } catch (InterruptedException | IOException ex) {
                    JOptionPane.showMessageDialog(MainWindow.this, ex.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Deletes a file or folder tree depth-first. Children go first because File.delete cannot
     * remove a non-empty folder.
     */
    private void deleteDir(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion. An
        // empty folder returns an empty array.
        File[] contents = file.listFiles();
        if (contents != null) {
            for (File f : contents) {
                deleteDir(f);
            }
        }
        // The boolean result of delete is ignored, so anything that cannot be removed stays
        // without any message.
        file.delete();
    }

    /**
     * Sets the look and feel before any component exists, then builds and shows the window on the
     * event dispatch thread.
     */
    public static void main(String args[]) throws Exception {
        try {
            // Nimbus is applied only if it is installed. Otherwise the default look and feel
            // stays, and a failure while switching is only logged.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (InstantiationException | IllegalAccessException | javax.swing.UnsupportedLookAndFeelException | ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(MainWindow.class.getName()).log(java.util.logging.Level.SEVERE, ex.getLocalizedMessage(), ex);
        }

        // invokeLater makes the constructor, including its unpacking and Signer.exe call, run on
        // the event dispatch thread, as Swing requires for creating components.
        java.awt.EventQueue.invokeLater(() -> {
            new MainWindow().setVisible(true);
        });

    }
    
    /**
     * Raw JList filled by parseJson with alias strings. Its selected value becomes the "-a"
     * argument in both process methods.
     */
    private javax.swing.JList CertLists;
    private javax.swing.JLabel Copyright;
    /**
     * Holds just the staged file's name, not its path. Both process methods rebuild the full input
     * path by appending it to IN_FOLDER or IN_FOLDER\sign_files.
     */
    private javax.swing.JTextField PathXML;
    /**
     * Its contents are trimmed and passed after "-p". The prefilled value comes from the
     * constructor, based on keyVendor.
     */
    private javax.swing.JPasswordField PinCodeBox;
    private javax.swing.JButton ProccessBtn;
    private javax.swing.JButton RefreshCertsBtn;
    private javax.swing.ButtonGroup buttonGroup1;
    /**
     * Its selection state is the single switch between declaration and file mode in the Browse and
     * process handlers.
     */
    private javax.swing.JRadioButton declarationRadioBtn;
    private javax.swing.JRadioButton fileRadioBtn;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JTextArea jTextArea1;
    private javax.swing.JButton openXMLBtn;
}
