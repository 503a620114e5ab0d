package fr.zenbefen.blueeo.domain.eop;

import java.io.Serializable;

/**
 * Contains the values of telecontroles/bluetooth buttons statistics 
 *
 *
 */
public class Statistic implements Serializable {
	
	/** Statistics creation/update date in ms */
	private long date = 0;
	
	/** Numbers of android daily telecontrols events*/
	private int android;
	
	/** Numbers of android telecontrols events*/
	private int androidTotal;
	
	/** Numbers of ios daily telecontrols events*/
	private int ios;
	
	/** Numbers of ios telecontrols events*/
	private int iosTotal;
	
	/** Numbers of daily bluetooth buttons events*/
	private int bluetooth;
	
	/** Numbers of bluetooth buttons events*/
	private int bluetoothTotal;
	
	/** Numbers of daily eo buttons events*/
	private int bouton;
	
	/** Numbers of eo buttons events*/
	private int boutonTotal;
	
	/** Numbers of daily telecontrols events*/
	private int teleco;
	
	/** Numbers of telecontrols events*/
	private int telecoTotal;

	/**
	 * Gets the statistics creation/update date 
	 * @return the statistics creation/update date in ms
	 */
	public long getDate() {
		// Stays 0 until setDate or reset is called, so 0 means the statistics were never dated.
		return date;
	}

	/** Sets the statistics creation/update date
	 * @param date statistics creation/update date in ms
	 */ 
	public void setDate(long date) {
		this.date = date;
	}

	/** Gets the total android daily telecontrols events
	 * @return the total android daily telecontrols events
	 */
	public int getAndroid() {
		return android;
	}
	
	/** Sets the total android daily telecontrols events
	 * @param android the total android daily telecontrols events
	 */
	public void setAndroid(int android) {
		// Nothing in this class ties a daily counter to its total, so callers must update both.
		// For example, one new android event means android + 1 and androidTotal + 1.
		this.android = android;
	}

	/** Gets the android total telecontrols events
	 * @return the android total telecontrols events
	 */
	public int getAndroidTotal() {
		return androidTotal;
	}

	/** Sets the android total telecontrols events
	 * @param androidTotal the android total telecontrols events
	 */
	public void setAndroidTotal(int androidTotal) {
		this.androidTotal = androidTotal;
	}

	/** Gets the total ios daily telecontrols events
	 * @return the total ios daily telecontrols events
	 */
	public int getIos() {
		return ios;
	}

	/** Sets the total ios daily telecontrols events
	 * @param ios the total ios daily telecontrols events
	 */
	public void setIos(int ios) {
		this.ios = ios;
	}

	/** Gets the ios total telecontrols events
	 * @return the ios total telecontrols events
	 */
	public int getIosTotal() {
		return iosTotal;
	}

	/** Sets the ios total telecontrols events
	 * @param iosTotal the ios total telecontrols events
	 */
	public void setIosTotal(int iosTotal) {
		this.iosTotal = iosTotal;
	}
	
	/** Gets the total bluetooth daily buttons events
	 * @return the total bluetooth daily buttons events
	 */
	public int getBluetooth() {
		return bluetooth;
	}
	
	/** Sets the total bluetooth daily buttons events
	 * @param bluetooth the total bluetooth daily buttons events
	 */
	public void setBluetooth(int bluetooth) {
		this.bluetooth = bluetooth;
	}
	
	/** Gets the bluetooth total buttons events
	 * @return the bluetooth total buttons events
	 */
	public int getBluetoothTotal() {
		return bluetoothTotal;
	}
	
	/** Sets the bluetooth total buttons events
	 * @param bluetoothTotal the total bluetooth buttons events
	 */
	public void setBluetoothTotal(int bluetoothTotal) {
		this.bluetoothTotal = bluetoothTotal;
	}
	
	/** Gets the total daily eo buttons events
	 * @return the total daily eo buttons events
	 */
	public int getBouton() {
		return bouton;
	}
	
	/** Sets the total daily eo buttons events
	 * @param bouton the total daily eo buttons events
	 */
	public void setBouton(int bouton) {
		this.bouton = bouton;
	}
	
	/** Gets the total eo buttons events
	 * @return the total eo buttons events
	 */
	public int getBoutonTotal() {
		return boutonTotal;
	}
	
	/** Sets the total eo buttons events
	 * @param boutonTotal the total eo buttons events
	 */
	public void setBoutonTotal(int boutonTotal) {
		this.boutonTotal = boutonTotal;
	}
	
	/** Gets the total daily telecontrol events
	 * @return the total daily telecontrol events
	 */
	public int getTeleco() {
		return teleco;
	}
	
	/** Sets the total daily telecontrol events
	 * @param teleco the total daily telecontrol events
	 */
	public void setTeleco(int teleco) {
		// teleco is a separate counter. Nothing here computes it from android and ios, so it can
		// disagree with their sum.
		this.teleco = teleco;
	}
	
	/** Gets the total telecontrols events
	 * @return the total telecontrols events
	 */
	public int getTelecoTotal() {
		return telecoTotal;
	}

	/** Sets the total telecontrols events
	 * @param telecoTotal the total telecontrols events
	 */
	public void setTelecoTotal(int telecoTotal) {
		this.telecoTotal = telecoTotal;
	}
	
	/** Resets the total daily usage counts and sets the date to now.
	 */
	public void reset() {
		// Only the daily counters are cleared. The ...Total fields keep their values, so totals
		// keep growing across resets. The date becomes the current time in ms since the epoch,
		// which marks the start of the new daily period.
		date = System.currentTimeMillis();
		android = 0;
		ios = 0;
		bluetooth = 0;
		bouton = 0;
		teleco = 0;
	}
}
