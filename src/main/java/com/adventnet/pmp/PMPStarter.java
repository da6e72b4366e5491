/*
 * Runs a named utility class inside a class loader built from the server's configured library
 * directories. The command line gives the class name, an optional log prefix and further
 * arguments. main checks the name, sets up logging and loads the jars once. It then creates the
 * PMPShell implementation by reflection from that loader and passes it a Properties holding the
 * method name and the remaining arguments. The home directory, the loaded flag and the shell
 * instance are shared static state, and the class loader must be the thread's context loader
 * before the implementation is looked up.
 */
package com.adventnet.pmp;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.logging.LoggerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PMPStarter {
    private static final String SEPARATOR = File.separator;
    
    /**
     * Loaded by name, so it resolves only through the jars collected from classpath.conf and not
     * through the launcher's own classpath.
     */
    private static final String PMPSHELLIMPLCLASS = "com.adventnet.passtrix.PMPShellImpl";
    
    public static String home = System.getProperty("server.home");
    
    /**
     * To check whether the jars are already loaded or not.
     * If this is false, then load the jars and set this to true.
     */
    private static boolean isJARsLoaded = false;
    private static PMPShell pmpShellServer = null;
    private static Logger log = Logger.getLogger(PMPStarter.class.getName());
    
    private static Boolean ishomePathNull = false;
    static {
        // Falls back to the working directory when server.home is unset, empty or only whitespace.
        if (home == null || home.length() < 1 || "".equals(home.trim())) {
            ConsoleOut.println("INFO : Server home is empty, So using user dir path");
            home = System.getProperty("user.dir");
            ishomePathNull = true;
        }
    }
    
    public static void main(String[] args) throws Exception {
        // args[0] is the class to run, args[1] (if present) is the log prefix, and anything from
        // args[2] on is forwarded.
        String javaClassName = args.length >= 1 ? args[0] : null;
        if (!isValid(javaClassName)) {
            ConsoleOut.println("Provide a valid input...");
            return;
        }
        // With no prefix given, the log name prefix becomes "pmpshell_".
        String logFilePrefix = args.length > 1 ? args[1] : "pmpshell";
        initializeLogFile(logFilePrefix + "_");
        loadAllJars();
        String methodName = "main";
        callPMPUtilityClass(javaClassName, methodName, args);
    }
    
    private static void initializeLogFile(String fileName) {
        try {
            LoggerUtil.initLog(fileName);
        }
        catch (Exception ex) {
            // A logging failure is only reported, and the run goes on without a log file.
            ConsoleOut.println("INFO : Unable to initialize logger, So the log file "
                    + fileName + " is not generated \nINFO : Skipping log file generation part  ");
        }
    }
    
    private static void callPMPUtilityClass(String className, String methodName, String[] args)
            throws Exception {
        try {
            pmpShellServer = getPMPShellServerInstance();
            Properties input = new Properties();
            input.setProperty("METHODNAME", methodName);
            String[] inputParams = constructInputParams(args);
            // Stored with put because setProperty accepts only String values, while this value is
            // an array of the forwarded arguments.
            input.put("ARGS", inputParams);
            pmpShellServer.invokePMPUtilityClass(className, input);
        }
        catch (Throwable ex) {
            // Any failure, including errors thrown by the invoked utility, prints a console
            // message and ends the JVM with status -1.
            ConsoleOut.println("\n Problem while invoking Utility " + className + " - " + methodName);
            System.exit(-1);
        }
    }
    
    private static void loadAllJars() throws Exception {
        if (!isJARsLoaded) {
            List<URL> jarsList = getAllJarURLs();
            // The new loader's parent is the system class loader, so launcher classes stay
            // visible. getPMPShellServerInstance relies on this loader being the context loader
            // when it casts it back to URLClassLoader.
            URLClassLoader ucl = new URLClassLoader(jarsList.toArray(new URL[0]));
            Thread.currentThread().setContextClassLoader(ucl);
            isJARsLoaded = true;
        }
    }
    
    private static PMPShell getPMPShellServerInstance() throws Exception {
        loadAllJars();
        // A fresh instance is returned to the caller, which stores it; otherwise the stored
        // instance is reused.
        if (pmpShellServer == null) {
            URLClassLoader ucl = (URLClassLoader) Thread.currentThread().getContextClassLoader();
            Class<?> pmpServerClass = ucl.loadClass(PMPSHELLIMPLCLASS);
            return (PMPShell) pmpServerClass.newInstance();
        }
        else {
            log.log(Level.INFO, "PMPShell Server instance already created.");
        }
        return getShellInstance();
    }
    
    private static List<URL> getAllJarURLs() throws Exception {
        // getHomePath supplies the trailing separator, so a home of "/opt/app" gives
        // "/opt/app/conf/classpath.conf".
        String classpathFile = PMPStarter.getHomePath(home) + "conf"
                + File.separator + "classpath.conf";
        FileInputStream fis = null;
        List<URL> jarsToLoad = new ArrayList<>();
        Properties cpProps = new Properties();
        try {
            fis = new FileInputStream(new java.io.File(classpathFile));
            cpProps.load(fis);
        }
        finally {
            if (fis != null) {
                fis.close();
            }
        }
        // Each property value names a directory relative to home. Properties key order is
        // unspecified, so the order of entries in the loader is not fixed.
        Enumeration<?> enu = cpProps.propertyNames();
        while (enu.hasMoreElements()) {
            String dirName = cpProps.getProperty((String) enu.nextElement());
            String serverPath = PMPStarter.getHomePath(home) + dirName;
            File jarsDir = new File(serverPath);
            File[] jarsListToLoad = jarsDir.listFiles();
            // listFiles returns null for a missing or unreadable directory, which is then skipped.
            if (jarsListToLoad == null) {
                continue;
            }
            for (File file : jarsListToLoad) {
                if (file.getName().endsWith(".jar") || file.getName().endsWith(".zip")) {
                    jarsToLoad.add(new URL("file", null, file.getCanonicalPath()));
                }
                if (file.isDirectory()) {
                    // The trailing separator is needed because URLClassLoader treats only URLs
                    // ending in "/" as class directories.
                    jarsToLoad.add(new URL("file", null, file.getCanonicalPath() + File.separator));
                }
            }
        }

        return jarsToLoad;
    }
    
    private static PMPShell getShellInstance() {
        return pmpShellServer;
    }

    private static boolean isValid(Object value) {
	    // Rejects null, the empty string and the literal text "null".
	    return (value != null && !"null".equals(value) && !"".equals(value));
    }
    
    private static String getHomePath(String path) {
        // Steps out of bin: "/opt/app/bin" becomes "/opt/app/bin/../", while paths already ending
        // in ".." are left alone.
        if (path.contains(SEPARATOR + "bin") && !path.endsWith("..")) {
            path = path.endsWith(SEPARATOR) ? path + ".." : path + SEPARATOR + "..";
        }
        return path.endsWith(SEPARATOR) ? path : path + SEPARATOR;
    }

    
    private static String[] constructInputParams(String[] params) {
            // Drops the class name and the log prefix, so {"X","log","a","b"} gives {"a","b"}, and
            // one or two arguments give an empty array.
            String[] inputParams = (params != null && params.length>1) ? new String[params.length - 2] : new String[]{};
            if(inputParams!=null && inputParams.length>0){
                for (int i = 0; i <= inputParams.length - 1; i++) {
                    inputParams[i] = params[i + 2];
                }
            }
        return inputParams;
    }
}
