/*
 * Declares the single entry point a launcher uses to run a named utility class.
 */
package com.adventnet.pmp;

import java.util.Properties;

public interface PMPShell {

    public void invokePMPUtilityClass(String utilClassName, Properties props) throws Throwable;

}
