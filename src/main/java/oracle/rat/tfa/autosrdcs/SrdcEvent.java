/*
 * Wraps a scan-detected event and keeps one collection-metadata map per added event, filling
 * location details from the file record indexed by the event's file name. Wrappers are equal when
 * their events share an event name, and the hash follows that name.
 */
package oracle.rat.tfa.autosrdcs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;

public class SrdcEvent {

	private EventMapEntity event;
	/**
	 * The constructor adds the first entry, so the list is never empty after construction.
	 */
	private List<Map<String, Object>> metadata;

	public SrdcEvent(EventMapEntity event) {
		this.event = event;
		this.metadata = new ArrayList<>();
		addMetadata(event);
	}

	public void setEvent(EventMapEntity event) {
		this.event = event;
	}

	public EventMapEntity getEvent() {
		return event;
	}

	public void addMetadata(EventMapEntity eventInfo) {
		Map<String, Object> metadata = new HashMap<>();
		// When no file record matches, the host, database, instance, component and alsoCollectFor
		// keys are omitted rather than set to null.
		FileEntity fileEntity = new FileEntityDA().pIdx.get(eventInfo.getFileName());
		metadata.put("str", eventInfo.getStr());
		metadata.put("timestamp", eventInfo.getTimestamp());
		metadata.put("searchString", eventInfo.getSearchString());
		metadata.put("fileName", eventInfo.getFileName());
		if (fileEntity != null) {
			metadata.put("host", fileEntity.getHostname());
			metadata.put("database", fileEntity.getDatabase());
			metadata.put("instance", fileEntity.getInstance());
			metadata.put("component", fileEntity.getComponent());
			metadata.put("alsoCollectFor", fileEntity.getAlsoCollectFor());
		}
		metadata.put("requestClient", "TFAScanning");
		metadata.put("collectionType", "auto");
		this.metadata.add(metadata);
	}

	public List<Map<String, Object>> getMetadata() {
		return metadata;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
		if (getClass() != o.getClass()) return false;
		SrdcEvent e = (SrdcEvent)o;
		// The same reference, including both being null, is equal without reading names.
		if (e.getEvent() == this.event) {
			return true;
		}
		if ((this.event == null && e.getEvent() != null) || (this.event != null && e.getEvent() == null)) { 
		    return false; 
		} else {
		    return this.event.getEventName().equals(e.getEvent().getEventName());
		}
	}

	@Override
	public int hashCode() {
		// Hashes only the event name, matching equals.
		return this.event.getEventName().hashCode();
	}

}
