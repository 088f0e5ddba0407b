package com.ibm.ws.sync.core.internal;

import com.ibm.ws.sync.core.SyncConstants;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * WebSphere offering definition loader. 
 * 
 * The basic WebSphere offering definition extension point contains
 *  the offering id, a set of feature extension point extensions and
 *  a set of sync offering extension point extensions.
 * 
 * This task of loading elements from the extension point,
 *  such as the a set of feature extension point extensions or the
 *  set of sync offering extension point extensions is the task of this class.
 */
public class OfferingDefinitionLoader {

    /**
	 * Load feature elements based on an offering id.
	 * 
	 * @param offeringId
	 *            The offering id which we want to match the elements.
	 * 
	 * @return The set of feature elements that matched the offering id provided.
	 */
	public static IConfigurationElement[] loadFeatureElements(String offeringId) {
		// "feature" and "sync" must match the child element names in the offeringDefinition
		// extension schema.
		return loadChildElements(offeringId, SyncConstants.FEATURE_EXTENSION_NAME);
	}

    /**
	 * Load sync offering elements based on an offering id.
	 * 
	 * @param offeringId
	 *            The offering id which we want to match the elements.
	 * 
	 * @return The set of sync offering elements that matched the offering id provided.
	 */
	public static IConfigurationElement[] loadSyncElements(String offeringId) {
		return loadChildElements(offeringId, SyncConstants.SYNC_EXTENSION_NAME);
	}
    
    /**
	 * Load child elements based on an offering id and the child element name.
	 * 
	 * @param parentElementId
	 *            The offering id which we want to match the elements.
	 * @param childElementName
	 *            The child element name
	 * 
	 * @return the elements that matched the offering id provided.
	 */
	private static IConfigurationElement[] loadChildElements(
			String parentElementId, String childElementName) {
		// Children of every extension whose id matches are combined, in registry order. If none
		// match, this yields an empty array, never null.
		ArrayList elementList = new ArrayList();

		IExtensionRegistry registry = Platform.getExtensionRegistry();

		IConfigurationElement[] elements = registry
				.getConfigurationElementsFor(SyncConstants.OFFERING_EXTENSION_POINT);

		// Loop through all of our extensions configuration elements for
		// id=<parentElementId>. When we find a match we collect its
		// child elements with the given name.
		for (IConfigurationElement element : elements) {
			String parentId = element
					.getAttribute(SyncConstants.ID_ATTRIBUTE);

			// parentElementId must not be null whenever any extension exists, since equals is
			// called on it. An extension without an id attribute never matches.
			if (parentElementId.equals(parentId)) {
				elementList.addAll(Arrays.asList(element
						.getChildren(childElementName)));
			}
		}

		return (IConfigurationElement[]) elementList
				.toArray(new IConfigurationElement[elementList.size()]);
	}

}
