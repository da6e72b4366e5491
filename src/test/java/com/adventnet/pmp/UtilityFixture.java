package com.adventnet.pmp;

import java.util.Arrays;
import java.util.logging.Logger;

/**
 * A utility for the tests, reached only through a home's conf/classpath.conf.
 */
public class UtilityFixture {

    public static void main(String[] args) {
        // Only a first argument of fail throws, which drives the starter's failure path.
        if (args.length > 0 && "fail".equals(args[0])) {
            throw new IllegalStateException("fail");
        }
        Logger.getLogger("fixture").info("utility ran");
        System.out.println("ARGS " + Arrays.toString(args));
    }
}
