/*
 * Provides a one-button launcher that hands a payload to an external Windows program and reports
 * that program's outcome back to the hosting web page. A click, or a call to writeInputFile from
 * page script, does three things in order. It decodes the stored input and writes it to
 * inputFilePath. It then finds the program's window by title, or starts the executable and polls
 * for that window. Finally it posts defaultMessageValue to the window. A background thread owns a
 * hidden native window whose procedure is callback; when a message with that same number arrives,
 * callback reads the status file beside outputFilePath and passes an XML event to the page's
 * sendAppletEvent function. The sent flag is cleared on each click and set by the first report, so
 * each click yields at most one report.
 */
import com.sun.jna.Native;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinDef.ATOM;
import com.sun.jna.platform.win32.WinDef.HDC;
import com.sun.jna.platform.win32.WinDef.HMODULE;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.platform.win32.WinDef.LPARAM;
import com.sun.jna.platform.win32.WinDef.LRESULT;
import com.sun.jna.platform.win32.WinDef.WPARAM;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.platform.win32.WinUser.MSG;
import com.sun.jna.platform.win32.WinUser.WNDCLASSEX;
import com.sun.jna.platform.win32.WinUser.WindowProc;
import com.sun.jna.platform.win32.Wtsapi32;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.border.Border;

import netscape.javascript.JSObject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Acts as the applet holding the button, the listener for that button, the window procedure of the
 * hidden window (callback), and the Runnable that creates that window and pumps its messages on a
 * separate thread.
 */
public class Medicode extends Applet implements ActionListener, WindowProc, Runnable {

    private static final long serialVersionUID = 1L;

    /**
     * Names that callback compares, with equals, against the whole text of the status file, so the
     * file must hold exactly FILED, CANCEL or CLOSE with no surrounding whitespace or newline.
     */
    public static enum Status {
        NONE(1), FILED(2), CANCEL(3), CLOSE(4);

        private final int statusCode;

        Status(int statusCode) {
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return this.statusCode;
        }

        @Override
        public String toString() {
            // Codes 2, 3 and 4 map to their names; any other code, including NONE's 1, yields
            // "NONE".
            if  (this.statusCode == 2) 
            {
                return "FILED";
               
            }
            else if (this.statusCode == 3)
            {
                return "CANCEL";
            }
            else if (this.statusCode == 4)
            {
                return "CLOSE";
            }
            else
            {
                return "NONE";
            }
        }
    }
    /**
     * Printed only in the debug banner by readParameters.
     */
    int majorVersion = 1;
    int minorVersion = 0;
    int buildNumber = 2015041301;

    static final String parameterNotSet = "not set";
    static final String SPACE = " ";
    /**
     * Status file read from the directory that holds outputFilePath; its text decides which report
     * callback sends.
     */
    static final String STATUS_FILE = "WINMED.DAT";

    /**
     * Cleared by checkParameters when any check fails; actionPerformed then only logs and returns.
     */
    boolean allowContinue = true;
    /**
     * Set by sendToJSCN and reset at each click; while true, callback sends no further report,
     * though every message still goes on to DefWindowProc.
     */
    boolean sent = false;
    /**
     * Last event built by sendToJSCN; read by sendCustomEvent and getData, and null until the
     * first report.
     */
    String xml;
    /**
     * Base64 text supplied through writeInputFile; it is decoded and written to inputFilePath at
     * each click when it is not blank.
     */
    String inputContent;
    boolean debug;
    String inputFilePath;
    String outputFilePath;
    String windowTitle;
    String medicodePath;
    String medicodeParameters;
    /**
     * Message number posted to the external window to start work, and the number callback watches
     * for on the hidden window.
     */
    int defaultMessageValue;
    /**
     * Posted by sendSessionTerminated; with defaultMessageValue 500 it is 501.
     */
    int defaultMessageValuePlusOne;

    public User32 USER32INST;
    WString windowClass;
    /**
     * Handle of the external window; set from the click path and the polling thread, and read
     * later by sendSessionTerminated.
     */
    HWND medicodeWindowHandle;
    /**
     * Hidden window created on the background thread; destroy posts WM_CLOSE to it and unregisters
     * it from session notifications.
     */
    HWND imsWindowHandle;
    HMODULE hInst;
    WNDCLASSEX wClass;

    private JButton button;
    /**
     * Page window captured at each click; while it is null, sendCustomEvent sends nothing.
     */
    JSObject jso;

