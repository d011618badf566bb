/*
 * Bus message carrying the list of RssUpdateSummary results, held by reference.
 */
package com.caldalia.otto;

import com.caldalia.util.RssUpdateSummary;

import java.util.ArrayList;

public class DataRefreshedEvent {
 
	public ArrayList<RssUpdateSummary> summary;

	public DataRefreshedEvent(ArrayList<RssUpdateSummary> summary){
		this.summary = summary;
	}
}
