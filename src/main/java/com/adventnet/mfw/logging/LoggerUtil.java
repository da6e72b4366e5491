package com.adventnet.mfw.logging;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Sends the run's java.util.logging records also to logs/&lt;fileName&gt;&lt;generation&gt;.txt
 * under the working directory.
 */
public class LoggerUtil {

    public static void initLog(String fileName) throws Exception {
        // Where the folder can't be made, the FileHandler below throws.
        new File("logs").mkdirs();
        // %g is the generation number, so the name mine_ writes logs/mine_0.txt. true appends to
        // an existing file instead of replacing it.
        FileHandler handler = new FileHandler("logs/" + fileName + "%g.txt", true);
        handler.setFormatter(new SimpleFormatter());
        // On the root logger, records from every named logger reach the file.
        Logger.getLogger("").addHandler(handler);
    }
}
