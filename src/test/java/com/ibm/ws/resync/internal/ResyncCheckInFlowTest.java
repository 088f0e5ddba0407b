package com.ibm.ws.resync.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.agent.core.Agent;
import com.ibm.cic.agent.core.AgentJob;
import com.ibm.cic.agent.core.ModifyJob;
import com.ibm.cic.agent.core.Profile;
import com.ibm.cic.agent.core.RollbackJob;
import com.ibm.cic.agent.core.UninstallJob;
import com.ibm.cic.common.core.model.IFeature;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.utils.MultiStatusUtil;
import com.ibm.ws.sync.core.Fixture;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** The location check that the agent runs before it changes an imported profile. */
public class ResyncCheckInFlowTest {

    @Rule
    public Fixture fixture = new Fixture();

    private File location;
    private Profile profile;
    private IOffering offering;

    @Before
    public void importLocation() throws Exception {
        location = fixture.imported();
        profile = Fixture.profile(location);
        offering = profile.getInstalledOfferings()[0];
    }

    private ModifyJob addSamples() {
        // Index 1 is taken as the samples feature, following the order core.feature, samples,
        // extras in which the Fixture offering lists its features.
        IFeature samples = (IFeature) offering.getFeatureGroup().getFeatures().get(1);
        return new ModifyJob(profile, offering, java.util.Collections.singletonList(samples), AgentJob.AgentJobType.MODIFY_JOB);
    }

    @Test
    public void refusesAnInstallOnALocationOutOfSync() {
        // With the samples pak gone, the profile lists samples while the location lacks it, which
        // the check treats as out of sync.
        Fixture.delete(location, "nd.samples.pak");

        IStatus status = Fixture.install(addSamples());

        assertEquals(IStatus.ERROR, status.getSeverity());
        String message = MultiStatusUtil.getFailureMessage(status, "\n");
        assertTrue(message, message.contains("is not in sync with the inventory"));
        assertTrue(message, message.contains("Sample Server 7.0.0.1"));
    }

    @Test
    public void theFilterSwitchesTheCheckOff() {
        Fixture.delete(location, "nd.samples.pak");
        // The Fixture clears this property before the next test, so the switch does not leak.
        System.setProperty("cic.disable.resync.check", "true");

        IStatus status = Fixture.install(addSamples());

        assertTrue(status.toString(), status.isOK());
    }

    @Test
    public void uninstallOnlyWarns() {
        Fixture.delete(location, "nd.samples.pak");

        // The uninstall goes ahead on an out-of-sync location with only a warning, and the profile
        // ends with no offerings.
        IStatus status = Agent.getInstance().uninstall(new AgentJob[] { new UninstallJob(profile, offering) }, new NullProgressMonitor());

        assertEquals(IStatus.WARNING, status.getSeverity());
        assertEquals(0, profile.getInstalledOfferings().length);
    }

    @Test
    public void rollbackWarnsOfIFixesNotInTheInventory() throws Exception {
        Fixture.ifix(location, "PK2");

        IStatus status = Fixture.install(new RollbackJob(profile, offering, offering));

        assertEquals(IStatus.WARNING, status.getSeverity());
        String message = MultiStatusUtil.getFailureMessage(status, "\n");
        assertTrue(message, message.contains("7.0.0.1-ND-IFPK2"));
    }

    @Test
    public void aLocationWithoutItsBaseProductIsAnError() {
        // Without ND.product the location no longer has its base product, and the check raises an
        // error instead of a warning.
        new File(location, "properties/version/ND.product").delete();

        IStatus status = Fixture.install(addSamples());

        assertEquals(IStatus.ERROR, status.getSeverity());
        String message = MultiStatusUtil.getFailureMessage(status, "\n");
        assertTrue(message, message.contains("no server product was found"));
    }
}
