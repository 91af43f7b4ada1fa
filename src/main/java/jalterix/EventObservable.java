package jalterix;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/** Collects pulled events and hands them to the observers as one list. */
public class EventObservable extends Observable {
	public List eventBuf = new ArrayList();

	/** Hands a copy of the buffered events to the observers and empties the buffer. */
	public void notifyEvtReady() {
		List evts = new ArrayList(eventBuf);
		eventBuf.clear();
		setChanged();
		notifyObservers(evts);
	}
}
