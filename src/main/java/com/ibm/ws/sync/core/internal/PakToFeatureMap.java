package com.ibm.ws.sync.core.internal;

import com.ibm.cic.common.core.model.IFeature;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.ws.sync.core.SyncConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * WebSphere pak to feature map. 
 * 
 * The basic WebSphere pak to feature map contains
 *  the offering id and a set of offering feature mapping extension point extensions.
 * 
 * This task of loading elements from the extension point,
 *  such as the offering feature mapping extension point extensions is the task of this class.
 */
public class PakToFeatureMap {

    private IOffering offering = null;
    private PakToFeatureMapEntry [] pakToFeatureMapEntries = null;

    public PakToFeatureMap(IOffering offering){
        this.offering = offering;
    }
    
    /**
     * Returns false only when offering is null, and the entries then stay null. An offering with
     * no feature elements gets an empty array and returns true.
     */
    public boolean loadPakToFeatureMapping() {
        boolean retValue = Boolean.FALSE;
        
        if ( offering != null) {
            IConfigurationElement[] featureElements = OfferingDefinitionLoader.loadFeatureElements(offering.getIdentity().getId());
    
            if (featureElements.length > 0) {
                pakToFeatureMapEntries = getPakToFeatureMapEntries(featureElements);
            }
            else {
                pakToFeatureMapEntries = new PakToFeatureMapEntry[0];
            }
            retValue = Boolean.TRUE;
        }
        
        return retValue;
    }
    
    /**
     * Ordering decides which entries the TreeSet keeps, so this comparison controls duplicate
     * removal as well as order.
     */
    public static class PakToFeatureMapEntry implements Comparable{

        private final String id;
        private final String payload;
        private final boolean optional;
        private final IFeature feature;
        
        public PakToFeatureMapEntry(String id, String payload, boolean optional, IFeature feature) {
            // Null check the id and payload to avoid potential NPE in the compareTo method.
            this.id = id != null ? id : "";
            this.payload = payload != null ? payload : "";
            this.optional = optional;
            this.feature = feature;
        }
        
        /**
         * Gets the id.
         * 
         * @return the id
         */
        public String getId() {
            return this.id;
        }

        /**
         * Gets the payload.
         * 
         * @return the payload
         */
        public String getPayload() {
            return this.payload;
        }
        
        /**
         * Checks if is optional.
         * 
         * @return true, if is optional
         */
        public boolean isOptional() {
            return this.optional;
        }
        
        /**
         * Gets the feature.
         * 
         * @return the feature
         */
        public IFeature getFeature() {
            return this.feature;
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
            // Result rules: 0 only when both id and payload are equal. Otherwise an entry whose
            // feature is present and required goes before one whose feature is not, and entries
            // of the same kind order by id, then by payload.
            int compare = 1; 

            if(arg0 instanceof PakToFeatureMapEntry){

                PakToFeatureMapEntry pakToFeatureMapEntry = (PakToFeatureMapEntry)arg0;
                boolean required = (this.feature != null) && this.feature.isRequired();
                boolean otherRequired = (pakToFeatureMapEntry.feature != null) && pakToFeatureMapEntry.feature.isRequired();

                // Check the ids are the same, otherwise order required features first
                if(this.id.equals(pakToFeatureMapEntry.id)){
                    // Check the payloads are the same, otherwise order required features first
                    if(this.payload.equals(pakToFeatureMapEntry.payload)){
                        compare = 0;
                    }else if(required != otherRequired){ // A required feature goes before the other entry
                        compare = required ? -1 : 1;
                    }else{
                        compare = this.payload.compareTo(pakToFeatureMapEntry.payload);
                    }
                }
                else if(required != otherRequired){ // A required feature goes before the other entry
                    compare = required ? -1 : 1;
                }else{
                    compare = this.id.compareTo(pakToFeatureMapEntry.id);
                }
            }
            else{
                // Any non-entry argument throws, so only entries may be mixed in the sorted set.
                throw new ClassCastException("Type mismatch: Expecting an PakToFeatureMapEntry object");
            }

            return compare;
        }
    }
    
    private PakToFeatureMapEntry [] getPakToFeatureMapEntries(IConfigurationElement[] featureElements) {
        // An element whose id and checkPayload both equal an earlier one compares as 0, so the
        // TreeSet keeps only the first.
        TreeSet pakToFeatureMapList = new TreeSet();
        PakToFeatureMapEntry pakToFeatureMapEntry = null;
        
        List featureList = SyncUtil.getAllFeaturesRecursively(offering.getFeatureGroup());

        String id = "";
        String payload = "";
        boolean optional = false;

        /* Loop through all of our extensions configuration elements. */
        for (IConfigurationElement featureElement : featureElements) {
            // Pull the attributes from the associated XML.
            id = featureElement.getAttribute(SyncConstants.ID_ATTRIBUTE);
            payload = featureElement.getAttribute(SyncConstants.CHECKPAYLOAD_ATTRIBUTE);
            // Boolean.valueOf gives true only for "true" in any case. A missing attribute or any
            // other text counts as not optional.
            optional = Boolean.valueOf(featureElement.getAttribute(SyncConstants.OPTIONAL_ATTRIBUTE)).booleanValue();
            IFeature testFeature = null;
            Iterator iter = featureList.iterator();
        
            // Find our feature by ID.
            while (iter.hasNext() && (testFeature == null)) {
                IFeature currFeature = (IFeature) iter.next();
                // Get the ID for the feature to compare it.
                String featureId = currFeature.getIdentity().getId();
    
                // Check to see if our IDs match
                if (featureId.equals(id)) {
                    testFeature = currFeature;
                }
            }
            pakToFeatureMapEntry = new PakToFeatureMapEntry(id, payload, optional, testFeature);
            pakToFeatureMapList.add(pakToFeatureMapEntry);
        }
        
        return (PakToFeatureMapEntry[]) pakToFeatureMapList.toArray(new PakToFeatureMapEntry[pakToFeatureMapList.size()]);
    }

    /**
     * @return the pakToFeatureMapEntries
     */
    public PakToFeatureMapEntry [] getPakToFeatureMapEntries() {
        return pakToFeatureMapEntries;
    }

    /**
     * @return the all the features from the pakToFeatureMapEntries
     */
    public IFeature [] getAllFeatures() {
        // Needs loadPakToFeatureMapping to have returned true first; while the entries are null
        // the loop throws NullPointerException. The result holds a null for each entry whose id
        // matched no feature.
        ArrayList features = new ArrayList();
        for (PakToFeatureMapEntry pakToFeatureMapEntry : pakToFeatureMapEntries) {
            features.add(pakToFeatureMapEntry.getFeature());
        }
        features.trimToSize();
        return (IFeature[]) features.toArray(new IFeature[features.size()]);
    }

}
