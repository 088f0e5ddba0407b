// Stand-in for the host agent API: file location tests.
package com.ibm.cic.common.core.utils;

import java.io.File;
import java.io.IOException;

public class FileUtil {

    public static boolean filesAreSame(String file1, String file2) {
        return file1 != null && file2 != null && canonical(file1).equals(canonical(file2));
    }

    /** True when one directory is the other or lies inside it. */
    public static boolean directoriesAreRelated(String dir1, String dir2) {
        if (dir1 == null || dir2 == null) {
            return false;
        }
        String path1 = canonical(dir1) + File.separator;
        String path2 = canonical(dir2) + File.separator;
        return path1.startsWith(path2) || path2.startsWith(path1);
    }

    private static String canonical(String path) {
        try {
            return new File(path).getCanonicalPath();
        } catch (IOException e) {
            return new File(path).getAbsolutePath();
        }
    }
}
