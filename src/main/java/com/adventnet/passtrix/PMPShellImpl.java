package com.adventnet.passtrix;

import com.adventnet.pmp.PMPShell;

import java.lang.reflect.Method;
import java.util.Properties;

/**
 * Calls a utility's public static METHODNAME(String[]) with the ARGS that PMPStarter hands in.
 */
public class PMPShellImpl implements PMPShell {

    public void invokePMPUtilityClass(String utilClassName, Properties props) throws Throwable {
        // Only the context class loader that PMPStarter set sees the jars of classpath.conf.
        Class<?> utilClass = Thread.currentThread().getContextClassLoader().loadClass(utilClassName);
        // Only a public method taking exactly one String[] matches. It must be static, because it
        // is invoked with no instance.
        Method method = utilClass.getMethod(props.getProperty("METHODNAME"), String[].class);
        // A utility that throws, or a class that can't be found, reaches PMPStarter's catch.
        method.invoke(null, (Object) props.get("ARGS"));
    }
}
