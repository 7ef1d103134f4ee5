/*
 * Drives MainWindow under JUnit, reading its private fields and invoking its private methods by
 * reflection. Each test gets a fresh window from openWindow, and closeWindow disposes of it. Modal
 * message dialogs are captured by dialogMessage, whose watcher thread reads the JOptionPane text
 * and closes the dialog so the blocked call can return. Signer answers are faked by a shell
 * script, and declaration checks use XSD files loaded from the classpath.
 */
package signertest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainWindowTest {

    /**
     * Like Runnable, but it may throw checked exceptions, so reflective calls can be passed as
     * lambdas.
     */
    private interface Action {
        void run() throws Exception;
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private MainWindow window;

    @Before
    public void openWindow() {
        window = new MainWindow();
    }

    @After
    public void closeWindow() {
        window.dispose();
    }

    /**
     * getDeclaredField searches only MainWindow itself, so an inherited field or a misspelled name
     * throws NoSuchFieldException.
     */
    private Object field(String name) throws Exception {
        Field field = MainWindow.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(window);
    }

    /**
     * The types must match the declared parameter list exactly, and anything the method throws
     * arrives wrapped in InvocationTargetException.
     */
    private Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = MainWindow.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(window, args);
    }

    // Runs the action, closes the modal dialog it shows from another thread and returns its message.
    private static String dialogMessage(Action action) throws Exception {
        // A one-element array lets the lambda store the result, and the loop stops as soon as it
        // is set.
        final String[] message = new String[1];
        Thread closer = new Thread(() -> {
            // The watcher gives up after 10000 ms, in which case the method returns null.
            long end = System.currentTimeMillis() + 10000;
            while (message[0] == null && System.currentTimeMillis() < end) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        // The cast expects the first content component to be the JOptionPane.
                        JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                        message[0] = String.valueOf(pane.getMessage());
                        // Disposal runs on the event thread, and it ends the modal loop so
                        // action.run can return.
                        SwingUtilities.invokeLater(w::dispose);
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        });
        closer.start();
        // Runs on the calling thread, which blocks while the modal dialog stays open.
        action.run();
        // Joining makes sure the watcher's write to message is visible before it is read.
        closer.join();
        return message[0];
    }

    @Test
    public void startGivesJaCartaPinWithoutRutokenLibrary() throws Exception {
        // Keys returns JACARTA whenever the library file is absent, and this PIN is expected right
        // after construction.
        assertEquals("0987654321", new String(((JPasswordField) field("PinCodeBox")).getPassword()));
    }

    // Puts a shell script that prints the answer where LoadSertWindows runs Signer.exe, in a folder with a space.
    private void signerAnswers(String answer) throws Exception {
        File base = temp.newFolder("Signer GUI");
        // The backslash is joined as text, and on a Unix host it is an ordinary filename
        // character.
        File signer = new File(base + "\\Signer.exe");
        // The answer is echoed inside single quotes, so it must not contain a single quote.
        Files.write(signer.toPath(), ("#!/bin/sh\necho '" + answer + "'\n").getBytes(StandardCharsets.UTF_8));
        // setExecutable returns false when the permission cannot be changed, which fails the test
        // early.
        assertTrue(signer.setExecutable(true));
        Field field = MainWindow.class.getDeclaredField("BASE_FOLDER");
        field.setAccessible(true);
        // Points the window's BASE_FOLDER at the fake folder.
        field.set(window, base);
    }

    /**
     * The 30-second limit ends the test if the click never returns.
     */
    @Test(timeout = 30000)
    public void refreshListsCertificatesFromSigner() throws Exception {
        // With two aliases, the list must keep their order and preselect the first one.
        signerAnswers("{\"error\":\"0\",\"arrAlias\":[\"Ivanov\",\"Petrov\"]}");
        ((AbstractButton) field("RefreshCertsBtn")).doClick();
        JList<?> certs = (JList<?>) field("CertLists");
        assertEquals(2, certs.getModel().getSize());
        assertEquals("Petrov", certs.getModel().getElementAt(1));
        assertEquals("Ivanov", certs.getSelectedValue());
    }

    @Test(timeout = 30000)
    public void refreshGivesUpWhenSignerKeepsFailing() throws Exception {
        // The answer carries error code 1 and no aliases, and the expected dialog text repeats
        // that code.
        signerAnswers("{\"error\":\"1\"}");
        AbstractButton refresh = (AbstractButton) field("RefreshCertsBtn");
        assertEquals("Не удалось получить список сертификатов (код ошибки 1).", dialogMessage(refresh::doClick));
    }

    @Test
    public void signerAnswersWithoutCertificatesAreHandled() throws Exception {
        Class<?>[] types = {String.class};
        // Three answers that are not certificate JSON each show a dialog.
        assertEquals("Не найден установленный токен!", dialogMessage(()
                -> call("parseJson", types, "Error: Token JaCarta not found")));
        // For an empty answer, the expected text ends right after the colon and space.
        assertEquals("Signer.exe вернул неожиданный ответ: ", dialogMessage(() -> call("parseJson", types, "")));
        assertEquals("Signer.exe вернул неожиданный ответ: Usage: Signer.exe", dialogMessage(()
                -> call("parseJson", types, "Usage: Signer.exe")));
        // This is called without dialogMessage because a dialog here would block the test, which
        // has no timeout.
        call("parseJson", types, "{\"error\":\"0\"}");
        assertEquals(0, ((JList<?>) field("CertLists")).getModel().getSize());
    }

    @Test
    public void modeSwitchRenamesTheButton() throws Exception {
        AbstractButton process = (AbstractButton) field("ProccessBtn");
        ((AbstractButton) field("fileRadioBtn")).doClick();
        assertEquals("ПОДПИСАТЬ", process.getText());
        ((AbstractButton) field("declarationRadioBtn")).doClick();
        assertEquals("ЗАШИФРОВАТЬ", process.getText());
    }

    @Test
    public void processWithoutCertificateAsksForIt() throws Exception {
        AbstractButton process = (AbstractButton) field("ProccessBtn");
        // The same prompt is expected in both modes while no certificate is selected.
        assertEquals("Заполните все поля и выберите сертификат!", dialogMessage(process::doClick));
        ((AbstractButton) field("fileRadioBtn")).doClick();
        assertEquals("Заполните все поля и выберите сертификат!", dialogMessage(process::doClick));
    }

    @Test
    public void declarationIsCheckedAgainstTheSchemaOfItsForm() throws Exception {
        // A minimal declaration of form 1, which schema 1 accepts and schema 2 rejects.
        File xml = temp.newFile("D1.xml");
        Files.write(xml.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<Файл ВерсФорм=\"4.4\"><ФормаОтч НомФорм=\"1\" ГодПериодОтч=\"2019\"><Первичная/></ФормаОтч>"
                + "<Документ/></Файл>").getBytes(StandardCharsets.UTF_8));
        Class<?>[] types = {String.class, String.class};
        // new File(URI) accepts only file URIs, so these resources must be plain files and not
        // entries inside a jar.
        String form1 = new File(MainWindow.class.getClassLoader().getResource("signer/XSD/1.xsd").toURI()).getPath();
        String form2 = new File(MainWindow.class.getClassLoader().getResource("signer/XSD/2.xsd").toURI()).getPath();

        assertTrue((Boolean) call("validateAgainstXSD", types, xml.getPath(), form1));
        final Object[] valid = new Object[1];
        // valid is set inside the action because the call returns only after its dialog has been
        // closed.
        String message = dialogMessage(() -> valid[0] = call("validateAgainstXSD", types, xml.getPath(), form2));
        assertFalse((Boolean) valid[0]);
        // The rejection text must name the НомФорм attribute, and it also serves as the assertion
        // message on failure.
        assertTrue(message, message.contains("НомФорм"));
    }
}