    private Thread t;

    // name=value settings given to the standalone start; in a browser the plug-in answers getParameter
    Properties settings;

    /**
     * JNA binding to user32; the W32APIOptions defaults map Java String arguments to wide strings
     * and select the W-suffixed functions.
     */
    public interface User32 extends StdCallLibrary {

        public static User32 INSTANCE = (User32) Native.loadLibrary("user32", User32.class,
                W32APIOptions.DEFAULT_OPTIONS);
        public static String WS_EX_TOPMOST = null;

        public HDC GetDC(HWND hWnd);

        public HWND FindWindow(String winClass, String title);

        public int GetMessage(MSG lpMsg, HWND hWnd, int wMsgFilterMin, int wMsgFilterMax);

        public boolean PeekMessage(MSG lpMsg, HWND hWnd, int wMsgFilterMin, int wMsgFilterMax, int wRemoveMsg);

        public boolean TranslateMessage(MSG msg);

        public LRESULT DispatchMessage(MSG msg);

        public void PostMessage(HWND hWnd, int msg, WPARAM wParam, LPARAM lParam);

        HWND FindWindowEx(HWND handleWindowParent, HWND hWindowChildAfter, String lpszClass, String lpszWindow);

        public ATOM RegisterClassEx(WNDCLASSEX lpwcx);

        public HWND CreateWindowEx(String dwExStyle, WString lpClassName, String lpWindowName, int dwStyle, int x,
                int y, int nWidth, int nHeight, Object hWndParent, Object hMenu, HMODULE hInstance, Object lpParam);

        public void UnregisterClass(WString lpClassName, HMODULE hInstance);

        public void DestroyWindow(HWND hwnd);

        public void SendMessage(HWND hWnd, int msg, int wParam, int lParam);

        public LRESULT DefWindowProc(HWND hwnd, int uMsg, WPARAM wParam, LPARAM lParam);

        public void ShowWindow(HWND hWnd, int nCmdShow);

        public void SetForegroundWindow(HWND hWnd);

        public void SetFocus(HWND hWnd);

        public void PostQuitMessage(int nExitCode);

    }

    /**
     * Used by the browser plug-in; settings stays null, so getParameter falls through to the
     * applet tag.
     */
    public Medicode() {
    }

