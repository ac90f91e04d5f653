/*
 * Gives this package two static checks on multi-system joint channels. Each passes its arguments
 * straight to MultiChannelDispatchHelper and returns that helper's boolean unchanged.
 */
package kd.scm.scp.business;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.helper.multisystemjoint.business.MultiChannelDispatchHelper;

public final class ScpJointChannelHelper {
    public static boolean checkMultiJointSystem(Collection<String> verifyEntityNumbers){
        return MultiChannelDispatchHelper.checkMultiJointSystem(verifyEntityNumbers);
    }

    public static boolean hasDefaultJointChannel(DynamicObject[] dynamicObjects,String systemJointTypeParam){
        return MultiChannelDispatchHelper.hasDefaultJointChannel(dynamicObjects,systemJointTypeParam);
    }
}
