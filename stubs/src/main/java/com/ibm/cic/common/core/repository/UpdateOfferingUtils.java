// Stand-in for the host agent API: reads every repository folder afresh (NAME.offering and
// NAME.fix files, Java properties with keys in file order).
package com.ibm.cic.common.core.repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

import com.ibm.cic.common.core.model.Fix;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.Offering;
import com.ibm.cic.common.core.utils.LinkedProperties;

public class UpdateOfferingUtils {

    public static List<IOfferingOrFix> getAllOfferingsUpdatesAndFixes(IRepositoryGroup group, IProgressMonitor monitor) {
        List<IOfferingOrFix> items = new ArrayList<IOfferingOrFix>();
        SubMonitor progress = SubMonitor.convert(monitor, group.getRepositories().size());
        for (Repository repository : group.getRepositories()) {
            File[] files = repository.getLocation().listFiles();
            files = files == null ? new File[0] : files;
            Arrays.sort(files);
            for (File file : files) {
                if (file.getName().endsWith(".offering")) {
                    items.add(new Offering(repository, file, load(file)));
                } else if (file.getName().endsWith(".fix")) {
                    items.add(new Fix(repository, file, load(file)));
                }
            }
            progress.worked(1);
        }
        progress.done();
        return items;
    }

    private static LinkedProperties load(File file) {
        LinkedProperties properties = new LinkedProperties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read repository file " + file, e);
        }
        return properties;
    }
}
