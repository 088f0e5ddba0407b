/*
 * Small stand-in for the server product's pak utilities, written for this project.
 * It reads the install-location layout: properties/version/ID.product files and
 * one properties file per installed pak in properties/version/nif/backup/.
 */
package com.ibm.ws.pak.core.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

/** File-based implementation of {@link IPakUtils}. */
public class PakUtils implements IPakUtils {

    private static final String VERSION_DIR = "properties/version";
    private static final String NIF_DIR = "properties/version/nif";
    private static final String BACKUP_DIR = "/properties/version/nif/backup/";
    private static final String PRODUCT_SUFFIX = ".product";

    public PakUtils() {
    }

    public String[] getProductIds(String loc) {
        TreeSet<String> ids = new TreeSet<>();
        for (String name : listFiles(new File(loc, VERSION_DIR))) {
            if (name.endsWith(PRODUCT_SUFFIX) && name.length() > PRODUCT_SUFFIX.length()) {
                ids.add(name.substring(0, name.length() - PRODUCT_SUFFIX.length()));
            }
        }
        return ids.toArray(new String[0]);
    }

    public String getName(String loc, String productId) {
        return productProps(loc, productId).getProperty("name", "");
    }

    public String getVersion(String loc, String productId) {
        return productProps(loc, productId).getProperty("version", "");
    }

    public boolean isNIFStackAvailable(String loc) {
        return new File(loc, NIF_DIR).isDirectory();
    }

    public boolean isThisPakInstalled(String loc, String pakName) {
        return pakName != null && isReadableFile(pakFile(loc, pakName));
    }

    public String[] getInstalledPakNames(String loc, String folder, String productId, String packageType,
            boolean primaryOnly) {
        return selectPaks(new File(loc, folder), productId, packageType, primaryOnly).keySet().toArray(new String[0]);
    }

    public String[] getInstalledPakNames(String loc, String productId, boolean primaryOnly) {
        return getInstalledPakNames(loc, BACKUP_DIR, productId, null, primaryOnly);
    }

    public String getPakVersion(String loc, String pakName) {
        return isThisPakInstalled(loc, pakName) ? load(pakFile(loc, pakName)).getProperty("version") : null;
    }

    public String getPakVersionForThisPayloadId(String loc, String payloadId) {
        String best = null;
        for (Properties p : listPaks(new File(loc, BACKUP_DIR)).values()) {
            String version = p.getProperty("version");
            if (payloadId != null && payloadId.equals(p.getProperty("payload")) && version != null
                    && (best == null || compareVersions(version, best) > 0)) {
                best = version;
            }
        }
        return best == null ? "0.0.0.0" : best;
    }

    public String[] getMaintenanceName(String loc, String productId, String packageType, boolean primaryOnly) {
        return collect(selectPaks(new File(loc, BACKUP_DIR), productId, packageType, primaryOnly), "maintenance");
    }

    public String getInstalledPakNameForThisMaintenanceName(String loc, String maintenanceName) {
        if (maintenanceName == null) {
            return null;
        }
        for (Map.Entry<String, Properties> pak : listPaks(new File(loc, BACKUP_DIR)).entrySet()) {
            if (maintenanceName.equals(pak.getValue().getProperty("maintenance"))) {
                return pak.getKey();
            }
        }
        return null;
    }

    public String getIMFixId(String loc, String pakName) {
        return pakName == null ? null : load(pakFile(loc, pakName)).getProperty("imFixIds");
    }

    public String getPakInfo(String loc, String pakName) {
        return pakName == null ? "" : load(pakFile(loc, pakName)).getProperty("info", "");
    }

    public String[] getPayloadIds(String loc, String productId, String packageType) {
        return collect(selectPaks(new File(loc, BACKUP_DIR), productId, packageType, false), "payload");
    }

    /** Paks in {@code dir} of the given product and type (null = any), primary ones only if asked. */
    private static Map<String, Properties> selectPaks(File dir, String productId, String packageType,
            boolean primaryOnly) {
        Map<String, Properties> paks = listPaks(dir);
        paks.values().removeIf(p -> productId == null || !productId.equals(p.getProperty("product"))
                || (packageType != null && !packageType.equals(p.getProperty("type", "NA")))
                || (primaryOnly && !Boolean.parseBoolean(p.getProperty("primary", "false").trim())));
        return paks;
    }

    /** Sorted, distinct, non-empty values of {@code key} across the given paks. */
    private static String[] collect(Map<String, Properties> paks, String key) {
        TreeSet<String> values = new TreeSet<>();
        for (Properties p : paks.values()) {
            String value = p.getProperty(key);
            if (value != null && !value.isEmpty()) {
                values.add(value);
            }
        }
        return values.toArray(new String[0]);
    }

    /** Compares four-part versions numerically, segment by segment; missing segments count as 0. */
    private static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(segment(x, i), segment(y, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static long segment(String[] parts, int i) {
        try {
            return i < parts.length ? Long.parseLong(parts[i].trim()) : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static Properties productProps(String loc, String productId) {
        return load(new File(new File(loc, VERSION_DIR), productId + PRODUCT_SUFFIX));
    }

    private static File pakFile(String loc, String pakName) {
        return new File(new File(loc, BACKUP_DIR), pakName);
    }

    private static boolean isReadableFile(File f) {
        return f.isFile() && f.canRead();
    }

    /** Sorted pak name to properties for the readable files in {@code dir}; empty when the folder is missing. */
    private static Map<String, Properties> listPaks(File dir) {
        Map<String, Properties> paks = new TreeMap<>();
        for (String name : listFiles(dir)) {
            paks.put(name, load(new File(dir, name)));
        }
        return paks;
    }

    /** Sorted names of the readable plain files in {@code dir}; empty when the folder is missing. */
    private static String[] listFiles(File dir) {
        String[] names = dir.list((d, n) -> isReadableFile(new File(d, n)));
        names = names == null ? new String[0] : names;
        Arrays.sort(names);
        return names;
    }

    /** Loads a properties file; empty Properties when it is missing or unreadable. */
    private static Properties load(File f) {
        Properties p = new Properties();
        if (isReadableFile(f)) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException | IllegalArgumentException e) {
                return new Properties();
            }
        }
        return p;
    }
}
