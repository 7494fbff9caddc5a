/*
 * Collects the tagged components that IOR interceptors add while an IOR is being built, and hands
 * them back as one array per profile id. Components added with add_ior_component go into a list
 * shared by every profile. Components added with add_ior_component_to_profile go into a per-id
 * list, and only id 0 is accepted. getComponents joins the shared list and the per-id list into
 * one array and caches it in returnProfiles. Each add removes the cached entries it makes stale,
 * so the next getComponents call rebuilds them. get_effective_policy reads policies from the POA
 * given at construction.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ExtendedIORInfo;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.LocalObjectImpl;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.poa.POAImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.Policy;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.IORInfo;

/**
 * An implementation of the OMG IORInfo interface, allowing components to be
 * added to the IOR.
 */
public class IORInfoImpl extends LocalObjectImpl implements IORInfo, ExtendedIORInfo {

    /**
	 * This list is the IORComponents that are applied to all IOR profiles.
	 */
    private List allProfiles = new ArrayList();
    
    /**
	 * This map is a map of IORProfile Integer, to a List of IORComponents.
	 */
    private Map specificProfiles = new HashMap(1);

    /**
	 * The current profile.
	 */
    private Profile iorProfile;

    /**
	 * The target of the object.
	 */
    private org.omg.CORBA.Object targetObject;

    /**
	 * The POAImpl that this request is targetted at or null if it is not POA
	 * related.
	 */
    private POAImpl poaImpl;

    /**
	 * The constructor; set the default values
	 */
    public IORInfoImpl(ORB orb, 
            Profile iorProfile, 
            Object target, 
            POAImpl poaImpl) {
        super(orb);
        this.iorProfile = iorProfile;
        // A target that is not a CORBA object leaves targetObject null, so getTarget then returns
        // null.
        if (target instanceof org.omg.CORBA.Object)
            this.targetObject = (org.omg.CORBA.Object) target;
        this.poaImpl = poaImpl;
    }

    public Policy get_effective_policy(int type) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, 
                    this, 
                    "get_effective_policy:94", 
                    String.valueOf(type));
        }
        Policy policy;
        // With no POA there is nothing to look policies up in, so every policy type gets
        // INV_POLICY with COMPLETED_NO.
        if (poaImpl == null) {
            throw new INV_POLICY("pi get_effective_policy: there is no POA - can't find policies", 
                    1330446338, 
                    CompletionStatus.COMPLETED_NO);
        } else {
            policy = poaImpl.getPolicy(type);
        }
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, 
                    this, 
                    "get_effective_policy:106");
        }
        return policy;
    }

    public void add_ior_component(TaggedComponent tagged_component) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, 
                    this, 
                    "add_ior_component:116", 
                    "0x" + Integer.toHexString(tagged_component.tag)
            );
        }
        // The tag and data are copied into the ORB's own Profile.TaggedComponent type. Shared
        // components come before any profile-specific ones in every array that getComponents
        // builds.
        allProfiles.add(new Profile.TaggedComponent(tagged_component.tag, 
                tagged_component.component_data));
        // Shared components are part of every cached array, so the whole cache must go. Without
        // this, getComponents would keep returning arrays built before this add.
        returnProfiles.clear();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, 
                    this, 
                    "add_ior_component:125");
        }
    }

    public void add_ior_component_to_profile(TaggedComponent tagged_component, 
            int profile_id) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, 
                    this, 
                    "add_ior_component_to_profile:133", 
                    "0x" + Integer.toHexString(tagged_component.tag), 
                    String.valueOf(profile_id));
        }
        // Any id other than 0 is rejected with BAD_PARAM before any state changes.
        if (profile_id != 0) {
            throw new BAD_PARAM("add_ior_component_to_profile invalid ior profile", 
                    1330446365, 
                    CompletionStatus.COMPLETED_NO);
        }
        // create a profile_id from the integer
        Integer iorProfileID = new Integer(profile_id);

        // see if anything is already defined.
        // this returns null if the specific profile has not been defined
        List iorProfileComps = (List) specificProfiles.get(iorProfileID);

        // if nothing was defined previously, create a new ArrayList
        // for it.
        if (iorProfileComps == null) {
            iorProfileComps = new ArrayList();
            // The per-id list is created on first use and then reused for later adds to the same
            // id.
            specificProfiles.put(iorProfileID, iorProfileComps);
        }
        iorProfileComps.add(new Profile.TaggedComponent(
                tagged_component.tag, 
                tagged_component.component_data));
        // Only this id's cached array includes the per-id list, so only that one entry is dropped
        // and other ids keep their cache.
        returnProfiles.remove(iorProfileID);
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, 
                    this, 
                    "add_ior_component_to_profile:154");
        }
    }

    public com.ibm.CORBA.iiop.Profile getProfile() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, 
                    this, 
                    "getProfile:165");
        }
        // The stored com.ibm.rmi.Profile is returned through the com.ibm.CORBA.iiop.Profile type,
        // which it is assignable to.
        com.ibm.CORBA.iiop.Profile iorProfile = this.iorProfile;
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, 
                    this, 
                    "getProfile:172");
        }
        return iorProfile;
    }

    public org.omg.CORBA.Object getTarget() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, 
                    this, 
                    "getTarget:181");
        }
        org.omg.CORBA.Object targetObject = this.targetObject;
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, 
                    this, 
                    "getTarget:188", 
                    targetObject == null ? null : targetObject.getClass());
        }
        return targetObject;
    }

    /**
     * Cache from Integer profile id to the merged component array. getComponents fills it, and
     * each add method removes entries from it.
     */
    private Map returnProfiles = new HashMap(1);

    /**
     * Example: with two shared components and one added to profile 0, id 0 yields three elements,
     * with the shared ones at indexes 0 and 1 and the specific one at index 2, while id 5 yields
     * only the two shared ones. Until an add invalidates it, every caller gets the same cached
     * array instance.
     */
    public Profile.TaggedComponent[] getComponents(int id) {
        Profile.TaggedComponent[] ret = null;
        Integer profileID = new Integer(id);
        ret = (Profile.TaggedComponent[]) returnProfiles.get(profileID);
        if (ret == null) {
            List specific = (List) specificProfiles.get(profileID);
            int ourSize = allProfiles.size();
            int theirSize = specific == null ? 0 : specific.size();
            Profile.TaggedComponent[] tmp =
                    new Profile.TaggedComponent[ourSize + theirSize];
            // When tmp is longer than the shared list, List.toArray fills the first ourSize slots
            // and sets the slot just past them to null. arraycopy then overwrites that slot and
            // the rest with the specific components.
            ret = (Profile.TaggedComponent[]) allProfiles.toArray(tmp);
            if (specific != null) {
                System.arraycopy(
                        (Profile.TaggedComponent[]) specific.toArray(
                                new Profile.TaggedComponent[theirSize]), 
                        0, 
                        ret, 
                        ourSize, 
                        theirSize);
            }
            // cache the result
            returnProfiles.put(profileID, ret);
        }
        return ret;
    }
}
