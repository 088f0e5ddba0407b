package com.ibm.ws.sync.core.internal;

import com.ibm.cic.common.core.model.IOffering;
import com.ibm.ws.pak.core.utils.IPakUtils;
import com.ibm.ws.pak.core.utils.PakUtils;
import com.ibm.ws.sync.core.SyncConstants;

import java.util.TreeSet;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * WebSphere product version map. 
 * 
 * Loads the sync offering extension point extensions of the
 *  WebSphere offering definition and maps each payload id to the
 *  pak version installed at the install location.
 */
public class SyncProductVersionMap {

    private IOffering offering = null;
    private String installLocation = null;
    private ProductVersionMapEntry [] productVersionMapEntries = null;
    
    public SyncProductVersionMap(String installLocation, IOffering offering){
        this.offering = offering;
        this.installLocation = installLocation;
    }
    
    /**
     * Loads this offering's sync elements and reads each payload's installed pak version. Returns
     * false only when offering is null, and the entries then stay null. With no sync elements, the
     * entries become an empty array and it returns true.
     */
    public boolean loadProductVersionMapping() {
        boolean retValue = Boolean.FALSE;
        
        if ( offering != null) {
            IConfigurationElement[] syncElements = OfferingDefinitionLoader.loadSyncElements(offering.getIdentity().getId());
    
            if (syncElements.length > 0) {
                productVersionMapEntries = getProductVersionMapEntries(syncElements);
            }
            else {
                productVersionMapEntries = new ProductVersionMapEntry[0];
            }
            retValue = Boolean.TRUE;
        }
        
        return retValue;
    }
    
    /**
     * Identity, ordering and hash all use payloadId only. So version can be changed with
     * setVersion while the entry is inside a set without breaking lookup.
     */
    public static class ProductVersionMapEntry implements Comparable{

        private final String payloadId;
        private final String description;
        private String version;
        
        public ProductVersionMapEntry(String payloadId, String description, String version) {
            // Null check the payloadId, description and version to avoid potential NPE in the compareTo method and equals(Object).
            this.payloadId = payloadId != null ? payloadId : "";
            this.description = description != null ? description : "";
            this.version = version != null ? version : "";
        }
        
        /**
         * Gets the payload id.
         * 
         * @return the id
         */
        public String getPayloadId() {
            return this.payloadId;
        }

        /**
         * Gets the description.
         * 
         * @return the description
         */
        public String getDescription() {
            return this.description;
        }
        
        /**
         * Gets the version.
         * 
         * @return the version
         */
        public String getVersion()  {
            return this.version;
        }
        
        /**
         * @param version the version to set
         */
        public void setVersion(String version) {
            this.version = version;
        }

        /**
         * Compare to.
         * 
         * @param arg0 the arg0
         * 
         * @return the int
         * 
         * @see Comparable#compareTo(Object)
         */
        public int compareTo(Object arg0) {
            // Sorting by payloadId agrees with equals, so the TreeSet keeps one entry per
            // payloadId.
            if(!(arg0 instanceof ProductVersionMapEntry)){
                throw new ClassCastException("Type mismatch: Expecting an ProductVersionMapEntry object");
            }
            ProductVersionMapEntry productVersionMapEntry = (ProductVersionMapEntry)arg0;
            return this.payloadId.compareTo(productVersionMapEntry.getPayloadId());
        }
        
        /* (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object o) {
            boolean retValue = false;
            if(!(o instanceof ProductVersionMapEntry)){
                retValue = false;
            } else {
                ProductVersionMapEntry productVersionMapEntry = (ProductVersionMapEntry)o;
                retValue = this.payloadId.equals(productVersionMapEntry.getPayloadId());
            }
           
            return  retValue; 
        }
        
        /* (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode(){
            // Uses the same field as equals. After the constructor, payloadId is at least "" and
            // never null.
            return (this.payloadId != null? this.payloadId.hashCode() : 0);
        }
    }
    
    private ProductVersionMapEntry [] getProductVersionMapEntries(IConfigurationElement[] syncElements) {
        // If two sync elements share a payloadId, only the first one added is kept. Its
        // description and version win.
        TreeSet productVersionMapList = new TreeSet();
        ProductVersionMapEntry productVersionMapEntry = null;
        
        String payloadId = "";
        String description = "";
        String version = "";

        IPakUtils pakUtils = new PakUtils();
        
        /* Loop through all of our extensions configuration elements. */
        for (IConfigurationElement syncElement : syncElements) {
            // Pull the payload ID and description from the associated XML.
            payloadId = syncElement.getAttribute(SyncConstants.PAYLOADID_ATTRIBUTE);
            // The description attribute is a message key, not display text.
            description = resolveProductDescription(syncElement.getAttribute(SyncConstants.DESCRIPTION_ATTRIBUTE));
            
            // The version is read per payload from installLocation. A null result is stored as ""
            // by the entry constructor.
            version = pakUtils.getPakVersionForThisPayloadId(installLocation, payloadId);
            
            productVersionMapEntry = new ProductVersionMapEntry(payloadId, description, version);
            productVersionMapList.add(productVersionMapEntry);
        }
        
        return (ProductVersionMapEntry[]) productVersionMapList.toArray(new ProductVersionMapEntry[productVersionMapList.size()]);
    }

    /**
     * Resolve product description.
     * 
     * @param description the description
     * 
     * @return the string
     */
    private String resolveProductDescription(String description) {
        // A null or blank attribute gives "" without a bundle lookup. An unknown key gives the key
        // text itself, through Messages.toString.
        String resolvedDescription = "";
        
        if((description!=null) && !"".equals(description.trim())){
            resolvedDescription = Messages.toString(description);
        }
        
        return resolvedDescription;
    }
    
    /**
     * @return the productVersionMapEntries
     */
    public ProductVersionMapEntry [] getProductVersionMapEntries() {
        return productVersionMapEntries;
    }

}
