/*
 * Converts a hex byte string, such as a MAC or IP address, into the dotted-decimal form used as an
 * SNMP OID suffix, and converts back again.
 */
package seltevo.billing.server.ipn.dlink;

import java.util.StringTokenizer;

import ru.seltevo.common.Utils;

public class DlinkUtils {

	public static final String convertHexToOid(String mac){
		StringBuilder result = new StringBuilder(300);
		StringTokenizer st = new StringTokenizer(mac, "-: ");
		while(st.hasMoreTokens()){
			String token = st.nextToken().trim();
			int oidPart = Integer.parseInt(token, 16);
			if(result.length() > 0)
				result.append(".");
			result.append(oidPart);
		}
		return result.toString();
	}
	
	public static final String convertOidToHex(String oid){
		StringBuilder result = new StringBuilder(300);
		StringTokenizer st = new StringTokenizer(oid, ".");
		while(st.hasMoreTokens()){
			String token = st.nextToken().trim();
			if(result.length() > 0)
				result.append(" ");
			// Each decimal part is cast to a single byte and then formatted by
			// Utils.bytesToString; the parts are joined with spaces.
			result.append(Utils.bytesToString(new byte[] {(byte)Utils.parseInt(token)}));
		}
		return result.toString();
	}
	
}
