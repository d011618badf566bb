/*
 * A message for the shared event bus that carries one of the numeric request codes below plus an
 * optional section id; listeners switch on getRequest to decide what to do.
 */
package com.caldalia.otto;

public class ControlRequestEvent {
	public static final int REQUEST_REFRESH_FROM_NETWORK = 1;
	public static final int REQUEST_REFRESH_FROM_DB = 2;
	public static final int REQUEST_SELECT_TAB = 3;
    public static final int REQUEST_QUIT_TO_MAIN = 4;
    public static final int REQUEST_HIDE_SLIDEMENU = 5;
    public static final int REQUEST_SLIDEMENU_SELECT = 6;
    public static final int NOTIFY_DRAW_COMPLETE = 7;



    private int mRequest = 0;
	private String mSectionId = null;

	public ControlRequestEvent(int request){
		setRequest(request);
		mSectionId = null;
	}
	
	public ControlRequestEvent(int request, String sectionId){
		setRequest(request);
		mSectionId = sectionId;
	}

	public int getRequest() {
		return mRequest;
	}

	public void setRequest(int request) {
		this.mRequest = request;
	}

	public String getSectionId() {
		return mSectionId;
	}

	public void setSectionId(String sectionId) {
		this.mSectionId = sectionId;
	}

    /**
     * Both helpers build the event and post it through the BusProvider singleton, so callers never
     * handle the event object themselves.
     */
    public static void post(int request) {
        BusProvider.getInstance().post(new ControlRequestEvent(request));
    }

    public static void post(int request, String param) {
        BusProvider.getInstance().post(new ControlRequestEvent(request, param));
    }


}
