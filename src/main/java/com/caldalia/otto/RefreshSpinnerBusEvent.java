/*
 * Bus message with one immutable flag: true means spinning.
 */
package com.caldalia.otto;

public class RefreshSpinnerBusEvent {
 
	public final boolean spinning;

	public RefreshSpinnerBusEvent(boolean active){
		this.spinning = active;
	}
}
