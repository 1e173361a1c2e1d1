/*
 * Wraps the Android TelephonyManager as a PhoneStateListener so radio details can be read while
 * the phone is in service. After startSignalStrengthListener registers it, service-state and
 * signal-strength callbacks update the cached state and strength fields.
 * checkSignalStrengthWithDelay waits up to ten seconds for the next strength callback. Every
 * network getter first asks isDisconnected, so before the first in-service callback they return
 * -1, "NA", "UNKNOWN" or "Unkown" instead of querying the manager.
 */
package se.renvivex.qoe.helpers;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

public class Tele extends PhoneStateListener {
	private int signalStrength = 99;
	private int state = ServiceState.STATE_POWER_OFF;
	/**
	 * Volatile so a write from the callback is seen by the polling loop in
	 * checkSignalStrengthWithDelay.
	 */
	private volatile boolean signalStrengthUpdated = false;
	private TelephonyManager telephonyManager;
	
	
	public Tele(Context context) {
		this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);		
	}

	public void onSignalStrengthsChanged(SignalStrength ss) {
        super.onSignalStrengthsChanged(ss);
        // The strength is kept only when the reading is GSM and the last reported state is
        // in-service. Since both events are registered together, a strength event that arrives
        // before the first service-state event is stored as 99.
        if(ss.isGsm() && this.state == ServiceState.STATE_IN_SERVICE) {
        	this.signalStrength = ss.getGsmSignalStrength();
		} else {
			this.signalStrength = 99;		// No signalStrength from the phone
		}
		// Set on every callback, including the 99 case, which ends the wait in
		// checkSignalStrengthWithDelay.
		this.signalStrengthUpdated = true;
	}

	public void onServiceStateChanged(ServiceState serviceState) {
		this.state = serviceState.getState();
	}
	

	
	/**
	 * Subscribes to both strength and service-state events. Without the service-state part, state
	 * would stay powered off and every reading would be 99.
	 */
	public void startSignalStrengthListener() {
		this.telephonyManager.listen(this, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE);
	}

	public void stopSignalStrengthListener() {
		this.telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
	}

	public boolean checkSignalStrengthWithDelay() {     // Entrusts signalstrength available with the phone if true
		boolean returnSS = false;
		// Clears the flag first so only a callback arriving after this call ends the loop. The
		// timeout reuses the same flag to break out, leaving signalStrength at its last value.
		this.signalStrengthUpdated = false;
		long start = System.currentTimeMillis();
		while(!this.signalStrengthUpdated) {              // Waiting for the onSignalStrengthChanged callback method to be called.
			if(start < System.currentTimeMillis() -10000) 	  // Gives up after 10 seconds
				this.signalStrengthUpdated = true;               
		}
		if(this.signalStrength != 99)
			returnSS = true;
		return returnSS;
	}
	
	public int getCellid() {
		int cid = -1;
		if(!isDisconnected()) {
			try {
				int padding = 4;
				if(this.telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS)
					padding = 8;
				// The cid is padded to eight hex digits and the last four are parsed, so the
				// result is its low 16 bits: cid 0x0123ABCD gives 0xABCD = 43981, and cid -1 gives
				// 65535. A null or non-GSM location is caught and leaves -1.
				cid = Integer.parseInt(getPaddedHex(((GsmCellLocation) this.telephonyManager.getCellLocation()).getCid(), padding).substring(4), 16);
			} catch (NullPointerException | ClassCastException npe) { }	
		}	
		return cid;
	}

	public String getImei() {
		return this.telephonyManager.getDeviceId();
	}
	
	public String getImsi() {
		return this.telephonyManager.getSubscriberId();
	}

	public int getLac() {
		int lac = -1;
		try {
			lac = isDisconnected() ? -1 : ((GsmCellLocation) this.telephonyManager.getCellLocation()).getLac();			
		} catch (NullPointerException | ClassCastException npe) { }
		return lac;
	}
	
	public int getNetworkOperator() {
		return isDisconnected() ? -1 : Integer.parseInt(this.telephonyManager.getNetworkOperator());
	}
	
	public int getNetworkType() {
		return isDisconnected() ? -1 : this.telephonyManager.getNetworkType();
	}
	
	public String getNetworkTypeAsString() {
		String nwt = "UNKNOWN";
		if(!isDisconnected()) {
			switch (this.getNetworkType()) {
            case 1: 
            	nwt = "GPRS";
                break; 	
            case 2:
                nwt = "EDGE";
                break;
            case 3:
                nwt = "UMTS";
                break;
            case 4:
            	nwt = "CDMA";
                break;
            case 5:
            	nwt = "EVDO_0";
                break;
            case 6:
            	nwt = "EVDO_A";
                break;
            case 7:
            	nwt = "1xRTT";
                break;
            case 8:
            	nwt = "HSDPA";
                break;
            case 9:
            	nwt = "HSUPA";
                break;
            case 10:
            	nwt = "HSPA";
                break;
            case 11:
            	nwt = "IDEN";
                break;
	        default:
	        	nwt = "UNKNOWN";
            }
		}
		return nwt;
	}
	
	public String getNetworkTypeSimple() {
		// Any type above 2 counts as 3G, so types 1, 2 and 0 give 2G; the disconnected case is
		// caught first.
		return !isDisconnected() ? this.getNetworkType() > 2 ? "3G" : "2G" : "Unkown";
	}
	
	public String getNetworkOperatorName() {
		return isDisconnected() ? "NA" : this.telephonyManager.getNetworkOperatorName();
	}
	
	public String getSimOperatorName() {
		return isDisconnected() ? "NA" : this.telephonyManager.getSimOperatorName();
	}
	
	public String getSimSerialNumber() {
		return isDisconnected() ? "NA" : this.telephonyManager.getSimSerialNumber();
	}
	
	public int getPSC() {
		int psc = -1;
		if(!isDisconnected()) {
			try {
				int padding = 4;
				if(this.telephonyManager.getNetworkType() >= TelephonyManager.NETWORK_TYPE_UMTS)
					padding = 8;
				// Mirrors getCellid but keeps the first four of the eight hex digits, the high 16
				// bits: cid 0x0123ABCD gives 0x0123 = 291.
				psc = Integer.parseInt(getPaddedHex(((GsmCellLocation) this.telephonyManager.getCellLocation()).getCid(), padding).substring(0, 4), 16);
			} catch (NullPointerException | ClassCastException npe) { }	
		}
		return psc;
	}

	public int getSignalStrength() {
		return this.signalStrength;
	}
	
	public int getDbm() {
			// Linear mapping of the stored value, for example 10 gives 10 * 2 - 113 = -93.
			return (this.signalStrength *2) -113;
	}

	// Always pads to 8 hex digits; minLen is not used
	private String getPaddedHex(int nr, int minLen) {
		String hex = Integer.toHexString(nr);
		if(hex != null) {
			while(hex.length() < 8)    hex = "0" + hex;
		}
		return hex;
	}

	private boolean isDisconnected() {
		return this.telephonyManager == null || this.state != ServiceState.STATE_IN_SERVICE;
	}
}
