/*
 * Supplies the agent with a single shared filter over the in-flow location-check extension id.
 * Each time the filter is requested, its enabled state is set to match the resync-check-disable
 * system property.
 */
package com.ibm.ws.resync.internal;

import com.ibm.cic.common.core.extensions.ExtensionIdFilter;
import com.ibm.cic.common.core.extensions.IExtensionFilter;
import com.ibm.cic.common.core.extensions.IExtensionFilterFactory;
import com.ibm.ws.sync.core.SyncConstants;

public class ResyncCheckExtensionFilterFactory implements IExtensionFilterFactory {

	public static final String LOCATION_CHECK_EXTENSION = "com.ibm.ws.sync.core.locationCheckInFlowResync"; //$NON-NLS-1$
	/**
	 * One static instance shared by all factories, so setFilterEnabled changes what every caller
	 * sees.
	 */
	private static ExtensionIdFilter resyncCheckFilter = new ExtensionIdFilter(new String[]{LOCATION_CHECK_EXTENSION});

	@Override
	public IExtensionFilter getExtensionFilter() {
        // The property is read again on each call, so a change to it takes effect the next time
        // the filter is requested.
        if (isResyncCheckDisable())
        	setFilterEnabled(true);
        else
        	setFilterEnabled(false);
        
		return resyncCheckFilter;
	}
	
	public static void setFilterEnabled(boolean enabled) {
		resyncCheckFilter.setEnabled(enabled);
	}
	
    private boolean isResyncCheckDisable() {
        // Boolean.valueOf is true only for "true" in any case; an absent property falls back to
        // "false".
        return Boolean.valueOf(System.getProperty(SyncConstants.RESYNCCHECK_DISABLE_PROPERTY, Boolean.FALSE.toString()));
    }

}