    /**
     * Launches the applet standalone inside a frame.
     */
    public Medicode(String title, String[] argv) {
        // Keeps only arguments with '=' after the first character; "a=b=c" gives key a and value
        // "b=c", while "=x" and "flag" are ignored.
        settings = new Properties();
        for (String arg : argv) {
            int equals = arg.indexOf('=');
            if (equals > 0) {
                settings.setProperty(arg.substring(0, equals), arg.substring(equals + 1));
            }
        }
        JFrame.setDefaultLookAndFeelDecorated(true);
        JFrame frame = new JFrame(title);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent ev) {
                // Exits the JVM when the frame closes, which also ends the hidden window's thread.
                stop();
                System.exit(0);
            }
        });

        // init must run before the frame is packed, because it creates the button that pack sizes
        // the frame around; it also starts the hidden window thread.
        init();
        frame.getContentPane().add(this);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        start();
    }

    public static void main(String[] argv) {
        new Medicode("IMS Medicode Launcher", argv);
    }

    @Override
    public String getParameter(String name) {
        // Standalone runs answer from settings, with null for absent names; in a browser settings
        // is null and the plug-in answers from the applet tag.
        return settings != null ? settings.getProperty(name) : super.getParameter(name);
    }

    @Override
    public void init() {

        if (debug){
            System.out.println("\ninit()");
        }

        t = null;

        // readParameters must come first, because checkParameters validates the fields it fills.
        readParameters();
        checkParameters();

        // set up the GUI
        setLayout(new GridLayout(1, 1, 10, 10));

        button = new JButton("Encoder");
        button.setSize(5, 5);
        button.setVerticalTextPosition(AbstractButton.CENTER);
        button.setHorizontalAlignment(AbstractButton.CENTER);
        // Set the RoundedBorder
        button.setBorder(new RoundedBorder(10)); // 10 is the radius

        button.addActionListener(this);
        add(button);
        // Started even when checkParameters failed, because only actionPerformed consults
        // allowContinue.
        startThread();
    }

    @Override
    public void destroy() {
        // Posting WM_CLOSE lets DefWindowProc destroy the window; the resulting WM_DESTROY reaches
        // callback, which posts the quit message that ends the loop in createHiddenWindow.
        Wtsapi32.INSTANCE.WTSUnRegisterSessionNotification(imsWindowHandle);
        User32.INSTANCE.PostMessage(imsWindowHandle, WinUser.WM_CLOSE, new WPARAM(0), new LPARAM(0));
        if (debug){
            System.out.println("Quit applet! Call sendSessionTerminated()");    
        }
        
    }

    public void actionPerformed(ActionEvent e) {
        
        // Resetting sent allows callback to send one report for this click.
        sent = false;
        
        System.out.println("\nactionPerformed() called");

        jso = JSObject.getWindow(this);

        // File writes, the process launch and the native calls run inside doPrivileged, so they
        // use the applet's own permissions even when the click comes from page script through
        // writeInputFile.
        AccessController.doPrivileged(new PrivilegedAction<Object>() {
            public Object run() {

                if (!allowContinue) {
                    System.out.println("There are issues with applet properties! ");
                    return null;
                }

                System.out.println("\nwriteInputFile() : Medicode input file path: " + inputFilePath);

                System.out.println("\nwriteInputFile() : Medicode input file encrypted content: " + inputContent);

                // Null or blank input skips the write, so whatever file already sits at
                // inputFilePath is used.
                if (inputContent != null && inputContent.trim().length() > 0) {

                    byte[] content = Base64.decode(inputContent);

                    // Creates or truncates the file; a write failure ends the click without
                    // contacting the program.
                    try (FileOutputStream fos = new FileOutputStream(inputFilePath)) {
                        fos.write(content);
                        if (debug){
                            System.out.println("\nMedicode input file successfully writed to: " + inputFilePath);
                        }
                    } catch (Exception err) {
                        System.out.println("\n Error writing input file to: " + inputFilePath + ". Error: " + err);
                        return null;
                    }
                }

                // An open window with the configured title gets the command at once; otherwise the
                // executable is started and the command is sent from a polling thread.
                medicodeWindowHandle = isMedicodeRunning(windowTitle);

                if (medicodeWindowHandle != null) {                    
                    if (debug){
                        System.out.println("Proced with send command: " + defaultMessageValue);
                    }                    
                    sendCommand(medicodeWindowHandle, defaultMessageValue);                    
                    
                } else {

                    try {

                        List<String> cmd = new ArrayList<String>();
                        cmd.add(medicodePath);
                        // Arguments are split on runs of whitespace with no quoting, so "-a   -b"
                        // gives two arguments; allowContinue already ensured this value is set.
                        String parameters = medicodeParameters.trim();
                        if (parameters.length() > 0) {
                            cmd.addAll(Arrays.asList(parameters.split("\\s+")));
                        }

                        if(debug){
                            System.out.println("Proced with Medicode launching: " + cmd.toString());                            
                        }                        

                        ProcessBuilder processBuilder = new ProcessBuilder(cmd);
                        // The working directory is the parent of the normalized executable path,
                        // e.g. C:\app\bin for C:\app\bin\run.exe.
                        processBuilder.directory(new File(FilenameUtils.normalize(medicodePath)).getParentFile());
                        processBuilder.start();
                        
                        // wait for the program's window off the event thread, so the applet stays responsive
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    int iteration = 1;
                        
                                    // Looks the window up once per second, at most 100 times with
                                    // 99 sleeps between lookups. It stores the result in the
                                    // shared field, which sendSessionTerminated later uses. A
                                    // further one-second pause follows before the command is
                                    // posted.
                                    while(medicodeWindowHandle == null){
                                       medicodeWindowHandle = isMedicodeRunning(windowTitle);                           
                                       if (iteration == 100){
                                           break;
                                       }
                                       Thread.sleep(1000);
                                       iteration++;                           
                                    }
                        
                                    Thread.sleep(1000);
                        
                                    if (medicodeWindowHandle != null) {
                                        if (debug){
                                            System.out.println("Proced with send command: " + defaultMessageValue + " to HWND: " + medicodeWindowHandle);
                                        }                            
                                        sendCommand(medicodeWindowHandle, defaultMessageValue);                            
                                    }
                                    else{
                                        if (debug){
                                            System.out.println("There is an issue communicating with Medicode. The program started successfully but failed to communicate with the Medicode Interface (tried for 30 seconds)");
                                        }                            
                                    }

                                } catch (InterruptedException e) {
                                }
                            }
                        }).start();

                    } catch (IOException e) {
                        System.out.println("\n Error launching Medicode: " + medicodePath + ". Error: " + e);
                    }
                }
                return null;
            }
        });
    }

    private void readParameters() {

        // Only the exact text "true" enables debug output; "TRUE" or an absent parameter leaves it
        // off.
        debug = getParameters("debug") != null ? getParameters("debug").equals("true") : false;

        if (debug) {
            System.out.println("************************************************");
            System.out.println(
                    "*** IMS Medicode Launcher: v" + majorVersion + "." + minorVersion + " (" + buildNumber + ") ***");
            System.out.println("************************************************");
            System.out.println("\nParameters: ");
            System.out.println("********************");
        }

        inputFilePath = getParameter("inputFilePath");
        System.out.println("inputFilePath : " + inputFilePath);

        outputFilePath = getParameter("outputFilePath");
        System.out.println("outputFilePath : " + outputFilePath);

        String defaultMessage = getParameter("defaultMessageValue");
        System.out.println("defaultMessage : " + defaultMessage);

        try {

            // Absent, blank or non-numeric text becomes 0, which checkParameters rejects; " 12"
            // also becomes 0, because valueOf does not trim and throws NumberFormatException.
            defaultMessageValue = (defaultMessage != null && defaultMessage.trim().length() > 0)
                    ? Integer.valueOf(defaultMessage).intValue() : 0;

        } catch (NumberFormatException e) {
            defaultMessageValue = 0;
        }

        // Integer.MAX_VALUE would wrap to Integer.MIN_VALUE here.
        defaultMessageValuePlusOne = defaultMessageValue + 1;
        System.out.println("defaultMessageValuePlusOne : " + defaultMessageValuePlusOne);

        windowTitle = getParameter("windowTitle");
        System.out.println("windowTitle : " + windowTitle);
        
        medicodePath = getParameter("medicodePath");
        System.out.println("medicodePath : " + medicodePath);
        
        medicodeParameters = getParameter("medicodeParameters");
        System.out.println("medicodeParameters : " + medicodeParameters);

        if (debug) {
            System.out.println("********************\n");
        }
    }

    /**
     * Same as getParameter, but in debug mode it also logs the name with the value, or "not set"
     * when the value is absent.
     */
    private String getParameters(String name) {

        String value = getParameter(name);

        if (debug) {
            System.out.println(name + ": " + ((value == null) ? parameterNotSet : value));
        }

        return value;
    }

    /**
     * Gathers every failed check into one message instead of stopping at the first, and clears
     * allowContinue when any check fails; the errors are printed only in debug mode.
     */
    private void checkParameters() {

        StringBuilder errors = new StringBuilder();

        if (inputFilePath == null || inputFilePath == parameterNotSet || inputFilePath.trim().length() == 0) {
            errors.append("Please set 'Input File Path'!");
        } else {

            // Only the parent directory must exist, since the file itself is written at click
            // time; a bare name such as in.dat resolves against the working directory.
            String path = new File(FilenameUtils.normalize(inputFilePath)).getAbsoluteFile().getParent();

            if (!(new File(path)).isDirectory()) {
                errors.append("Input File Path " + inputFilePath + " not exist!");
            }
        }
        if (outputFilePath == null || outputFilePath == parameterNotSet || outputFilePath.trim().length() == 0) {
            errors.append("Please set 'Output File Path'!");
        } else {

            String path = new File(FilenameUtils.normalize(outputFilePath)).getAbsoluteFile().getParent();

            if (!(new File(path)).isDirectory()) {
                errors.append("Output File Path " + outputFilePath + " not exist!");
            }
        }

        if (windowTitle == null || windowTitle == parameterNotSet || windowTitle.trim().length() == 0) {
            errors.append("Please set 'Window Title'!");
        }

        if (medicodePath == null || medicodePath == parameterNotSet || medicodePath.trim().length() == 0) {
            errors.append("Please set 'Medicode Path'!");
        } else {

            // The executable path must exist, either as a file or as a directory.
            File f = new File(FilenameUtils.normalize(medicodePath));

            if (!f.exists()) {
                errors.append("Medicode Path " + medicodePath + " not exist!");
            }
        }

        if (medicodeParameters == null || medicodeParameters == parameterNotSet || medicodeParameters.trim().length() == 0) {
            errors.append("Please set 'Medicode Paramaters'!");
        }
        
        // Zero covers absent and unparsable values; negative numbers are rejected as well.
        if (defaultMessageValue <= 0) {
            errors.append("Please set 'Default Message Value'!");
        }

        if (errors.length() > 0) {

            allowContinue = false;

            if (debug) {

                System.out.println("Erros during intialization:");
                System.out.println("**************************");
                System.out.println(errors.toString() + "\n");

            }
        }

    }

    private void startThread() {
        t = new Thread(this);
        t.start();
    }

    public void run() {
        System.out.println("run(): begin");
        // Lowers the priority, then blocks inside createHiddenWindow until its message loop
        // receives WM_QUIT.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        createHiddenWindow(this);        
    } 
    
    /**
     * Registers a window class whose procedure is this object and creates a zero-sized window with
     * no visible style. It subscribes that window to session-change notifications for this
     * session, pumps messages until GetMessage returns 0, and then unregisters the class. Window
     * messages are delivered on the thread that created the window, so callback runs on this
     * thread rather than on the AWT thread. Any failed step logs the error code and ends the
     * thread with no hidden window.
     */
    private void createHiddenWindow(Medicode medicode) {

        if (debug) {
            System.out.println("Create hidden window ...");
        }

        windowClass = new WString("IMSWindowClass");

        hInst = Kernel32.INSTANCE.GetModuleHandle("");

        wClass = new WNDCLASSEX();
        wClass.hInstance = hInst;
        // Messages sent or posted to windows of this class are routed through JNA to callback.
        wClass.lpfnWndProc = medicode;
        wClass.lpszClassName = windowClass;

        // register window class
        if (debug) {
            System.out.println("Register window class ...");
        }

        // RegisterClassEx returns 0 on failure, for example when the class name is already
        // registered in this module.
        ATOM atom = User32.INSTANCE.RegisterClassEx(wClass);

        // check to be sure registration
        // succeeded
        if (atom.intValue() != 0) {
            if (debug) {
                System.out.println("Window class sucessfully registered ");
            }

            imsWindowHandle = User32.INSTANCE.CreateWindowEx(User32.WS_EX_TOPMOST, windowClass, "IMSWINDOW",
                    0,
                    0,
                    0,
                    0,
                    0,
                    null, // HWND
                    null, // HMENU
                    hInst, // HANDLE
                    null); // LPVOID

            // check to be sure that window creation
            // succeeded
            if (imsWindowHandle != null) {
                if (debug) {
                    System.out.println("Window sucessfully created! HWND: " + imsWindowHandle.getPointer().toString());
                }
            } else {
                getLastError();
                return;
            }

            // Session-change messages reach callback like any other message and trigger no report
            // unless their number equals defaultMessageValue.
            boolean registered = Wtsapi32.INSTANCE.WTSRegisterSessionNotification(imsWindowHandle, Wtsapi32.NOTIFY_FOR_THIS_SESSION);
            
            // check for errors
            if (!registered) {
               getLastError();
               return;
            } else {
                if (debug) {
                    System.out.println("RegisterDeviceNotification was sucessfully!");
                }
            }

            // callback
            if (debug) {
                System.out.println("Register callback ...");
            }

            MSG msg = new MSG();
            // GetMessage returns 0 only for WM_QUIT, which callback posts on WM_DESTROY.
            while (User32.INSTANCE.GetMessage(msg, null, 0, 0) != 0) {
                User32.INSTANCE.TranslateMessage(msg);
                User32.INSTANCE.DispatchMessage(msg);
            }
            User32.INSTANCE.UnregisterClass(windowClass, hInst);
        } else {
            getLastError();
            return;
        }
    }      

    /**
     * Returns the thread's last Win32 error code and logs it in debug mode when it is nonzero.
     */
    public int getLastError() {

        int code = Kernel32.INSTANCE.GetLastError();

        if (code != 0) {
            if (debug){
                System.out.println("Kernel32.INSTANCE Error: " + code);
            }
        }

        return code;
    }

    
    public HWND isMedicodeRunning(String windowName) {

        if ( debug ){
            System.out.println("Searching for window with title: : " + windowName);
        }
        
        // Matches both a fixed window class name and the exact configured title; returns null when
        // no window matches.
        HWND medicodeWindowHandle = User32.INSTANCE.FindWindow("RTI_PrCl", windowName);

        if (medicodeWindowHandle != null) {
            if (debug) {
                System.out.println("Window found! HWND: " + medicodeWindowHandle);
            }
            return medicodeWindowHandle;
        } else {
            if (debug) {
                System.out.println("Window not found!");
            }
            return null;
        }
    }    
    
    /**
     * Maximizes and focuses the target window, posts the command without waiting for it to be
     * handled, then brings the window to the front. callback reacts when a message with
     * defaultMessageValue later reaches the hidden window.
     */
    public void sendCommand(HWND medicodeWindowHandle, int command)
    {

        
        USER32INST = User32.INSTANCE;

        USER32INST.ShowWindow(medicodeWindowHandle, WinUser.SW_MAXIMIZE);
        USER32INST.SetFocus(medicodeWindowHandle);
        USER32INST.PostMessage(medicodeWindowHandle, command, new WPARAM(0), new LPARAM(0));
        USER32INST.SetForegroundWindow(medicodeWindowHandle);
        
    }   

    /**
     * Example with defaultMessageValue 500: message 500 arrives while sent is false and the status
     * file reads CANCEL, so one event with action CANCEL and no value is sent. A second 500 is
     * ignored until the next click resets sent. Every message, handled or not, is then passed to
     * DefWindowProc, and its result is returned.
     */
    public LRESULT callback(HWND hwnd, int uMsg, WPARAM wParam, LPARAM lParam) {
        // The status file is read for every message the window receives, before the message number
        // is checked.
        String status = readMedicodeStatusFile();
        if (debug) {
            System.out.println(status == null ? "Status: WINMED.DAT not found" : "Status: " + status);            
            System.out.println("Received message: " + uMsg + " from HWND: " + hwnd);
        }
        
        if (!sent && uMsg == defaultMessageValue && Status.FILED.toString().equals(status)) {
            try {
                byte[] outputContent = readOutputFile();

                if (debug) {
                    System.out.println("\n\nMedicode output file content: \n"
                            + IOUtils.toString(outputContent, "UTF-8"));
                }

                // The output bytes travel Base64-encoded in the event; the decoding just below
                // feeds only the debug output.
                String encodedContent = Base64.encodeBytes(outputContent);
                if (debug) {
                    System.out.println("\n\nBase64 encoded output content: \n" +
                            encodedContent);
                }

                String decodedContent = IOUtils.toString(Base64.decode(encodedContent), "UTF-8");

                if (debug) {
                    System.out.println("\n\nBase64 decoded output content: \n" + decodedContent);
                }

                sendToJSCN(status, encodedContent);
            } catch (Exception e) {

                System.out.println("\nCallback error: " + e.getMessage());
                e.printStackTrace();
            }
            
        } else if (!sent && uMsg == defaultMessageValue && Status.CANCEL.toString().equals(status)) {
            
            sendToJSCN(status);
            
        } else if (!sent && uMsg == defaultMessageValue && Status.CLOSE.toString().equals(status)) {
            // After reporting CLOSE, posts defaultMessageValuePlusOne to the external window.
            sendToJSCN(status);
            sendSessionTerminated();
        } else if (uMsg == WinUser.WM_DESTROY) {
            // Ends the message loop in createHiddenWindow once the window is destroyed.
            User32.INSTANCE.PostQuitMessage(0);
        }

        return User32.INSTANCE.DefWindowProc(hwnd, uMsg, wParam, lParam);
    }    

    /**
     * Calls the page's sendAppletEvent with xml as its single argument; exceptions are printed,
     * not thrown, so callback carries on.
     */
    private void sendCustomEvent() {

        if (debug) {
            System.out.println("\n\nSend sendCustomEvent: \n" + xml);
        }

        if (jso != null) {
            try {
                jso.call("sendAppletEvent", new String[] { xml });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the most recent event XML, or null before the first report.
     */
    public String getData() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            public String run() {
                return xml;
            }
        });
    }

    /**
     * Entry point for page script: stores the content, then clicks the button from code, so
     * actionPerformed runs with that content on the calling thread.
     */
    public void writeInputFile(final String content) {

        AccessController.doPrivileged(new PrivilegedAction<Object>() {
            public Object run() {

                if (debug){
                    System.out.println("\nReceiving content: \n" + content);
                }
                inputContent = content;

                if (debug){
                    System.out.println("\nbutton.doClick() called"); 
                }
                button.doClick();

                return "";
            }
        });

    }

    class RoundedBorder implements Border {

        int radius;

        RoundedBorder(int radius) {
            this.radius = radius;
        }

        public Insets getBorderInsets(Component c) {
            // With radius 10 the insets are 11 top, 11 left, 12 bottom and 10 right.
            return new Insets(this.radius + 1, this.radius + 1, this.radius + 2, this.radius);
        }

        public boolean isBorderOpaque() {
            return true;
        }

        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            // Width and height are reduced by one so the right and bottom edges of the outline
            // fall inside the component.
            g.drawRoundRect(x, y, width - 1, height - 1, radius, radius);
        }
    }

    class MyPrivledge implements PrivilegedAction {

        String arg;

        MyPrivledge(String arg1) {
            arg = arg1;
        }

        public Object run() {

            if (debug) {
                System.out.println("\n\nSend sendCustomEvent: \n" + arg);
            }

            try {
                getAppletContext().showDocument(
                        new URL("javascript:" + "CNFormManager.getActiveFormManager().postData(\"" + arg + "\")"));
            } catch (MalformedURLException e) {
                e.getStackTrace();
            }

            return null;
        }
    }

    /**
     * Builds the status path from the directory holding outputFilePath; for C:\out\result.xml it
     * reads STATUS_FILE inside C:\out. Returns the whole text as UTF-8, or null when
     * outputFilePath is unset, the file is missing, or reading fails.
     */
    private String readMedicodeStatusFile() {

        if (outputFilePath == null) {
            return null;
        }
        String statusFilePath = new File(FilenameUtils.normalize(outputFilePath)).getAbsoluteFile().getParent() + File.separator
                + STATUS_FILE;

        System.out.println("readMedicodeStatusFile() : reading Medicode file: " + statusFilePath);

        try {
            File f = new File(FilenameUtils.normalize(statusFilePath));
            if (!f.exists()) {
                if (debug) {
                    System.out.println("Error reading Medicode status file");
                }
                return null;
            } else {
                return FileUtils.readFileToString(f, "UTF-8");
            }
        } catch (IOException e) {
            if (debug) {
                System.out.println("Error reading Medicode status file: " + e.getMessage());
            }
            return null;
        }

    }

    /**
     * Returns the whole output file as bytes, or null when the file is missing or cannot be read.
     */
    private byte[] readOutputFile() {

        try {

            File f = new File(FilenameUtils.normalize(outputFilePath));

            if (f.exists()) {
                try (InputStream is = new FileInputStream(f)) {
                    return IOUtils.toByteArray(is);
                }
            } else {
                if (debug) {
                    System.out.println("Error reading Medicode output file");
                }
                return null;
            }
        } catch (IOException e) {
            if (debug) {
                System.out.println("Error reading Medicode output file: " + e.getMessage());
            }
            return null;
        }

    }

    /**
     * Sets sent before building the event, so later matching messages send no further report.
     * Base64 text contains no quote characters, so it fits safely inside the single-quoted value
     * attribute. A null or blank value gives an event with action only, such as action='CANCEL'/>.
     */
    private void sendToJSCN(String status, String encodedContent) {
        
        this.sent = true;
        
        if (encodedContent != null && encodedContent.trim().length() > 0) {
            xml = "<externalCustomEvent name='medicode' action='" + status + "' value ='" + encodedContent + "'/>";
        } else {
            xml = "<externalCustomEvent name='medicode' action='" + status + "'/>";
        }

        if (debug) {
            System.out.println("\n\nSend event to jsCN: \n" + xml);
        }

        sendCustomEvent();

    }

    private void sendToJSCN(String status) {
        sendToJSCN(status, null);
    }
    
    /**
     * Posts defaultMessageValuePlusOne to the last external window handle stored, and does nothing
     * but log when no handle was ever found.
     */
    public void sendSessionTerminated() {
        
        if (debug){
            System.out.println("\nMaxims will close. Inform Medicode that session has been terminated");
        }          
        
        USER32INST = User32.INSTANCE;
                
        if (medicodeWindowHandle != null){
            if (debug){
                System.out.println("Proced with send command: " + defaultMessageValuePlusOne); 
            }            
            sendCommand(medicodeWindowHandle, defaultMessageValuePlusOne);
            
        }
        else{
            
            if (debug){
                System.out.println("Can't send session terminated to Medicode! (window not found).");
            }
                   
        }
              
    }    
}
