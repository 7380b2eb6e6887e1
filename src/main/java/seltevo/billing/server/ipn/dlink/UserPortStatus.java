/*
 * Carries one user's port, IP address, MAC address and status. UserPortStatusParser turns a list
 * of UserStatus into such entries.
 */
package seltevo.billing.server.ipn.dlink;

import seltevo.billing.server.ipn.UserStatus;

import java.util.List;

public class UserPortStatus {

    public int port;
    public String ipAddr;
    public String macAddr;
    public UserStatus status;

    public static interface UserPortStatusParser {
        
        public List<UserPortStatus> getUserList(List<UserStatus> result);
    }
}
